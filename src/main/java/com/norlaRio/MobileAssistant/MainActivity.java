/*
 * Shows a preload layout and then starts either the two-pane or the one-pane activity, chosen by
 * the tablet_pc integer resource, before finishing itself.
 */
package com.norlaRio.MobileAssistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preload_layout);
        Class<?> activityClass = OnePaneActivity.class;
        // Any value other than 1 keeps the one-pane activity.
        if(getResources().getInteger(R.integer.tablet_pc) == 1){
            activityClass = TwoPaneActivity.class;
        }
        Intent intent = new Intent(MainActivity.this, activityClass);
        // CLEAR_TOP and NEW_TASK, together with finish(), keep this launcher screen out of the
        // back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
