/*
 * Feeds a sectioned list of call recordings in which each section is a group of records sharing a
 * creation date, and rows are numbered flat across all sections. The constructor and reloadData
 * pull groups from the application database into sourceGroups. The filter builds a narrowed copy
 * of sourceGroups. displayGroups, which every position lookup reads, is refilled or replaced by
 * these paths. Each row offers playback, a favorite toggle, a popup menu and a long press that
 * enters a multi-select mode; that mode shares selectedRecords with deleteSelected and
 * shareSelected. Deletions and favorite changes are written through the database helper and then
 * announced with local broadcasts for MainActivity instead of editing the lists here.
 */
package com.bradador.call_autocallrecorder.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.bradador.call_autocallrecorder.CallRecorderApplication;
import com.bradador.call_autocallrecorder.FilePlayActivity;
import com.bradador.call_autocallrecorder.MainActivity;
import com.bradador.call_autocallrecorder.R;
import com.bradador.call_autocallrecorder.database.CallDatabaseHelper;
import com.bradador.call_autocallrecorder.model.CallRecord;
import com.bradador.call_autocallrecorder.model.ContactRecords;
import com.bradador.call_autocallrecorder.utils.CallUtils;
import com.bradador.call_autocallrecorder.utils.RecordFiles;
import com.bradador.call_autocallrecorder.task.CacheRefreshTask;
import com.bradador.call_autocallrecorder.task.ContactPhotoTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class CallListAdapter extends AmazingAdapter implements Filterable {
    /**
     * Callback for the screen hosting the list. clearSelection and the long-press handler call it
     * directly, so setSelectionListener must be called before either can run.
     */
    public interface OnSelectionModeListener {
        /**
         * Selection mode entered or left
         * @param selectionMode: true when selection mode is entered, false when it is left
         */
        void onSelectionModeChanged(boolean selectionMode);
    }

    private Context context;
    private CallDatabaseHelper recordStore;
    /**
     * Remembered so reloadData can query the same kind of groups that the constructor chose.
     */
    private int listType = 0;
    private MainActivity activity;

    /**
     * Groups currently shown. getCount, getRecord and both section lookups all read this list, so
     * its order defines row positions.
     */
    private ArrayList<ContactRecords> displayGroups = new ArrayList<ContactRecords>();
    /**
     * Unfiltered groups as last loaded from the database. The filter always searches this list,
     * never displayGroups, so narrowing a search does not compound earlier searches.
     */
    private ArrayList<ContactRecords> sourceGroups = new ArrayList<ContactRecords>();
    /**
     * Static, so every adapter instance serializes its notifyDataSetChanged calls on the same
     * monitor.
     */
    private static String syncLock = "lock";
    /**
     * Records ticked in selection mode. Membership is tested with contains, so it follows
     * CallRecord's equals.
     */
    private ArrayList<CallRecord> selectedRecords = new ArrayList<CallRecord>();
    private boolean selectionMode;
    OnSelectionModeListener selectionListener;
    /**
     * Created lazily by getFilter and then reused for the adapter's lifetime.
     */
    private Filter callFilter;

    /**
     * The type selects the source groups: 1, 2 and 3 pick the outgoing, incoming and important
     * groups, and any other value picks all groups. reloadData must keep the same mapping, or
     * a reload would switch the tab to a different list.
     */
    public CallListAdapter(MainActivity act, final AmazingListView listView, int type) {
        this.activity = act;
        this.context = act;
        this.listType = type;
        switch (type) {
            case 1:
            {
                sourceGroups = CallRecorderApplication.getInstance().getDatabase().getOutgoingGroups();
                break;
            }
            case 2:
            {
                sourceGroups = CallRecorderApplication.getInstance().getDatabase().getIncomingGroups();
                break;
            }
            case 3:
            {
                sourceGroups = CallRecorderApplication.getInstance().getDatabase().getImportantGroups();
                break;
            }
            default:
            {
                sourceGroups = CallRecorderApplication.getInstance().getDatabase().getAllGroups();
                break;
            }
        }
        // displayGroups is a separate list, not the same one as sourceGroups. Clearing it on
        // reload therefore leaves the database's groups untouched.
        displayGroups.addAll(sourceGroups);
        // The same database singleton that supplied the groups. It is used for writes: deletes,
        // favorite updates and the excluded-number list.
        recordStore = CallRecorderApplication.getInstance().getDatabase();
        listType = type;
    }

    /**
     * Sums records over all groups, giving the flat row count. It is used to fill
     * FilterResults.count for a filtered list that is not yet displayed.
     */
    private int countItems(ArrayList<ContactRecords> groups) {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += groups.get(i).getRecords().size();
        }
        return count;
    }

    private void showItemMenu(View v, final CallRecord record) {
        PopupMenu popupMenu = new PopupMenu(activity, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_list_item, popupMenu.getMenu());
        // Computed once, when the menu is built. The same value later decides which way setIgnored
        // toggles, so the action always matches the title shown on item 3.
        final boolean ignored = CallUtils.isNumberInList(record.getPhone(), recordStore.loadExcludedNumbers());
        if (ignored) {
            // Item index 3 is assumed to be the exclude/include entry in menu_list_item. The title
            // switches between the two actions depending on whether the number is already
            // excluded.
            popupMenu.getMenu().getItem(3).setTitle(activity.getString(R.string.included_list));
        } else {
            popupMenu.getMenu().getItem(3).setTitle(activity.getString(R.string.options_exclude));
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_ignore:
                        setIgnored(record, ignored);
                        break;
                    case R.id.menu_detail:
                        openContact(record);
                        break;
                    case R.id.menu_del:
                        confirmDelete(record);
                        break;
                    case R.id.menu_share:
                        shareRecord(record);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        // Must run before show() so the popup is created with icons forced on.
        forceShowMenuIcons(popupMenu);
        popupMenu.show();
    }

    /**
     * Reaches into PopupMenu through reflection: it finds the field named mPopup and calls
     * setForceShowIcon(true) on the object it holds. Any failure, such as a missing field or
     * method, is caught and printed. The menu is then still shown, just without the forced icons.
     */
    private void forceShowMenuIcons(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles exclusion. When the number is already excluded it is removed from the list;
     * otherwise it is added. Both branches set the record's audio source to MIC.
     */
    private void setIgnored(CallRecord record, boolean ignored) {
        if (ignored) {
            record.setAudioSource(MediaRecorder.AudioSource.MIC);
            recordStore.removeExcludedNumber(record.getPhone());
        } else {
            recordStore.addExcludedNumber(record.getPhone());
            record.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
    }

    /**
     * On OK, the database row is deleted, a reload broadcast is sent and then the audio file is
     * removed. Both OK and Cancel dismiss the dialog and then try to show the interstitial ad.
     */
    private void confirmDelete(final CallRecord record) {
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.KDialogLight));
        deleteDialog.setTitle(activity.getString( R.string.delete_record_title));
        deleteDialog.setMessage(activity.getString(R.string.delete_record_content));
        deleteDialog.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                recordStore.deleteCall(record);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
                CallUtils.deleteFile(record.getLink());
                dialog.dismiss();
                showInterstitialAd();
            }
        });
        deleteDialog.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showInterstitialAd();
            }
        });

        AlertDialog alert = deleteDialog.create();
        alert.show();
    }

    private void shareFile(String filePath) {
        if (filePath != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            shareIntent.setType("audio/mpeg");
            activity.startActivity(Intent.createChooser(shareIntent, "Share file "));
        }
    }

    private void shareRecord(final CallRecord record) {
        shareFile(record.getLink());
    }

    /**
     * Looks up the contact id from the phone number and opens that contact. Any exception from the
     * lookup or from starting the activity is printed and ignored.
     */
    private void openContact(final CallRecord record) {
        try {
            Intent contactIntent = new Intent(Intent.ACTION_VIEW);
            Uri contactAddressUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(CallUtils.getContactId(activity, record.getPhone())));
            contactIntent.setData(contactAddressUri);
            activity.startActivity(contactIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the ad only when the activity, its ad object and a finished load all exist; otherwise
     * it silently does nothing.
     */
    private void showInterstitialAd() {
        if (activity != null && activity.settingAd != null && activity.settingAd.isLoaded()) {
            activity.settingAd.show();
        }
    }

    /**
     * Maps a flat row position to its record by walking groups and keeping a running offset. For
     * example, with group sizes 2 and 3, position 3 fails the first range [0,2), falls in [2,5)
     * and returns the second group's record at index 1. Positions past the end return null.
     */
    public CallRecord getRecord(int position) {
        int counter = 0;
        for (int i = 0; i < displayGroups.size(); i++) {
            if (position >= counter && position < displayGroups.get(i).getRecords().size() + counter) {
                return displayGroups.get(i).getRecords().get(position - counter);
            }
            counter += displayGroups.get(i).getRecords().size();
        }
        return null;
    }

    public void setSelectionListener(OnSelectionModeListener listener) {
        selectionListener = listener;
    }

    /**
     * Deletes the row and the file, then sends two broadcasts: the view update first, then the
     * data reload. The lists held here are not edited; they change only when the reload reaches
     * reloadData.
     */
    public void removeRecord(CallRecord record) {
        recordStore.deleteCall(record);
        CallUtils.deleteFile(record.getLink());
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.updateViewEvent));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
    }

    /**
     * Filtering runs asynchronously, so displayGroups changes only later, in publishResults.
     */
    public void applyFilter(String tag) {
        getFilter().filter(tag);

        // A special tag seeds 500 generated entries. Each number is a fixed prefix plus
        // RecordFiles.randomInt(100000, 110000), and a coin flip supplies the boolean saved with
        // each entry. A CacheRefreshTask then runs after the loop.
        if (tag != null && tag.equals("tohcreatedata")) {
            int i = 0;
            int count = 500;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            while (i < count) {
                String phoneNumber = "+8498" + 8 + RecordFiles.randomInt(100000, 110000);
                RecordFiles.saveRecordEntry(context, prefs, phoneNumber, Math.random() < 0.5D);
                i++;
            }
            new CacheRefreshTask(context).execute();

        }
    }

    /**
     * Header color keeps the RGB of #e5e5e5 and takes its alpha from the pinned-header alpha.
     * Assuming alpha is 0 to 255, alpha 128 gives background 0x80e5e5e5 and text 0x80000000 (black
     * at the same alpha).
     */
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView headerView = (TextView) header;
        int section = getSectionForPosition(position);
        // -1 means the position is outside every group; the old title is then left in place.
        if (section != -1)
            headerView.setText(getSectionTitles()[section]);
        int rgb = Color.parseColor("#e5e5e5") & 0x00ffffff;
        headerView.setBackgroundColor(rgb | alpha << 24);

        alpha <<= 24;
        int textColor = 0;
        headerView.setTextColor(alpha | textColor);
    }

    @Override
    protected void onNextPageRequested(int page) {

    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        // The header inside the row is shown only when the row starts a section. Hidden rows use
        // GONE so they take no space.
        if (displaySectionHeader) {
            view.findViewById(R.id.header).setVisibility(View.VISIBLE);
            TextView sectionTitle = (TextView) view.findViewById(R.id.header);
            int section = getSectionForPosition(position);
            if (section != -1)
                sectionTitle.setText(getSectionTitles()[section]);
        } else {
            view.findViewById(R.id.header).setVisibility(View.GONE);
        }
    }

    /**
     * Title i is the formatted creation date of displayGroups[i], so indices match
     * getSectionForPosition and getPositionForSection.
     */
    public String[] getSectionTitles() {
        String[] titles = new String[displayGroups.size()];
        for (int i = 0; i < displayGroups.size(); i++) {
            titles[i] = CallUtils.formatDate(displayGroups.get(i).getCreatedAt());
        }
        return titles;
    }

    /**
     * The list is cleared and refilled rather than reassigned. Clearing is safe because
     * displayGroups never shares its instance with sourceGroups: the constructor copies into it,
     * and publishResults installs a fresh filter list. Any active search text is not reapplied
     * here.
     */
    public void reloadData() {
        switch (listType) {
            case 1:
            {
                sourceGroups = CallRecorderApplication.getInstance().getDatabase().getOutgoingGroups();
                break;
            }
            case 2:
            {
                sourceGroups = CallRecorderApplication.getInstance().getDatabase().getIncomingGroups();
                break;
            }
            case 3:
            {
                sourceGroups = CallRecorderApplication.getInstance().getDatabase().getImportantGroups();
                break;
            }
            default:
            {
                sourceGroups = CallRecorderApplication.getInstance().getDatabase().getAllGroups();
                break;
            }
        }
        displayGroups.clear();
        displayGroups.addAll(sourceGroups);
        notifyDataSetChanged();
    }

    /**
     * Ends selection mode, empties the selection, tells the listener and redraws so the checkboxes
     * hide again.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedRecords.clear();
        selectionListener.onSelectionModeChanged(false);
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * An empty selection shows a toast instead of the dialog.
     */
    public void deleteSelected() {
        if (selectedRecords.size() > 0) {
            confirmDeleteSelected();
        } else {
            Toast.makeText(activity, activity.getString(R.string.emty_to_delete),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each record goes through removeRecord, so N selected records send 2N broadcasts. The
     * selection is cleared only after the loop, so the list being iterated is not modified
     * mid-loop.
     */
    public void confirmDeleteSelected() {
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.KDialogLight));
        deleteDialog.setTitle(activity.getString(R.string.delete_record_title));
        deleteDialog.setMessage(activity.getString(R.string.delete_mutile_files_ask));
        deleteDialog.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < selectedRecords.size(); i++) {
                    removeRecord(selectedRecords.get(i));
                }
                clearSelection();
                dialog.dismiss();
                showInterstitialAd();
            }
        });
        deleteDialog.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showInterstitialAd();
            }
        });

        AlertDialog alert = deleteDialog.create();
        alert.show();
    }

    /**
     * Sends every selected file in one ACTION_SEND_MULTIPLE intent with the wildcard type. Each
     * Uri is built from the record's link path.
     */
    public void shareSelected() {
        if (selectedRecords.size() > 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.abc_shareactionprovider_share_with));
            intent.setType("*/*");
            ArrayList<Uri> files = new ArrayList<Uri>();
            for (CallRecord record : selectedRecords) {
                files.add(Uri.fromFile(new File(record.getLink())));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, activity.getString(R.string.emty_to_share),Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isSelected(CallRecord record) {
        return selectedRecords.contains(record);
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        if(convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            listItem = inflater.inflate(R.layout.list_call_item, null);
        }
        TextView tvContactName = (TextView) listItem.findViewById(R.id.tv_contact_name);
        TextView tvCreateTime = (TextView) listItem.findViewById(R.id.tv_create_time);
        ImageView imageAvatar = (ImageView) listItem.findViewById(R.id.image_avatar);
        ImageView imageCallType = (ImageView) listItem.findViewById(R.id.image_call_type);
        TextView tvDuration = (TextView) listItem.findViewById(R.id.tv_call_duration);
        final ImageView imageFavor = (ImageView) listItem.findViewById(R.id.image_favorite);
        LinearLayout llFavor = (LinearLayout) listItem.findViewById(R.id.ll_favorite);
        final LinearLayout llMenu = (LinearLayout) listItem.findViewById(R.id.ll_item_menu);
        final LinearLayout itemLayout = (LinearLayout) listItem.findViewById(R.id.item_layout);
        final CheckBox checkBox = (CheckBox) listItem.findViewById(R.id.checkbox_selected);
        // The checkbox only mirrors state; the row's click listener toggles the selection, so the
        // box itself must not take touches.
        checkBox.setClickable(false);
        checkBox.setEnabled(false);

        final CallRecord recordItem = getRecord(position);
        // Visibility is applied before the null-record check, so even an empty row matches the
        // current mode.
        if (selectionMode) {
            llFavor.setVisibility(View.INVISIBLE);
            llMenu.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            llFavor.setVisibility(View.VISIBLE);
            llMenu.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
        }

        if (recordItem == null) {
            return listItem;
        }
        if (isSelected(recordItem)) {
            itemLayout.setBackgroundColor(Color.parseColor("#40fe5722"));
            checkBox.setChecked(true);
        } else {
            itemLayout.setBackgroundColor(Color.parseColor("#f0f0f0"));
            checkBox.setChecked(false);
        }
        // An empty or null name falls back to the phone number.
        final String contactName = (recordItem.getName() == null || recordItem.getName().equals("")) ? recordItem.getPhone() : recordItem.getName();
        tvContactName.setText(contactName);
        imageAvatar.setTag(recordItem);
        tvCreateTime.setText(recordItem.getCreateTime());
        // Call type 0 shows the incoming icon; any other value shows the outgoing icon. For
        // favorites, 0 shows the disabled star and any other value shows the enabled one.
        imageCallType.setImageResource((recordItem.getCallType() == 0) ? R.drawable.ic_in_call : R.drawable.ic_out_call);
        imageFavor.setImageResource((recordItem.getImportant() == 0) ? R.drawable.ic_favor_disable : R.drawable.ic_favor_enable);
        boolean loadPhoto = false;
        boolean loadDuration = false;
        // avatarFlag holds the avatar flag ("1" photo, "0" none) and duration the duration text.
        // The avatar is loaded asynchronously only when the flag is null or "1"; otherwise the
        // default avatar is shown.
        String avatarFlag = recordItem.getAvatar();
        final String duration = recordItem.getDuration();
        if (avatarFlag != null && (avatarFlag == null || !avatarFlag.equals("1"))) {
            imageAvatar.setImageResource(R.drawable.ic_avatar);
        } else {
            loadPhoto = true;
        }
        // A null duration is left for the background task to fill in.
        if (duration != null) {
            try {
                tvDuration.setText(duration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            loadDuration = true;
        }
        // A single task fetches whichever parts are missing. Nothing cancels it; the avatar's tag
        // holds the row's record, so a recycled row drops results meant for an earlier record.
        if (loadPhoto || loadDuration) {
            new ContactPhotoTask(context, recordItem, imageAvatar, tvDuration, recordItem.getPhone(), recordItem.getLink(), loadPhoto, loadDuration).execute();
        }

        listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode a tap toggles membership and recolors only this row, without a
                // full redraw. Outside that mode the tap opens the player screen, passing the
                // record as a Serializable extra.
                if (selectionMode) {
                    boolean check = !(isSelected(recordItem));
                    checkBox.setChecked(check);
                    if (check) {
                        selectedRecords.add(recordItem);
                        itemLayout.setBackgroundColor(Color.parseColor("#40fe5722"));
                    } else {
                        selectedRecords.remove(recordItem);
                        itemLayout.setBackgroundColor(Color.parseColor("#f0f0f0"));
                    }
                } else {
                    // open the record in the player screen
                    Intent detailsIntent = new Intent(activity, FilePlayActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable(FilePlayActivity.EXTRA_CONTACT_INFO, recordItem);
                    detailsIntent.putExtras(b);
                    activity.startActivity(detailsIntent);
                }
            }
        });

        llFavor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 1 becomes 1, so the toggle normalizes odd values. The
                // change is stored and then a reload broadcast refreshes the lists, including the
                // important tab.
                if (recordItem.getImportant() == 1) {
                    recordItem.setImportant(0);
                    imageFavor.setImageResource(R.drawable.ic_favor_disable);
                } else {
                    recordItem.setImportant(1);
                    imageFavor.setImageResource(R.drawable.ic_favor_enable);
                }
                recordStore.updateImportant(recordItem);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
            }
        });

        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu(llMenu, recordItem);
            }
        });

        // A long press only enters selection mode; while the mode is already active it does
        // nothing. It pre-selects the pressed record and redraws all rows to show checkboxes.
        // Returning true consumes the event, so no click follows.
        listItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!selectionMode) {
                    selectionMode = true;
                    selectionListener.onSelectionModeChanged(selectionMode);
                    selectedRecords.add(recordItem);
                    notifyDataSetChanged();
                }
                return true;
            }
        });
        return listItem;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < displayGroups.size(); i++) {
            count += displayGroups.get(i).getRecords().size();
        }
        return count;
    }

    @Override
    public Filter getFilter() {
        if (callFilter != null) {
            return callFilter;
        }
        return callFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charsequence) {
                FilterResults results = new FilterResults();
                ArrayList<ContactRecords> filteredData = new ArrayList<ContactRecords>();
                String constraint = charsequence.toString().toLowerCase(Locale.US);
                if(charsequence != null && charsequence.length() != 0 && constraint != null && !constraint.equals("")) {
                    for (int i = 0; i < sourceGroups.size(); i++) {
                        ContactRecords group = sourceGroups.get(i);
                        String groupName = group.getCreatedAt();
                        for (int x = 0; x < group.getRecords().size(); x++) {
                            CallRecord record = group.getRecords().get(x);
                            // A record without a contact name is matched on its number, as its row
                            // shows it. Assumes the phone number is not null.
                            String contactName = (record.getName() == null ? record.getPhone() : record.getName()).toLowerCase(Locale.US);
                            String phoneNumber = record.getPhone().toLowerCase(Locale.US);
                            if (contactName.contains(constraint) || phoneNumber.contains(constraint)) {
                                // Matches are appended in source order. A new group is started
                                // only when the date differs from the last group added, so matches
                                // from one date collect in a single section. For example, two
                                // matches dated D followed by one dated E give groups D with 2
                                // records and E with 1.
                                if ((filteredData.size() == 0) || !(filteredData.get(filteredData.size() - 1).getCreatedAt().equals(groupName))) {
                                    ContactRecords newGroup = new ContactRecords();
                                    newGroup.setCreatedAt(groupName);
                                    newGroup.getRecords().add(record);
                                    filteredData.add(newGroup);
                                } else {
                                    filteredData.get(filteredData.size() - 1).getRecords().add(record);
                                }
                            }
                        }
                    }
                } else {
                    filteredData.addAll(sourceGroups);
                }
                results.count = countItems(filteredData);
                results.values = filteredData;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // displayGroups is replaced by the filter's own list. Later positions and section
                // titles then describe the filtered view.
                displayGroups = (ArrayList<ContactRecords>)results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    /**
     * Ids are plain positions, so they do not stay tied to a record across filtering or reloads.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The section index is clamped into range first. With no groups the clamp yields -1, the loop
     * never runs and 0 is returned. With group sizes 2, 3 and 4, section 2 returns 5.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section < 0) section = 0;
        if (section >= displayGroups.size()) section = displayGroups.size() - 1;
        int c = 0;

        for (int i = 0; i < displayGroups.size(); i++) {
            if (section == i) {
                return c;
            }
            c += displayGroups.get(i).getRecords().size();
        }
        return 0;
    }

    /**
     * Returns the index of the group whose flat range holds the position. It returns -1 past the
     * end, which callers check before indexing titles.
     */
    @Override
    public int getSectionForPosition(int position) {
        int c = 0;
        for (int i = 0; i < displayGroups.size(); i++) {
            if (position >= c && position < c + displayGroups.get(i).getRecords().size()) {
                return i;
            }
            c += displayGroups.get(i).getRecords().size();
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return getSectionTitles();
    }

    /**
     * The parent's notify runs under the shared static lock, and any exception it throws is
     * printed rather than propagated.
     */
    @Override
    public void notifyDataSetChanged() {
        try {
            synchronized (syncLock) {
                super.notifyDataSetChanged();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
