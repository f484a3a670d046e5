/*
 * Rebuilds the cached call groups on a background thread, then tells the main screen to redraw.
 * doInBackground reads every distinct created-at value from the database and passes them to
 * loadGroups as an array. onPostExecute then sends updateViewEvent as a local broadcast.
 */
package com.bradador.call_autocallrecorder.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.bradador.call_autocallrecorder.CallRecorderApplication;
import com.bradador.call_autocallrecorder.MainActivity;
import com.bradador.call_autocallrecorder.database.CallDatabaseHelper;

import java.util.ArrayList;

/*
 * This task
 * 
 * load settings data to cache
 *  
 */

public class CacheRefreshTask extends AsyncTask<Object, Object, String> {

	Context context;

	/**
	 * Static, so every instance shares one monitor and two refreshes never load groups at the same
	 * time.
	 */
	private static String lock = "lock";

	public CacheRefreshTask(Context context) {
		this.context = context;
	}

	protected String refreshCache(Object... args) {

		synchronized (CacheRefreshTask.lock) {			
		    	CallDatabaseHelper database = CallRecorderApplication.getInstance().getDatabase();		    	
		    	ArrayList<String> dates = database.getDistinctCreatedAt();
		    
		    	String[] dateInfo = new String[dates.size()];
		    	dates.toArray(dateInfo);

		    	// load groups to cache 
		    	database.loadGroups(dateInfo);
		}
		// The result is always null and onCacheRefreshed does not read it.
		return null;
	}

	protected void onCacheRefreshed(String result) {
	
		   LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.updateViewEvent));	 
	}

	@Override
	protected String doInBackground(Object... args) {
		return refreshCache(args);
	}

	@Override
	protected void onPostExecute(String result) {
		onCacheRefreshed(result);
	}
}
