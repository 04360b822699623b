package com.norlaRio.MobileAssistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.AdServer;

/**
 * The start: `mvn -B test -Dtest=StartApp` launches the app as a launcher does, on a phone and on
 * a tablet screen, against the stand-in bridge on a loopback port; it adds a store through the
 * connection form and lets the app load the dashboard and its banner from the stand-in ad service,
 * writing a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void phone() throws Exception {
        start("phone");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void tablet() throws Exception {
        start("tablet");
    }

    private void start(String device) throws Exception {
        // Port 0 lets the system pick a free port; url() reports the port it chose.
        AdServer ads = new AdServer(0);
        // The banner URL is stored before launch so the activity finds it when it starts.
        new PreferenceController(RuntimeEnvironment.getApplication()).setValue(ParentActivity.BANNER_URL_KEY, ads.url());
        Activity activity = launch();
        screenshot(device + "-1-launch", activity.getWindow().getDecorView());
        // With no store saved, launch shows this dialog. Its positive button asks for the
        // connection form, which Robolectric only records, so the test builds the form by hand.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        screenshot(device + "-2-no-connections", dialog.getWindow().getDecorView());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity form = Robolectric.buildActivity(ConnectionConfigActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.store_title)).setText("Sample store");
        ((EditText) form.findViewById(R.id.store_url)).setText(bridge.url());
        ((EditText) form.findViewById(R.id.username)).setText(USER);
        ((EditText) form.findViewById(R.id.password)).setText(PASSWORD);
        screenshot(device + "-3-connection-form", form.getWindow().getDecorView());
        form.findViewById(R.id.connect_save).performClick();

        // The dashboard is read from the first activity, not from the form.
        ListView stats = (ListView) activity.findViewById(R.id.listViewStatistics);
        // A value starting with "-" is the placeholder, so the wait lasts until the bridge's
        // numbers are shown.
        waitFor(() -> stats.getChildCount() > 0 && !((TextView) stats.getChildAt(0).findViewById(R.id.textValue))
                .getText().toString().startsWith("-"));
        WebView banner = (WebView) activity.findViewById(R.id.banner_view);
        // Advances the main looper's clock by four seconds so that work posted with a delay runs
        // before the banner is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // The ad server is stopped only once the banner is visible, after its page was fetched.
        ads.stop();
        // Robolectric's WebView draws no HTML: the banner is a blank strip in the PNG, so its page is printed
        System.out.println(device + " banner: " + shadowOf(banner).getLastLoadDataWithBaseURL().data);
        screenshot(device + "-4-dashboard", activity.getWindow().getDecorView());
    }

    private static void screenshot(String name, View view) throws Exception {
        waitFor(() -> true);
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw. Native graphics mode makes draw() paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens for the first screenshot.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
