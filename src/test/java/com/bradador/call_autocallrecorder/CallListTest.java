/*
 * Drives MainActivity's call list through its UI under Robolectric. Each test starts a fresh
 * activity past its splash. Records go in either through save, which creates a real file and runs
 * RecordingSaveTask the way a recorder does, or through insert, which writes straight to the
 * database with a chosen name, type and day. reload then sends the reload broadcast and idles the
 * looper. After that, helpers read a tab's adapter by pager position and the rows of the All tab.
 * Menus, dialogs and toasts are reached through Robolectric's shadows.
 */
package com.bradador.call_autocallrecorder;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bradador.call_autocallrecorder.adapter.CallListAdapter;
import com.bradador.call_autocallrecorder.model.CallRecord;
import com.bradador.call_autocallrecorder.task.RecordingSaveTask;
import com.bradador.call_autocallrecorder.utils.CallUtils;
import com.bradador.call_autocallrecorder.utils.RecordFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The call list of MainActivity: tabs, day sections, the star, search, a row's menu and selection
 * mode. The app's AsyncTasks run on the calling thread here, so every refresh has ended when the
 * main looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
public class CallListTest {
    /**
     * Page positions in the pager, used both in fragment tags and for setCurrentItem.
     */
    private static final int ALL = 0, OUT = 1, IN = 2, IMPORTANT = 3;
    private MainActivity activity;

    @Before
    public void start() {
        // Installed before the activity is built so that even its first load runs inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Seven seconds of main-looper time carry the activity past its splash.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
    }

    @Test
    public void savedCallsAreListedUnderAllAndTheirDirectionNewestFirst() {
        // Saved in this order, so in2 is the newest; the number with a space is checked below to
        // come back without it.
        CallRecord in1 = save("555 0101", true), out = save("5550202", false), in2 = save("5550303", true);
        reload();
        // All lists newest first: in2, out, in1; each direction tab keeps that order for its own
        // records.
        assertEquals(asList(in2.getLink(), out.getLink(), in1.getLink()), links(ALL));
        assertEquals(asList(out.getLink()), links(OUT));
        assertEquals(asList(in2.getLink(), in1.getLink()), links(IN));
        assertEquals(0, tab(IMPORTANT).getCount());
        // Position 2 is the oldest, in1, saved as 555 0101 and read back as 5550101.
        assertEquals("5550101", tab(ALL).getRecord(2).getPhone());
        String today = new SimpleDateFormat("dd MM yyyy", Locale.US).format(new Date());
        // All three were saved today, so there is a single section: today's date in the form
        // CallUtils gives it.
        assertEquals(asList(CallUtils.formatDate(today)), asList(tab(ALL).getSections()));
    }

    @Test
    public void eachDayHeaderShowsOnlyOnTheFirstRowOfItsDay() {
        // Within a day the later insert comes first, so All reads Cid, Ben, Ann; type 0 records
        // land in IN, which the last assertion shows spanning both days.
        insert("Ann", "5551", 0, "01 03 2024");
        insert("Ben", "5552", 1, "02 03 2024");
        insert("Cid", "5553", 0, "02 03 2024");
        reload();
        String[] names = {"Cid", "Ben", "Ann"};
        // Ben shares Cid's day, so only the first row of 2 March and the row of 1 March show a
        // header.
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            View row = row(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tv_contact_name)).getText().toString());
            assertEquals(shown[i], row.findViewById(R.id.header).getVisibility());
        }
        // A stored dd MM yyyy day is shown with its weekday and month name.
        assertEquals("Sat, 02 Mar 2024", ((TextView) row(0).findViewById(R.id.header)).getText().toString());
        assertEquals("Fri, 01 Mar 2024", ((TextView) row(2).findViewById(R.id.header)).getText().toString());
        assertEquals(asList("Sat, 02 Mar 2024", "Fri, 01 Mar 2024"), asList(tab(IN).getSections()));
    }

    @Test
    public void starPutsARecordUnderImportantAndTakesItOff() {
        insert("Ann", "5551", 0, "01 03 2024");
        CallRecord ben = insert("Ben", "5552", 1, "01 03 2024");
        reload();
        // Row 0 is Ben, the newer record, so its star is the one clicked.
        row(0).findViewById(R.id.ll_favorite).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(asList(ben.getLink()), links(IMPORTANT));
        // A second click on the same star takes the record off Important while All still has both.
        row(0).findViewById(R.id.ll_favorite).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, tab(IMPORTANT).getCount());
        assertEquals(2, tab(ALL).getCount());
    }

    @Test
    public void searchMatchesNameOrNumberIgnoringCase() throws Exception {
        CallRecord alice = insert("Alice Brown", "5551001", 0, "01 03 2024");
        CallRecord bob = insert("Bob Stone", "5552002", 1, "01 03 2024");
        reload();
        // aLIce matches Alice ignoring case, ST matches Stone, 100 and 2002 match digits inside
        // the numbers, zed matches nothing, and the empty query restores both, newest first.
        assertFiltered("aLIce", alice);
        assertFiltered("ST", bob);
        assertFiltered("100", alice);
        assertFiltered("2002", bob);
        assertFiltered("zed");
        assertFiltered("", bob, alice);
    }

    @Test
    public void searchTakesARecordWithoutANameByItsNumber() throws Exception {
        CallRecord alice = insert("Alice Brown", "5551001", 0, "01 03 2024");
        // A null name must not stop the record from matching by its number.
        CallRecord unknown = insert(null, "5553003", 1, "01 03 2024");
        reload();
        assertFiltered("3003", unknown);
        assertFiltered("alice", alice);
    }

    @Test
    public void rowMenuIgnoresDetailsSharesAndDeletes() {
        save("5550101", true);
        CallRecord rec = save("5550202", false);
        reload();
        // Row 0 is rec, the newer of the two saved calls, so every menu action below applies to
        // 5550202.
        PopupMenu menu = openMenu();
        // The ignore item's title follows the excluded list: the exclude title first, then the
        // included-list title once the number is excluded.
        assertEquals(activity.getString(R.string.options_exclude), menu.getMenu().findItem(R.id.menu_ignore).getTitle());
        click(menu, R.id.menu_ignore);
        assertTrue(store().loadExcludedNumbers().contains("5550202"));
        menu = openMenu();
        assertEquals(activity.getString(R.string.included_list), menu.getMenu().findItem(R.id.menu_ignore).getTitle());
        click(menu, R.id.menu_ignore);
        assertFalse(store().loadExcludedNumbers().contains("5550202"));

        // The last path segment is removed before comparing, so only the contacts base URI is
        // checked.
        click(openMenu(), R.id.menu_detail);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, detail.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI.toString(), detail.getData().toString().replaceAll("/[^/]*$", ""));

        // Share wraps an ACTION_SEND in a chooser; the stream URI's last segment is the
        // recording's file name.
        click(openMenu(), R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(new File(rec.getLink()).getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // Delete asks first; after confirming, the file is gone and only 5550101 remains.
        click(openMenu(), R.id.menu_del);
        confirm();
        assertFalse(new File(rec.getLink()).exists());
        assertEquals(1, tab(ALL).getCount());
        assertEquals("5550101", tab(ALL).getRecord(0).getPhone());
    }

    @Test
    public void longPressSelectsRowsToShareAndDelete() {
        CallRecord kept = save("5550101", true), a = save("5550202", false), b = save("5550303", true);
        reload();
        // Long-pressing row 0, b, starts selection mode with it selected; the click on row 1 adds
        // a.
        assertTrue(row(0).performLongClick());
        shadowOf(getMainLooper()).idle();
        assertTrue(tab(ALL).isSelectionMode());
        row(1).performClick();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<String> shared = new ArrayList<>();
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) shared.add(uri.getLastPathSegment());
        // Shared in list order, newest first: b, then a.
        assertEquals(asList(new File(b.getLink()).getName(), new File(a.getLink()).getName()), shared);

        shadowOf(activity).clickMenuItem(R.id.delete);
        confirm();
        assertFalse(new File(a.getLink()).exists());
        assertFalse(new File(b.getLink()).exists());
        assertEquals(asList(kept.getLink()), links(ALL));

        // selecting the row and tapping it again leaves nothing selected
        row(0).performLongClick();
        shadowOf(getMainLooper()).idle();
        row(0).performClick();
        // With nothing selected, delete and share only show their toasts, and the kept file stays.
        shadowOf(activity).clickMenuItem(R.id.delete);
        assertEquals(activity.getString(R.string.emty_to_delete), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.emty_to_share), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(kept.getLink()).exists());
        assertEquals(1, tab(ALL).getCount());
    }

    @Test
    public void selectionModeOnEveryTabNeedsNoPlatformTitleView() {
        save("5550101", true);
        save("5550202", false);
        reload();
        // Starring row 0 gives the Important tab a row to long-press.
        row(0).findViewById(R.id.ll_favorite).performClick();
        // Clearing the id of the platform's action_bar_title view means a lookup by that id no
        // longer finds it, so selection mode on each tab must start without it.
        activity.findViewById(activity.getResources().getIdentifier("action_bar_title", "id", "android")).setId(View.NO_ID);
        for (int tab : new int[]{ALL, OUT, IN, IMPORTANT}) {
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
            // Lets the pager settle on the new page before its first child is used.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertTrue(list(tab).getChildAt(0).performLongClick());
            assertTrue(tab(tab).isSelectionMode());
        }
    }

    /** A finished recording as the recording service stores it: a file, then RecordingSaveTask. */
    private CallRecord save(String number, boolean incoming) {
        // Creates the file where a recorder would, from the app's default preferences. The
        // returned record carries only the link, the one field tests compare.
        File file = RecordFiles.createRecordFile(activity, PreferenceManager.getDefaultSharedPreferences(activity), number, incoming);
        new RecordingSaveTask(activity, number, file.getAbsolutePath(), file.getName(), incoming).execute();
        CallRecord rec = new CallRecord();
        rec.setLink(file.getAbsolutePath());
        return rec;
    }

    /**
     * Writes straight to the database; the link names a file in the app's files folder by phone
     * number, and no file is made for it.
     */
    private CallRecord insert(String name, String phone, int callType, String day) {
        CallRecord rec = new CallRecord();
        rec.setName(name);
        rec.setPhone(phone);
        rec.setCallType(callType);
        rec.setCreatedAt(day);
        rec.setLink(new File(activity.getFilesDir(), phone + ".mp3").getAbsolutePath());
        // insertCall's returned record is what the tests compare by link.
        return store().insertCall(rec);
    }

    private com.bradador.call_autocallrecorder.database.CallDatabaseHelper store() {
        return CallRecorderApplication.getInstance().getDatabase();
    }

    /** What the app does after a change: the reload event, which runs CacheRefreshTask. */
    private void reload() {
        // Idling afterwards lets the receiver and its refresh finish before any assertion.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
        shadowOf(getMainLooper()).idle();
    }

    private ListView list(int tab) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab)
                .getView().findViewById(R.id.listview_call);
    }

    private CallListAdapter tab(int tab) {
        return (CallListAdapter) list(tab).getAdapter();
    }

    private List<String> links(int tab) {
        List<String> links = new ArrayList<>();
        // Reads the adapter's records, not the visible rows, so off-screen entries count too.
        for (int i = 0; i < tab(tab).getCount(); i++) links.add(tab(tab).getRecord(i).getLink());
        return links;
    }

    /** The row shown at position in the All tab. */
    private View row(int position) {
        // Lets pending layout run so the list has children; child indices are offset by the first
        // visible position.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ListView list = list(ALL);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private PopupMenu openMenu() {
        // Opens the popup of the first row, which is the newest record.
        row(0).findViewById(R.id.ll_item_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void click(PopupMenu menu, int id) {
        // Calls the popup's click listener directly, as a tap on that item would, then idles the
        // looper to let its effects finish.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        shadowOf(getMainLooper()).idle();
    }

    private void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive button of the most recent dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The filter runs on its own thread and publishes on the main looper. */
    private void assertFiltered(String query, CallRecord... expected) throws InterruptedException {
        List<String> want = new ArrayList<>();
        for (CallRecord rec : expected) want.add(rec.getLink());
        tab(ALL).applyFilter(query);
        // Polls up to 200 times at 10 ms, about 2 s, until All shows the expected links; the query
        // becomes the failure message.
        for (int i = 0; i < 200 && !links(ALL).equals(want); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(query, want, links(ALL));
    }
}
