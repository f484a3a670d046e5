/*
 * Shows a list of call recordings in an AmazingListView backed by a CallListAdapter built in mode
 * 1. It switches the action bar menu between a normal state (settings and search) and a selection
 * state (share and delete), following the adapter's selection mode. The adapter reloads its data
 * when the activity reports a page change or resume, when this fragment resumes, and when a local
 * broadcast of MainActivity.updateViewEvent arrives. onCreate must run before onCreateView,
 * because the adapter is built from the activity and mode stored there. The adapter must also
 * exist before onCreateOptionsMenu or any key and menu handler runs, since all of them read its
 * selection mode.
 */
package com.bradador.call_autocallrecorder.calllist;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.foound.widget.AmazingListView;
import com.bradador.call_autocallrecorder.MainActivity;
import com.bradador.call_autocallrecorder.R;
import com.bradador.call_autocallrecorder.SettingActivity;
import com.bradador.call_autocallrecorder.adapter.CallListAdapter;

/**
 * Hands itself to MainActivity in onCreate as both the page-selected and the resume listener, so
 * the activity can trigger onPageChanged and onResumed.
 */
public class OutgoingCallListFragment extends Fragment implements MainActivity.PageSelectedListener, MainActivity.ResumeListener{
	private AmazingListView callListView;
	private CallListAdapter callAdapter;
	/**
	 * Set to 1 in onCreate and passed once to the CallListAdapter constructor; nothing else in
	 * this class changes it.
	 */
	int mode;
	private MainActivity activity;
	
	/**
	 * Registered with the activity's LocalBroadcastManager in onCreateView and unregistered in
	 * onDestroy; each broadcast makes the adapter reload its data.
	 */
	private BroadcastReceiver refreshReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			callAdapter.reloadData();
		}
	};

	@Override
	public void onPageChanged() {
		callAdapter.reloadData();
	}

	@Override
	public void onResumed() {
		callAdapter.reloadData();
	}
	
     
    /**
     * Holds the last query passed to applyFilter, so a text change equal to it, ignoring case,
     * does not filter again.
     */
    String searchQuery=""; 
    private static int instanceCount;
	
	/**
	 * The cast to MainActivity throws ClassCastException if another activity hosts this fragment,
	 * because the fields and listeners used below belong to MainActivity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mode=1;
		activity=(MainActivity) getActivity();
		activity.setResumeListener(this);
		activity.setPageSelectedListener(this);
	}
	
	/**
	 * Kept so the selection listener and the item and key handlers can toggle items after the menu
	 * is built; it stays null until onCreateOptionsMenu runs, which the selection listener checks.
	 */
	Menu optionsMenu;
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing before inflating R.menu.main means each item appears once, even if the menu
		// already held items when this is called.
		menu.clear();
	    inflater.inflate(R.menu.main, menu);
	    optionsMenu = menu;
	    // callAdapter must already exist here, so this depends on onCreateView having run before
	    // the menu is created.
	    if(callAdapter.isSelectionMode()){
	    	menu.findItem(R.id.setting).setVisible(false);
	    	menu.findItem(R.id.search).setVisible(false);
	    	menu.findItem(R.id.back).setVisible(false);
	    	menu.findItem(R.id.share).setVisible(true);
		    menu.findItem(R.id.delete).setVisible(true);
		    // The gift_ads item is shown only while the activity's giftAd is non-null and loaded;
		    // every menu-state change below repeats this check.
		    if (activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()) {
		    	optionsMenu.findItem(R.id.gift_ads).setVisible(true);
			}else {
				optionsMenu.findItem(R.id.gift_ads).setVisible(false);
			}
		    
		    activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_back));
	    }else{
	    	activity.getActionBar().setTitle(getString(R.string.app_name));
	    	activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.icon_call_recorder));
	    	menu.findItem(R.id.setting).setVisible(true);
	    	menu.findItem(R.id.search).setVisible(true);
	    	menu.findItem(R.id.back).setVisible(false);
	    	menu.findItem(R.id.share).setVisible(false);
	    	menu.findItem(R.id.delete).setVisible(false);
	    	menu.findItem(R.id.select_all).setVisible(false);
	    	if (activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()) {
	    		optionsMenu.findItem(R.id.gift_ads).setVisible(true);
			}else {
				optionsMenu.findItem(R.id.gift_ads).setVisible(false);
			}
	    }
	    
	    MenuItem item = menu.findItem(R.id.search);
	    // A new SearchView is built on the action bar's themed context each time the menu is
	    // created, and installed as the search item's action view.
	    SearchView searchView = new SearchView(getActivity().getActionBar().getThemedContext());
	    
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // Collapsing the item and iconifying the view make the search field start closed every
        // time the menu is rebuilt.
        item.collapseActionView();
        MenuItemCompat.setActionView(item, searchView);
        if(!searchView.isIconified()) {
            searchView.setIconified(true);
        }
        
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the SearchView's default handling; filtering
				// already happens on each text change.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(final String query) {
				// Skips null text and case-insensitive repeats; for example, with searchQuery
				// "Bob", typing "bob" does not filter again, while "Bo" calls applyFilter("Bo")
				// and stores it.
				if (!(query==null) && !(query.equalsIgnoreCase(searchQuery))) {
					// The filter and the stored query are updated together inside the posted
					// Runnable, so searchQuery changes only after applyFilter has been called with
					// it.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callAdapter.applyFilter(query);
							searchQuery=query;
						}
					});
					
				}
				return false;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are
			// never called.
			setHasOptionsMenu(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		View view = inflater.inflate(R.layout.list_call, container, false);
		callListView = (AmazingListView) view.findViewById(R.id.listview_call);
		// The header is inflated with the list as parent but not attached, so it takes the list's
		// layout params while the list holds it as its pinned header.
		callListView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.item_composer_header, callListView, false));
		// Uses the activity stored in onCreate rather than getActivity().
		callAdapter = new CallListAdapter(activity,callListView,mode);
		callListView.setAdapter(callAdapter);
		// The listener is attached right after the adapter is created, so menu switching follows
		// the adapter's selection mode.
		callAdapter.setSelectionListener(selectionListener);
		if (activity!=null) {
			// A recreated view first drops the registration made for the earlier one.
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);
			LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver, new IntentFilter(MainActivity.updateViewEvent));
		}
		return view;
	}
	@Override
	public void onDestroy() {
		// Unregistering pairs with the registration in onCreateView, which is made only when the
		// activity is non-null.
		try {
			if (activity!=null) {
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	/**
	 * Called by the adapter when selection mode turns on or off; it does nothing until optionsMenu
	 * exists.
	 */
	CallListAdapter.OnSelectionModeListener selectionListener=new CallListAdapter.OnSelectionModeListener(){
		 @Override
    	    public void onSelectionModeChanged(boolean inSelectionMode){
    	 		if (optionsMenu!=null){
	    	 		optionsMenu.findItem(R.id.setting).setVisible(!inSelectionMode);
	    	    	optionsMenu.findItem(R.id.search).setVisible(!inSelectionMode);
	    	    	optionsMenu.findItem(R.id.back).setVisible(false);
	    	    	optionsMenu.findItem(R.id.share).setVisible(inSelectionMode);
	    	    	optionsMenu.findItem(R.id.delete).setVisible(inSelectionMode);
	    	    	if (activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()) {
	    	    		optionsMenu.findItem(R.id.gift_ads).setVisible(true);
	    			}else {
	    				optionsMenu.findItem(R.id.gift_ads).setVisible(false);
	    			}
	    	    	if(inSelectionMode){
		    			activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_back));
		    			// tapping the action bar title leaves selection mode
		            	int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		        		View titleView = activity.findViewById(titleId);
		        		if (titleView != null) titleView.setOnClickListener(new View.OnClickListener() {	
		        			@Override
		        			public void onClick(View v) {
		        				// After clearing, the adapter's mode is checked again and the menu
		        				// matches that result rather than assuming selection has ended.
		        				callAdapter.clearSelection();
		        				if(callAdapter.isSelectionMode()){
		        					optionsMenu.findItem(R.id.setting).setVisible(false);
			        		    	optionsMenu.findItem(R.id.search).setVisible(false);
			        		    	optionsMenu.findItem(R.id.back).setVisible(false);
			        		    	optionsMenu.findItem(R.id.share).setVisible(true);
			        		    	optionsMenu.findItem(R.id.delete).setVisible(true);
			        		    	if (activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()) {
			        		    		optionsMenu.findItem(R.id.gift_ads).setVisible(true);
									}else {
										optionsMenu.findItem(R.id.gift_ads).setVisible(false);
									}
		        				}else{	
		        					activity.getActionBar().setTitle(getString(R.string.app_name));
		        					optionsMenu.findItem(R.id.setting).setVisible(true);
		        			    	optionsMenu.findItem(R.id.search).setVisible(true);
		        			    	optionsMenu.findItem(R.id.back).setVisible(false);
		        			    	optionsMenu.findItem(R.id.share).setVisible(false);
		        			    	optionsMenu.findItem(R.id.delete).setVisible(false);
		        			    	optionsMenu.findItem(R.id.select_all).setVisible(false);
		        			    	if (activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()) {
		        			    		optionsMenu.findItem(R.id.gift_ads).setVisible(true);
									}else {
										optionsMenu.findItem(R.id.gift_ads).setVisible(false);
									}
		        				}
		        			}
		        		});
		            }else{
		            	// Leaving selection mode restores the app icon but keeps any click
		            	// listener set on the title view.
		            	activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.icon_call_recorder));
		            }
    	 		}
    	 	}
		};
	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every case falls through to the superclass call, so the return value comes from Fragment
	    // rather than marking the item handled.
	    switch (item.getItemId()) {
	        case R.id.delete:
	        	callAdapter.deleteSelected();
	        	// The menu switches to the normal state right after deleteSelected, without
	        	// checking isSelectionMode again.
	        	activity.getActionBar().setTitle(getString(R.string.app_name));
	        	optionsMenu.findItem(R.id.setting).setVisible(true);
		    	optionsMenu.findItem(R.id.search).setVisible(true);
		    	optionsMenu.findItem(R.id.back).setVisible(false);
		    	optionsMenu.findItem(R.id.share).setVisible(false);
		    	optionsMenu.findItem(R.id.delete).setVisible(false);
		    	optionsMenu.findItem(R.id.select_all).setVisible(false);
		    	if (activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()) {
		    		optionsMenu.findItem(R.id.gift_ads).setVisible(true);
				}else {
					optionsMenu.findItem(R.id.gift_ads).setVisible(false);
				}
	            break;
	        case R.id.share:
	        	callAdapter.shareSelected();
	        	break;
	        case R.id.setting:

	            // When the settings ad is loaded, the ad is shown and
	            // MainActivity.openSettingOnClose is set to 1 instead of starting SettingActivity
	            // here; otherwise SettingActivity starts directly.
	            if(activity.settingAd!=null&&activity.settingAd.isLoaded()){
	            	MainActivity.openSettingOnClose=1;
	                activity.settingAd.show();

	            }else{
	                startActivity(new Intent(getActivity(), SettingActivity.class));
	            }
	            break;
	        case R.id.gift_ads:
	            if(activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()){
	            	activity.giftAd.show();
	            }
	        	break;
	        // The home button and the back item run the same clear-then-recheck logic; only this
	        // copy wraps the normal-state branch in a try.
	        case android.R.id.home:
				callAdapter.clearSelection();
				if(callAdapter.isSelectionMode()){
					optionsMenu.findItem(R.id.setting).setVisible(false);
			    	optionsMenu.findItem(R.id.search).setVisible(false);
			    	optionsMenu.findItem(R.id.back).setVisible(false);
			    	optionsMenu.findItem(R.id.share).setVisible(true);
			    	optionsMenu.findItem(R.id.delete).setVisible(true);
			    	if (activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()) {
			    		optionsMenu.findItem(R.id.gift_ads).setVisible(true);
					}else {
						optionsMenu.findItem(R.id.gift_ads).setVisible(false);
					}
				}else{	
					try{
						activity.getActionBar().setTitle(getString(R.string.app_name));
					optionsMenu.findItem(R.id.setting).setVisible(true);
			    	optionsMenu.findItem(R.id.search).setVisible(true);
			    	optionsMenu.findItem(R.id.back).setVisible(false);
			    	optionsMenu.findItem(R.id.share).setVisible(false);
			    	optionsMenu.findItem(R.id.delete).setVisible(false);
			    	optionsMenu.findItem(R.id.select_all).setVisible(false);
			    	if (activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()) {
			    		optionsMenu.findItem(R.id.gift_ads).setVisible(true);
					}else {
						optionsMenu.findItem(R.id.gift_ads).setVisible(false);
					}
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
				break;
	        case R.id.back:
				callAdapter.clearSelection();
				if(callAdapter.isSelectionMode()){
					optionsMenu.findItem(R.id.setting).setVisible(false);
			    	optionsMenu.findItem(R.id.search).setVisible(false);
			    	optionsMenu.findItem(R.id.back).setVisible(false);
			    	optionsMenu.findItem(R.id.share).setVisible(true);
			    	optionsMenu.findItem(R.id.delete).setVisible(true);
			    	if (activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()) {
			    		optionsMenu.findItem(R.id.gift_ads).setVisible(true);
					}else {
						optionsMenu.findItem(R.id.gift_ads).setVisible(false);
					}
				}else{	
					activity.getActionBar().setTitle(getString(R.string.app_name));
					optionsMenu.findItem(R.id.setting).setVisible(true);
			    	optionsMenu.findItem(R.id.search).setVisible(true);
			    	optionsMenu.findItem(R.id.back).setVisible(false);
			    	optionsMenu.findItem(R.id.share).setVisible(false);
			    	optionsMenu.findItem(R.id.delete).setVisible(false);
			    	optionsMenu.findItem(R.id.select_all).setVisible(false);
			    	if (activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()) {
			    		optionsMenu.findItem(R.id.gift_ads).setVisible(true);
					}else {
						optionsMenu.findItem(R.id.gift_ads).setVisible(false);
					}
				}
	            break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		// Reloads before the view check, so the data refreshes even when there is no view;
		// callAdapter is assigned in onCreateView, which runs before onResume.
		callAdapter.reloadData();
		if (getView()==null){
			return;
		}
		// The root view must be focusable and focused to receive key events through the listener
		// below.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
		        @Override
		        public boolean onKey( View v, int keyCode, KeyEvent event ) {
		            // Reacts only on key release, so a single back press is handled once and not
		            // on both down and up.
		            if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
		            	if(callAdapter.isSelectionMode()){
			            	callAdapter.clearSelection();
			        		activity.getActionBar().setTitle(getString(R.string.app_name));
			            	optionsMenu.findItem(R.id.setting).setVisible(true);
			    	    	optionsMenu.findItem(R.id.search).setVisible(true);
			    	    	optionsMenu.findItem(R.id.back).setVisible(false);
			    	    	optionsMenu.findItem(R.id.share).setVisible(false);
			    	    	optionsMenu.findItem(R.id.delete).setVisible(false);
			    	    	optionsMenu.findItem(R.id.select_all).setVisible(false);
			    	    	if (activity!=null&&activity.giftAd!=null&&activity.giftAd.isLoaded()) {
			    	    		optionsMenu.findItem(R.id.gift_ads).setVisible(true);
							}else {
								optionsMenu.findItem(R.id.gift_ads).setVisible(false);
							}
			        		// Returning true consumes back while in selection mode, so the first
			        		// back press only leaves selection; otherwise false lets the activity
			        		// handle back as usual.
			        		return true;
		            	}
		            }
		            return false;
		        }
		    });
		super.onResume();
	}
}
