/*
 * Sets up process-wide state when the app process starts by filling static fields of Global with
 * the UI handler, listeners, caches, database and helper objects that other code reads later. It
 * then loads the URL, IP, TURN and stat lists and, if saved settings allow it, starts
 * BridanoService to sign in. onTrimMemory empties the shared bitmap cache when memory runs low.
 */
package com.bridano.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.LruCache;

import com.bridano.misc.BridanoIpList;
import com.bridano.misc.BridanoStat;
import com.bridano.misc.BridanoStunIpComparator;
import com.bridano.misc.BridanoStunList;
import com.bridano.misc.BridanoUrlList;
import com.bridano.xmpp.FastXmpp;

import java.util.ArrayList;
import java.util.HashMap;

public class BridanoApp extends Application
{ 
	@Override
	public void onCreate() 
	{		
		Debug.log("BridanoApp::onCreate Global.connectionState=" + Global.connectionState);
		
		long t1 = System.currentTimeMillis();
	
		Global.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		try
		{
			// If the package lookup fails, the error is ignored and Global.appVersion keeps
			// whatever value it had before.
			Global.appVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} 
		catch (Throwable th)
		{
		}
		
		SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
		Debug.log("BridanoApp::onCreate pref=" + pref.getAll());

		Global.mUiHandler = new Handler();
		Global.eventListener = new EventListener();
		Global.dialogListener = new DialogListener();
		Global.areaCodes = new AreaCode(this);
		Global.chatListener = new ChatListener();
		Global.contactListener = new ContactListener();
		// The "sort_by_name" setting is false until the user saves it, so contacts are not sorted
		// by name by default.
		Global.contactListener.setSortByName(pref.getBoolean("sort_by_name", false));
		
		//show_phone_contacts - if not set, set to true for first run
		if (!pref.contains("show_phone_contacts"))
		{
			SharedPreferences.Editor prefe = pref.edit();
			prefe.putBoolean("show_phone_contacts", true);
			// apply writes the setting in the background, so onCreate does not wait for the disk
			// write.
			prefe.apply();
		}
		
		Global.phonesList = new ArrayList<>();
		Global.recentListener = new RecentListener();
		Global.calls = new HashMap<>();
		Global.xmpp = new FastXmpp();

    	Global.player = new Player(this);
    	
		Global.notificationListener = new NotificationListener(BridanoApp.this);
		
		// The cache is a plain LruCache, so each entry counts as 1 and it holds at most 200
		// bitmaps.
		Global.bitmapCache = new LruCache<>(200);	
		Global.avatars = new Avatar(this);
    	Global.waitForVcardAvatarsMap = new HashMap<>();
    		
    	Global.db = new DatabaseHandler(this);  
    		 	
		Global.rooms = new HashMap<>();
		
		Global.smiles = new Smiles(this);
		
		MiscUtils.checkAndCreateAppFiles(this);

    	Global.bridanoStunIpComparator = new BridanoStunIpComparator();
    	Global.bridanoUrlList = new BridanoUrlList();
    	Global.bridanoIpList = new BridanoIpList();
    	Global.bridanoTurnList = new BridanoStunList("turn.txt");
    	Global.bridanoStat = new BridanoStat();
    	
  		// Every list object is created above before any of them loads from storage through the
  		// context.
  		Global.bridanoUrlList.load(this);
  		Global.bridanoIpList.load(this);
  		Global.bridanoTurnList.load(this);
  		Global.bridanoStat.load(this);
  		
   		// t2 is read before the service is started, so the logged time does not include the auto
   		// sign-in step.
   		long t2 = System.currentTimeMillis();
  		
  		//auto sign in
		String username = pref.getString("username", "");
		String password = pref.getString("password", "");
		
		boolean autosignin = pref.getBoolean("autosignin", false);

		// getString falls back to an empty string, so a missing username or password means no auto
		// sign-in.
		if (autosignin && username.length() > 0 && password.length() > 0)
		{
	    	Intent i = new Intent(this, BridanoService.class);
	    	//signin will be done in the service
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
	        	startForegroundService(i);
	        else
	        	startService(i);
		}
		
  		Debug.log("BridanoApp::onCreate::end TIME=" + (t2 - t1));
	}
	
	@Override
	public void onTrimMemory(int level)
	{
		Debug.log("BridanoApp::onTrimMemory level=" + level);
		//memory is getting low - clear the bitmap cache
		if (level > TRIM_MEMORY_RUNNING_LOW)
			Global.bitmapCache.evictAll();
	}
	
    public void loadPhonesAsync()
    {
    	new AsyncTask<String, Void, Boolean>() 
    	{
           protected Boolean doInBackground(String... data) 
           {
        	   return true;
           }

           protected void onPostExecute(Boolean rc) 
           {

           }
        }.execute();
    }
}
