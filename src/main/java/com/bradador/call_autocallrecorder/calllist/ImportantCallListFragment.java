/*
 * Shows the call-recording list in an AmazingListView through a CallListAdapter and keeps the
 * action bar menu in step with the adapter's selection mode. The adapter is created in
 * onCreateView, and every path that uses it relies on that: page changes, activity resumes, local
 * refresh broadcasts, menu building and search. There are two menu states. The normal state shows
 * setting and search; the selection state shows share and delete. In both, gift_ads appears only
 * while the activity's gift ad is loaded. The home item, the back item, the back key and the
 * action bar title all clear the selection and then restore the state that matches the adapter.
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

public class ImportantCallListFragment extends Fragment implements MainActivity.PageSelectedListener, MainActivity.ResumeListener {

    /**
     * Null until onCreateView runs, so any callback that reaches it earlier throws.
     */
    private CallListAdapter adapter;

    private AmazingListView listView;

    /**
     * Set to 3 in onCreate and passed unchanged to the CallListAdapter constructor; nothing else
     * in this class reads or changes it.
     */
    private int viewMode;

    private static int sequence = 0;

    /**
     * Cast from getActivity() in onCreate, so this fragment must be hosted by MainActivity or the
     * cast throws.
     */
    private MainActivity activity;

    /**
     * Built once in the constructor so the same instance can be both registered and unregistered,
     * because LocalBroadcastManager matches receivers by instance.
     */
    private BroadcastReceiver refreshReceiver;

    /**
     * Kept from onCreateOptionsMenu so later handlers can toggle items. It is null until the menu
     * is built, and only selectionListener checks for that.
     */
    Menu optionsMenu;

    /**
     * The last query actually sent to the adapter; a new query is compared with it to skip
     * refiltering.
     */
    String searchQuery = "";

    /**
     * Reloads the list whenever MainActivity reports a page selection, through the listener
     * registered in onCreate.
     */
    @Override
    public void onPageChanged() {
        adapter.reloadData();
    }

    /**
     * Same reload, triggered through the resume listener registered with MainActivity in onCreate.
     */
    @Override
    public void onResumed() {
        adapter.reloadData();
    }

    public ImportantCallListFragment() {
        // Any local broadcast of MainActivity.updateViewEvent reloads the adapter. The receiver is
        // only registered once onCreateView has created the adapter.
        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                adapter.reloadData();
            }

        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.viewMode = 3;
        this.activity = (MainActivity) getActivity();
        // Registers this fragment with the activity for resume and page callbacks. Both callbacks
        // use the adapter, which exists only after onCreateView.
        this.activity.setResumeListener(this);
        this.activity.setPageSelectedListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added earlier so that inflating R.menu.main again does not duplicate them.
        menu.clear();
        inflater.inflate(R.menu.main, menu);

        optionsMenu = menu;
        // The state is picked from the adapter's current mode, so rebuilding the menu keeps the
        // matching items. The selection branch leaves select_all at its inflated visibility.
        if(adapter.isSelectionMode()) {
            menu.findItem(R.id.setting).setVisible(false);
            menu.findItem(R.id.search).setVisible(false);
            menu.findItem(R.id.back).setVisible(false);
            menu.findItem(R.id.share).setVisible(true);
            menu.findItem(R.id.delete).setVisible(true);
            if(activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                optionsMenu.findItem(R.id.gift_ads).setVisible(true);
            } else {
                optionsMenu.findItem(R.id.gift_ads).setVisible(false);
            }
            // In selection mode the app icon becomes a back arrow; the normal branch restores both
            // the title and the app icon.
            this.activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_back));
        } else {
            this.activity.getActionBar().setTitle(getString(R.string.app_name));
            this.activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.icon_call_recorder));
            menu.findItem(R.id.setting).setVisible(true);
            menu.findItem(R.id.search).setVisible(true);
            menu.findItem(R.id.back).setVisible(false);
            menu.findItem(R.id.share).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
            menu.findItem(R.id.select_all).setVisible(false);
            if(activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                optionsMenu.findItem(R.id.gift_ads).setVisible(true);
            } else {
                optionsMenu.findItem(R.id.gift_ads).setVisible(false);
            }
        }

        MenuItem searchItem = menu.findItem(R.id.search);
        // A new SearchView is created on each menu build, using the action bar's themed context so
        // it matches the bar's styling. It replaces any action view from the menu XML.
        SearchView searchView = new SearchView(getActivity().getActionBar().getThemedContext());
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        // Collapsing and iconifying make the search start closed after every rebuild.
        searchItem.collapseActionView();
        MenuItemCompat.setActionView(searchItem, searchView);
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Refilters only when the text differs from the last applied query, ignoring case.
                // For example, after "ann", typing "Ann" does nothing, while "anna" refilters.
                // Clearing the box to "" also differs from "ann", so the filter is applied again
                // with the empty query.
                if (query != null && !query.equalsIgnoreCase(searchQuery)) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // searchQuery is updated only after the filter has been applied, so it
                            // always names the query the adapter last received.
                            adapter.applyFilter(query);
                            searchQuery = query;
                        }

                    });
                }
                // Returning false leaves the SearchView's default handling in place for both
                // callbacks.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Tells the framework to call onCreateOptionsMenu. That method reads adapter state,
            // and the adapter is created a few lines below.
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final View view = inflater.inflate(R.layout.list_call, container, false);
        this.listView = (AmazingListView) view.findViewById(R.id.listview_call);
        // Supplies the header view that the list pins at its top, inflated from
        // item_composer_header with the list as parent for layout parameters.
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.item_composer_header, listView, false));
        this.adapter = new CallListAdapter(activity,listView, viewMode);
        listView.setAdapter(adapter);
        // Lets the adapter report selection-mode changes, which update the menu through
        // selectionListener.
        adapter.setSelectionListener(selectionListener);
        if(this.activity != null) {
            // A recreated view first drops the registration made for the earlier one.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);
            LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver, new IntentFilter(MainActivity.updateViewEvent));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        try {
            if (activity != null) {
                // Wrapped in try so that a failed unregister cannot skip super.onDestroy.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case breaks to the super call, so this method always returns the superclass
        // result.
        switch (item.getItemId()) {
            case android.R.id.home:
                // After clearSelection the mode is checked again. If the adapter is still in
                // selection mode, the selection menu is kept; otherwise the normal title and menu
                // are restored.
                adapter.clearSelection();
                if(adapter.isSelectionMode()){
                    optionsMenu.findItem(R.id.setting).setVisible(false);
                    optionsMenu.findItem(R.id.search).setVisible(false);
                    optionsMenu.findItem(R.id.back).setVisible(false);
                    optionsMenu.findItem(R.id.share).setVisible(true);
                    optionsMenu.findItem(R.id.delete).setVisible(true);
                    if(activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                        optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                    } else {
                        optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                    }
                }else{
                    try{
                        this.activity.getActionBar().setTitle(getString(R.string.app_name));
                        optionsMenu.findItem(R.id.setting).setVisible(true);
                        optionsMenu.findItem(R.id.search).setVisible(true);
                        optionsMenu.findItem(R.id.back).setVisible(false);
                        optionsMenu.findItem(R.id.share).setVisible(false);
                        optionsMenu.findItem(R.id.delete).setVisible(false);
                        optionsMenu.findItem(R.id.select_all).setVisible(false);
                        if(activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                            optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                        } else {
                            optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.back:
                // Same flow as the home case, without the try around the normal-state branch.
                adapter.clearSelection();
                if(adapter.isSelectionMode()){
                    optionsMenu.findItem(R.id.setting).setVisible(false);
                    optionsMenu.findItem(R.id.search).setVisible(false);
                    optionsMenu.findItem(R.id.back).setVisible(false);
                    optionsMenu.findItem(R.id.share).setVisible(true);
                    optionsMenu.findItem(R.id.delete).setVisible(true);
                    if(activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                        optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                    } else {
                        optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                    }
                }else{
                    this.activity.getActionBar().setTitle(getString(R.string.app_name));
                    optionsMenu.findItem(R.id.setting).setVisible(true);
                    optionsMenu.findItem(R.id.search).setVisible(true);
                    optionsMenu.findItem(R.id.back).setVisible(false);
                    optionsMenu.findItem(R.id.share).setVisible(false);
                    optionsMenu.findItem(R.id.delete).setVisible(false);
                    optionsMenu.findItem(R.id.select_all).setVisible(false);
                    if(activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                        optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                    } else {
                        optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                    }
                }
                break;

            case R.id.delete:
                // After deleting, the normal menu is restored whatever the adapter's mode is.
                adapter.deleteSelected();
                this.activity.getActionBar().setTitle(getString(R.string.app_name));
                optionsMenu.findItem(R.id.setting).setVisible(true);
                optionsMenu.findItem(R.id.search).setVisible(true);
                optionsMenu.findItem(R.id.back).setVisible(false);
                optionsMenu.findItem(R.id.share).setVisible(false);
                optionsMenu.findItem(R.id.delete).setVisible(false);
                optionsMenu.findItem(R.id.select_all).setVisible(false);
                if(activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                    optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                } else {
                    optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                }
                break;

            case R.id.share:
                // Sharing leaves the selection and the menu unchanged.
                adapter.shareSelected();
                break;

            case R.id.gift_ads:
                // Shows the gift ad only if it is loaded; otherwise the tap does nothing.
                if(activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                    activity.giftAd.show();
                }
                break;

            case R.id.setting:
                // If the settings ad is loaded, the static MainActivity.openSettingOnClose flag is
                // set to 1 and the ad is shown instead of starting SettingActivity here. This
                // branch does not null-check activity, unlike the gift checks.
                if (activity.settingAd != null && activity.settingAd.isLoaded()) {
                    MainActivity.openSettingOnClose = 1;
                    activity.settingAd.show();
                } else {
                    startActivity(new Intent(getActivity(), SettingActivity.class));
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the adapter when selection mode turns on or off. It returns early while
     * optionsMenu is null, because the mode can change before the menu exists. Setting and search
     * track the opposite of the mode, share and delete track the mode, back stays hidden, and
     * select_all is left untouched.
     */
    CallListAdapter.OnSelectionModeListener selectionListener = new CallListAdapter.OnSelectionModeListener() {
        @Override
        public void onSelectionModeChanged(boolean selectionMode) {
            if(optionsMenu!= null){
                optionsMenu.findItem(R.id.setting).setVisible(!selectionMode);
                optionsMenu.findItem(R.id.search).setVisible(!selectionMode);
                optionsMenu.findItem(R.id.back).setVisible(false);
                optionsMenu.findItem(R.id.share).setVisible(selectionMode);
                optionsMenu.findItem(R.id.delete).setVisible(selectionMode);
                if(activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                    optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                } else {
                    optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                }
                if(selectionMode) {
                    activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_back));
                    // The action bar title view's id is looked up by name in the "android"
                    // package, because it is not in the public android.R.id class. The title then
                    // acts as a tap target for leaving selection mode, when the action bar has it.
                    int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
                    View titleView = activity.findViewById(titleId);
                    if (titleView != null) titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same clear-then-recheck flow as the home item.
                            adapter.clearSelection();
                            if(adapter.isSelectionMode()){
                                optionsMenu.findItem(R.id.setting).setVisible(false);
                                optionsMenu.findItem(R.id.search).setVisible(false);
                                optionsMenu.findItem(R.id.back).setVisible(false);
                                optionsMenu.findItem(R.id.share).setVisible(true);
                                optionsMenu.findItem(R.id.delete).setVisible(true);
                                if(activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                                    optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                                } else {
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
                                if(activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                                    optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                                } else {
                                    optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                                }
                            }
                        }
                    });
                } else {
                    // Leaving selection mode restores the app icon; the click listener set on the
                    // title stays attached.
                    activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.icon_call_recorder));
                }
            }
        }
    };

    @Override
    public void onResume() {
        // Reloads the list before the view check, so the reload happens even when there is no
        // view.
        adapter.reloadData();

        if (getView() == null) return;
        // The root view must be focusable and focused to receive key events through its
        // OnKeyListener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                //On back key press
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // A back key release in selection mode clears the selection, restores the
                    // normal menu and returns true to consume the key. Outside selection mode, and
                    // for other key events, it returns false so normal back handling continues.
                    if (adapter.isSelectionMode()) {
                        adapter.clearSelection();
                        activity.getActionBar().setTitle(getString(R.string.app_name));
                        optionsMenu.findItem(R.id.setting).setVisible(true);
                        optionsMenu.findItem(R.id.search).setVisible(true);
                        optionsMenu.findItem(R.id.back).setVisible(false);
                        optionsMenu.findItem(R.id.share).setVisible(false);
                        optionsMenu.findItem(R.id.delete).setVisible(false);
                        optionsMenu.findItem(R.id.select_all).setVisible(false);
                        if (activity != null && activity.giftAd != null && activity.giftAd.isLoaded()) {
                            optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                        } else {
                            optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // Called after the key listener is set up, at the end of this method.
        super.onResume();
    }
}
