/*
 * Shows the list of recorded calls in a list view with a pinned header, and switches the action
 * bar menu between a normal state (settings, search) and a selection state (share, delete) that
 * the adapter reports. The fragment registers with the hosting MainActivity for page-change and
 * resume callbacks, and with a local broadcast for the update-view event; all three ask the
 * adapter to reload. onCreate must run before onCreateView, because the adapter is built with the
 * activity captured there. optionsMenu is set only when onCreateOptionsMenu runs, and the handlers
 * that change item visibility rely on it. The search view passes changed query text to the
 * adapter's filter.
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

public class CallListFragment extends Fragment implements MainActivity.PageSelectedListener, MainActivity.ResumeListener {
    private AmazingListView callListView;
    /**
     * Created in onCreateView, and every callback below dereferences it, so they all expect the
     * view to have been created first.
     */
    private CallListAdapter callAdapter;
    /**
     * Set to 0 in onCreate and otherwise only passed to the adapter constructor, so the adapter
     * always receives 0 from this class.
     */
    private int listMode;
    private MainActivity mainActivity;
    /**
     * Registered in onCreateView and unregistered in onDestroy for the
     * MainActivity.updateViewEvent action, so any local broadcast of that action reloads the list.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callAdapter.reloadData();
        }
    };
    /**
     * Kept so the selection listener, item handler and key listener can change item visibility
     * outside onCreateOptionsMenu. It is null until that method first runs, which is why the
     * selection listener checks it.
     */
    Menu optionsMenu;
    /**
     * Last filter text sent to the adapter. It starts empty, so the first non-empty change is
     * applied. Comparison ignores case, so a change such as 'Ann' to 'ann' is not filtered again.
     */
    String searchQuery = "";
    @Override
    public void onPageChanged() {
        // Called by MainActivity through the listener set in onCreate, so the list is refreshed
        // each time its page is selected.
        callAdapter.reloadData();
    }

    @Override
    public void onResumed() {
        callAdapter.reloadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listMode = 0;
        mainActivity = (MainActivity) getActivity();
        // Passes this fragment to the activity as both its resume and page-selected listener. Both
        // callbacks use callAdapter, which exists only after onCreateView.
        mainActivity.setResumeListener(this);
        mainActivity.setPageSelectedListener(this);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Removes items left from an earlier inflation, so R.menu.main is not added twice when the
        // menu is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        optionsMenu = menu;
        // The rebuild follows the adapter's current state. In selection mode only share and delete
        // (plus the gift item when its ad is loaded) show, with a back icon. Otherwise settings
        // and search show with the app title and recording icon.
        if (callAdapter.isSelectionMode()) {
            menu.findItem(R.id.setting).setVisible(false);
            menu.findItem(R.id.search).setVisible(false);
            menu.findItem(R.id.back).setVisible(false);
            menu.findItem(R.id.share).setVisible(true);
            menu.findItem(R.id.delete).setVisible(true);
            // The gift item appears only when the activity's giftAd exists and reports itself
            // loaded. The same check is repeated wherever the menu is reset.
            if (mainActivity != null && mainActivity.giftAd != null && mainActivity.giftAd.isLoaded()) {
                optionsMenu.findItem(R.id.gift_ads).setVisible(true);
            }
            else
                optionsMenu.findItem(R.id.gift_ads).setVisible(false);
            mainActivity.getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_back));
        } else {
            mainActivity.getActionBar().setTitle(getString(R.string.app_name));
            mainActivity.getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_notiff_recording));
            menu.findItem(R.id.setting).setVisible(true);
            menu.findItem(R.id.search).setVisible(true);
            menu.findItem(R.id.back).setVisible(false);
            menu.findItem(R.id.share).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
            menu.findItem(R.id.select_all).setVisible(false);
            if (mainActivity != null && mainActivity.giftAd != null && mainActivity.giftAd.isLoaded()) {
                optionsMenu.findItem(R.id.gift_ads).setVisible(true);
            }
            else
                optionsMenu.findItem(R.id.gift_ads).setVisible(false);
        }
        MenuItem searchItem = menu.findItem(R.id.search);
        // A new SearchView is made on every rebuild and becomes the search item's action view. It
        // uses the action bar's themed context so it matches the bar.
        SearchView searchView = new SearchView(getActivity().getActionBar().getThemedContext());
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Collapsing the item and iconifying the view make search start closed after each rebuild.
        searchItem.collapseActionView();
        MenuItemCompat.setActionView(searchItem, searchView);
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because the filter is already applied as the text
                // changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String inputText) {
                // Null text, or text equal to the last query ignoring case, is skipped so the list
                // is not filtered again. Returning false leaves the SearchView's default handling
                // in place.
                if (inputText == null || inputText.equalsIgnoreCase(searchQuery)) {
                    return false;
                }
                // Filtering and saving the query are posted to the UI thread, and searchQuery
                // changes only after applyFilter has run.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        callAdapter.applyFilter(inputText);
                        searchQuery = inputText;
                    }
                });
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // Asks for onCreateOptionsMenu to be called; the menu handlers below depend on it
            // having run.
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        View rootView = inflater.inflate(R.layout.list_call, container, false);
        callListView = (AmazingListView) rootView.findViewById(R.id.listview_call);
        // The header is inflated against the list view without being attached, leaving the list
        // view to place the pinned header.
        callListView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.item_composer_header, callListView,
                                              false));
        // Uses the mainActivity captured in onCreate. The adapter reports selection-mode changes
        // back through selectionListener.
        callAdapter = new CallListAdapter(mainActivity, callListView, listMode);
        callListView.setAdapter(callAdapter);
        callAdapter.setSelectionListener(selectionListener);
        if (mainActivity != null) {

            // Registered only when the activity was captured, after dropping the registration a
            // recreated view made before. onDestroy unregisters under the same check and prints
            // any exception instead of throwing it.
            LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(refreshReceiver);
            LocalBroadcastManager.getInstance(mainActivity).registerReceiver(refreshReceiver,
                    new IntentFilter(MainActivity.updateViewEvent));

        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            if (mainActivity != null) {
                LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(refreshReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Called by the adapter when selection mode turns on or off. It swaps settings and search
     * against share and delete and changes the action bar icon. It returns at once if the options
     * menu has not been created yet.
     */
    CallListAdapter.OnSelectionModeListener selectionListener = new CallListAdapter.OnSelectionModeListener() {
        @Override
        public void onSelectionModeChanged(boolean selectionMode) {
            if (optionsMenu == null)
                return;
            optionsMenu.findItem(R.id.setting).setVisible(!selectionMode);
            optionsMenu.findItem(R.id.search).setVisible(!selectionMode);
            optionsMenu.findItem(R.id.back).setVisible(false);
            optionsMenu.findItem(R.id.share).setVisible(selectionMode);
            optionsMenu.findItem(R.id.delete).setVisible(selectionMode);
            if (selectionMode) {
                mainActivity.getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_back));
                // Tapping the action bar title clears the current selection
                int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
                // The platform's own action bar title view is found by resource name in the
                // android package, because the app has no id for it. A new click listener is set
                // each time selection mode is entered, when the action bar has that view.
                View titleView = mainActivity.findViewById(titleId);
                if (titleView != null) titleView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // After clearing, the adapter is asked again instead of being assumed out
                        // of selection mode, and the menu follows whatever state it reports.
                        callAdapter.clearSelection();
                        if (callAdapter.isSelectionMode()) {
                            optionsMenu.findItem(R.id.setting).setVisible(false);
                            optionsMenu.findItem(R.id.search).setVisible(false);
                            optionsMenu.findItem(R.id.back).setVisible(false);
                            optionsMenu.findItem(R.id.share).setVisible(true);
                            optionsMenu.findItem(R.id.delete).setVisible(true);
                        } else {
                            mainActivity.getActionBar().setTitle(getString(R.string.app_name));
                            optionsMenu.findItem(R.id.setting).setVisible(true);
                            optionsMenu.findItem(R.id.search).setVisible(true);
                            optionsMenu.findItem(R.id.back).setVisible(false);
                            optionsMenu.findItem(R.id.share).setVisible(false);
                            optionsMenu.findItem(R.id.delete).setVisible(false);
                            optionsMenu.findItem(R.id.select_all).setVisible(false);
                        }
                    }
                });
            } else {
                // Leaving selection mode here only changes the icon. The title and menu items are
                // reset by the handlers that clear the selection.
                mainActivity.getActionBar().setIcon(getResources().getDrawable(R.drawable.icon_call_recorder));
            }
        }
    };

    @SuppressLint("NewApi") @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.setting:
                // When the settings ad is loaded, MainActivity.openSettingOnClose is set to 1
                // before the ad is shown, instead of opening SettingActivity directly. Otherwise
                // the settings screen opens at once.
                if (mainActivity.settingAd != null && mainActivity.settingAd.isLoaded()) {
                    MainActivity.openSettingOnClose = 1;
                    mainActivity.settingAd.show();
                }

                else {
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.search:

                // Search needs nothing here, because the SearchView set as the action view handles
                // input.
                break;
            case R.id.back:
                // The back item and the home icon use the same steps: clear the selection, ask the
                // adapter for its state again, and set the menu to match, including the gift item
                // check.
                callAdapter.clearSelection();
                if (callAdapter.isSelectionMode()) {
                    optionsMenu.findItem(R.id.setting).setVisible(false);
                    optionsMenu.findItem(R.id.search).setVisible(false);
                    optionsMenu.findItem(R.id.back).setVisible(false);
                    optionsMenu.findItem(R.id.share).setVisible(true);
                    optionsMenu.findItem(R.id.delete).setVisible(true);
                    if (mainActivity != null && mainActivity.giftAd != null && mainActivity.giftAd.isLoaded()) {
                        optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                    }
                    else
                        optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                } else {
                    mainActivity.getActionBar().setTitle(getString(R.string.app_name));
                    optionsMenu.findItem(R.id.setting).setVisible(true);
                    optionsMenu.findItem(R.id.search).setVisible(true);
                    optionsMenu.findItem(R.id.back).setVisible(false);
                    optionsMenu.findItem(R.id.share).setVisible(false);
                    optionsMenu.findItem(R.id.delete).setVisible(false);
                    optionsMenu.findItem(R.id.select_all).setVisible(false);
                    if (mainActivity != null && mainActivity.giftAd != null && mainActivity.giftAd.isLoaded()) {
                        optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                    }
                    else
                        optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                }
                break;
            // android.R.id.home is the action bar icon, which shows the back drawable in selection
            // mode. Its normal-state branch prints exceptions instead of passing them on.
            case android.R.id.home:
                callAdapter.clearSelection();
                if (callAdapter.isSelectionMode()) {
                    optionsMenu.findItem(R.id.setting).setVisible(false);
                    optionsMenu.findItem(R.id.search).setVisible(false);
                    optionsMenu.findItem(R.id.back).setVisible(false);
                    optionsMenu.findItem(R.id.share).setVisible(true);
                    optionsMenu.findItem(R.id.delete).setVisible(true);
                    if (mainActivity != null && mainActivity.giftAd != null && mainActivity.giftAd.isLoaded()) {
                        optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                    }
                    else
                        optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                } else {
                    try {
                        mainActivity.getActionBar().setTitle(getString(R.string.app_name));
                        optionsMenu.findItem(R.id.setting).setVisible(true);
                        optionsMenu.findItem(R.id.search).setVisible(true);
                        optionsMenu.findItem(R.id.back).setVisible(false);
                        optionsMenu.findItem(R.id.share).setVisible(false);
                        optionsMenu.findItem(R.id.delete).setVisible(false);
                        optionsMenu.findItem(R.id.select_all).setVisible(false);
                        if (mainActivity != null && mainActivity.giftAd != null && mainActivity.giftAd.isLoaded()) {
                            optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                        }
                        else
                            optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.share:
                // Sharing leaves selection mode and the menu as they are.
                callAdapter.shareSelected();
                break;
            case R.id.delete:
                // After deleting, the menu is set to the normal state without asking the adapter,
                // unlike the back and home handlers.
                callAdapter.deleteSelected();
                mainActivity.getActionBar().setTitle(getString(R.string.app_name));
                optionsMenu.findItem(R.id.setting).setVisible(true);
                optionsMenu.findItem(R.id.search).setVisible(true);
                optionsMenu.findItem(R.id.back).setVisible(false);
                optionsMenu.findItem(R.id.share).setVisible(false);
                optionsMenu.findItem(R.id.delete).setVisible(false);
                optionsMenu.findItem(R.id.select_all).setVisible(false);
                if (mainActivity != null && mainActivity.giftAd != null && mainActivity.giftAd.isLoaded()) {
                    optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                }
                else
                    optionsMenu.findItem(R.id.gift_ads).setVisible(false);
                break;
            case R.id.gift_ads: {
                if (mainActivity != null && mainActivity.giftAd != null && mainActivity.giftAd.isLoaded()) {
                    // The gift ad is shown only if it is still loaded when the item is tapped.
                    mainActivity.giftAd.show();
                }
            }
            break;
        }
        // Every case ends by returning the superclass result instead of returning true itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The reload happens before the view check, so the adapter must already exist. The key
        // listener is set again on every resume.
        callAdapter.reloadData();
        if (getView() == null)
            return;
        // The root view must be focusable in touch mode and hold focus to receive key events such
        // as Back.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back key leaves selection mode instead of leaving the screen
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
                        && callAdapter.isSelectionMode()) {
                    // Acting only on ACTION_UP means one Back press clears the selection once, not
                    // again for its down event.
                    callAdapter.clearSelection();
                    mainActivity.getActionBar().setTitle(getString(R.string.app_name));
                    optionsMenu.findItem(R.id.setting).setVisible(true);
                    optionsMenu.findItem(R.id.search).setVisible(true);
                    optionsMenu.findItem(R.id.back).setVisible(false);
                    optionsMenu.findItem(R.id.share).setVisible(false);
                    optionsMenu.findItem(R.id.delete).setVisible(false);
                    optionsMenu.findItem(R.id.select_all).setVisible(false);
                    if (mainActivity != null && mainActivity.giftAd != null && mainActivity.giftAd.isLoaded()) {
                        optionsMenu.findItem(R.id.gift_ads).setVisible(true);
                    }
                    else
                        optionsMenu.findItem(R.id.gift_ads).setVisible(false);

                    // Consuming the key stops the activity from also handling Back and leaving the
                    // screen.
                    return true;
                }
                // Other keys, or Back outside selection mode, pass on to normal handling.
                return false;
            }
        });
        super.onResume();
    }
}
