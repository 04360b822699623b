/*
 * Side-menu fragment holding the navigation list, the connections radio group and the config
 * button. Its host activity must implement OnHeadlineSelectedListener. A tap on the list logs an
 * analytics event, passes the position to the host and marks that item checked. The list view is
 * static so that itemChecked can be called without an instance, which works only after
 * onActivityCreated has set it.
 */
package com.norlaRio.MobileAssistant;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.analytics.tracking.android.MapBuilder;

public class MenuFragment extends Fragment {

    /**
     * Static, so every instance shares it; it holds the list from the fragment view set up most
     * recently.
     */
    public static ListView listView;
    OnHeadlineSelectedListener mCallback;
    View rootView;
    Context context;

    /**
     * Host callback that receives the tapped list position.
     */
    public interface OnHeadlineSelectedListener {
        void onArticleSelected(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming the host.
            mCallback = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as the Context for the ParentActivityHelper created later.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.menu_list_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ParentActivityHelper parentActivityHelper = new ParentActivityHelper(context);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(parentActivityHelper.getNavAdapter());
        // Position 0 starts out checked, matching the dashboard label in the click handler.
        listView.setItemChecked(0, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside 0 to 3 keep the empty label, and the event is still sent.
                String label = "";
                switch (position){
                    case 0:
                        label = "dashboardFragment";
                        break;
                    case 1:
                        label = "ordersFragment";
                        break;
                    case 2:
                        label = "customersFragment";
                        break;
                    case 3:
                        label = "productsFragment";
                        break;
                }
                // Any analytics failure is swallowed so that navigation still goes ahead.
                try {
                    ParentActivity.getGaTracker().send(MapBuilder.createEvent("Menu Select Item",
                            label, null, null).build());
                } catch (Exception e) {
                }

                mCallback.onArticleSelected(position);
                itemChecked(position);
            }
        });
        RadioGroup configsRadioGroup = (RadioGroup) rootView.findViewById(R.id.configsRadioGroup);
        ((ParentActivity) ParentActivity.sContext).setConfigsRadioGroup(configsRadioGroup);
        // Registering the radio group and the config button makes a long press on either open a
        // context menu.
        registerForContextMenu(configsRadioGroup);
        ImageButton ibConfigMenu = (ImageButton) rootView.findViewById(R.id.ibConfigMenu);
        registerForContextMenu(ibConfigMenu);
        // Runs after the radio group has been handed over, so the connection list is filled into
        // that group.
        parentActivityHelper.resetConnectionsList(false);
    }

    /**
     * Must run only after onActivityCreated has assigned the static list view.
     */
    public static void itemChecked(int position) {
        listView.setItemChecked(position, true);
    }

}
