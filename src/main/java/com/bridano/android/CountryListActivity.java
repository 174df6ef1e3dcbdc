/*
 * Lets the user pick a country from the area-code table in Global.areaCodes and returns its code
 * to the caller. onCreate builds one element per table entry, sorts them by name and shows them
 * through CountryListAdapter. It then scrolls to the code passed in as "country_code". A tap puts
 * the chosen code in the result intent with RESULT_OK and finishes. While the screen is alive, it
 * listens for unread-message changes to refresh the action-bar badge.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class CountryListActivity extends ListActivity implements EventObserver {
    private ArrayList<CountryListElement> mList;
    private Button mBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.log("CountryListActivity::onCreate this="+this);
        super.onCreate(savedInstanceState);
        // When the helper reports that the start was not normal, setup stops here without building
        // the list.
        if (!MiscUtils.checkNormalStartAndFinish(this)) return;

        // Volume keys on this screen adjust the notification stream.
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
        actionBar.setCustomView(actionBarView);
        ((TextView)PlatformUtils.findView(actionBarView, R.id.title)).setText("Select country");
        ImageView icon = (ImageView)PlatformUtils.findView(actionBarView, R.id.icon);
        // The custom action bar shows a title, a back button and an unread badge, but no icon.
        icon.setImageDrawable(null);

        ImageButton back = (ImageButton)PlatformUtils.findView(actionBarView, android.R.id.home);
        back.setOnClickListener(MiscUtils.backClick(this));

        mBadge = (Button)PlatformUtils.findView(actionBarView, R.id.badge);
        mBadge.setOnClickListener(MiscUtils.badgeClick(this));

        MiscUtils.updateBadge(mBadge);

        String countryCode = getIntent().getStringExtra("country_code");
        mList = new ArrayList<CountryListElement>();
        // The table's keys become the codes and its values the display names.
        Enumeration<String> codes=Global.areaCodes.mMap.keys();
        String areaCode;
        String areaDescr;
        while (codes.hasMoreElements()) {
            areaCode = codes.nextElement();
            areaDescr = Global.areaCodes.mMap.get(areaCode);
            Debug.log(" areaCode ="+areaCode+", areaDecr="+areaDescr);
            mList.add(new CountryListElement(areaCode, areaDescr));
        }
        Collections.sort(mList, new CountryListComparator());
        CountryListAdapter adapter = new CountryListAdapter(mList, this);
        setListAdapter(adapter);
        Debug.log("CountryListActivity::onCreate ::2 countryCode="+countryCode);
        // Selects the row matching the incoming code. A missing or unknown code leaves the list at
        // the top.
        for (int i=0; i<mList.size(); i++) {
            if (mList.get(i).country_code.equals(countryCode)) {
                getListView().setSelection(i);
                Debug.log("CountryListActivity::onCreate ::3 setSelection="+i);
                break;
            }
        }
        // badge updates
        Global.eventListener.addObserver(this, EventListener.UNREAD_MESSAGE_CHANGED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Global.eventListener.removeObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Global.isAppVisible is false while this screen is paused and true again on resume.
        Global.isAppVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.isAppVisible = true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // mList is the list the adapter shows, so the clicked position indexes it directly.
        CountryListElement c = mList.get(position);
        Debug.log("CountryListActivity:onListItemClick position="+position+" code="+c.country_code);
        Intent intent = new Intent();
        intent.putExtra("country_code",c.country_code);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onEvent(int event, String param, Bundle args) {
        switch(event) {
        case EventListener.UNREAD_MESSAGE_CHANGED: 
            MiscUtils.updateBadge(mBadge);
            break;
        }
    }
}
