/*
 * Stores recorded calls and excluded phone numbers in a local SQLite database, and turns the
 * stored calls into per-date groups for display. Each insert, update and delete opens the
 * database, runs one statement or loop, and closes it again. The two insert methods then send a
 * local broadcast so listeners can refresh. getDistinctCreatedAt supplies the dates, in descending
 * id order, that loadGroups takes as its cycles argument, and loadGroups rebuilds the four group
 * lists that the getters return. The excluded-number list is a cache that loadExcludedNumbers
 * fills and that is reloaded after each add or remove.
 */
package com.bradador.call_autocallrecorder.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.bradador.call_autocallrecorder.CallRecorderApplication;
import com.bradador.call_autocallrecorder.MainActivity;
import com.bradador.call_autocallrecorder.model.CallRecord;
import com.bradador.call_autocallrecorder.model.ContactRecords;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CallDatabaseHelper extends SQLiteOpenHelper {

    //<editor-fold desc="Variable declare">
    private static CallDatabaseHelper instance;
    /**
     * Kept so the insert methods can reach LocalBroadcastManager after the database work is done.
     */
    Context context;

    /**
     * Each ContactRecords here is one created_at date with its calls; loadGroups rebuilds all four
     * lists in one pass.
     */
    private ArrayList<ContactRecords> allGroups;
    private ArrayList<ContactRecords> incomingGroups;
    private ArrayList<ContactRecords> outgoingGroups;
    private ArrayList<ContactRecords> importantGroups;

    /**
     * Cache of table_exclude numbers, refreshed in place by loadExcludedNumbers.
     */
    private ArrayList<String> excludedPhones;

    /**
     * id is the unique primary key, so rows come out by descending id, and created_at only acts as
     * a tie-breaker that never applies.
     */
    String orderClause = "ORDER BY id DESC, created_at DESC";

    //</editor-fold>

    //<editor-fold desc="Constructor">
    public CallDatabaseHelper(Context context) {
        // Version 2 makes the framework call onCreate for a new database and onUpgrade with
        // oldVersion 1 for an older one.
        super(context, "call_recorder", null, 2);

        this.allGroups = new ArrayList<>();
        this.incomingGroups = new ArrayList<>();
        this.outgoingGroups = new ArrayList<>();
        this.importantGroups = new ArrayList<>();
        this.excludedPhones = new ArrayList<>();

        this.context = context;
    }
    //</editor-fold>

    /**
     * @param phone_number the number to look up
     * @return the count number of this excluded number in database
     */
    public int countExcludedNumber(SQLiteDatabase db, String phone_number) {

        // Takes the caller's open database rather than opening its own, so addExcludedNumber can
        // check and insert on one connection before closing it.
        String countQuery = "SELECT COUNT(*) FROM table_exclude WHERE exclude_phone_number=?";

        // String.valueOf turns a null number into the text "null", so the query still runs.
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(phone_number)});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }

        // Reached only if the cursor has no first row; COUNT(*) normally yields one row, so a
        // missing number returns 0 from the branch above.
        return 0;
    }

    //<editor-fold desc="Insert functions">

    public ArrayList<String> getDistinctCreatedAt() {
        ArrayList<String> dates = new ArrayList<>();
        // Produces the cycles list for loadGroups in the same descending-id order that loadGroups
        // reads rows in, which its forward-only date search depends on.
        String createdAtQuery = "SELECT DISTINCT created_at"
                + " FROM call_table"
                + " WHERE created_at IS NOT NULL "
                + "ORDER BY id DESC";

        // The list stays empty if the query fails, because the exception is only printed.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(createdAtQuery, null);
        try {
            while (cursor.moveToNext()) {
                dates.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the helper, and closes the cursor and database again in case the try block
            // exited before doing so.
            this.close();

            if (cursor != null && !cursor.isClosed())
                cursor.close();

            if (db.isOpen())
                db.close();
        }

        return dates;
    }

    /**
     * Insert a new call record
     * @param newCall the record to insert
     * @return the inserted record
     */
    public CallRecord insertCall(CallRecord newCall){

        SQLiteDatabase dbSQLite = this.getWritableDatabase();
        // The column keys must match createTableV2Sql; insert returns the new row id, or -1 on
        // failure, and that value is stored back into newCall.
        ContentValues values = new ContentValues();
        values.put("name", newCall.getName());
        values.put("phone", newCall.getPhone());
        values.put("importent", newCall.getImportant());
        values.put("created_at", newCall.getCreatedAt());
        values.put("link", newCall.getLink());
        values.put("phonestate", newCall.getPhoneState());
        values.put("exclude", newCall.getExclude());
        values.put("file_name", newCall.getFileName());
        values.put("file_size", newCall.getFileSize());
        values.put("call_type", newCall.getCallType());
        values.put("create_time", newCall.getCreateTime());
        values.put("time_in_milis", newCall.getTimeInMilis());
        values.put("avatar", newCall.getAvatar());
        values.put("duration", newCall.getDuration());
// Inserting Row
        newCall.setId(dbSQLite.insert("call_table", null, values));

        dbSQLite.close(); // Closing database connection FIRST


        // Sent after the row is written, so a receiver that queries again sees the new call.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.updateViewEvent));
        return newCall;
    }

    /**
     * Insert list of records to database
     * @param records the records to insert, last one first
     */
    public void insertCalls(ArrayList<CallRecord> records) {

        try {
            SQLiteDatabase dbSQLite = this.getWritableDatabase();
            // Inserting from the last element to the first gives the first element the highest id.
            // For example, [A, B, C] is written as C, B, A, and the id-descending queries then
            // list A, B, C.
            for (int i = records.size() - 1; i >= 0; i--) {

                CallRecord newCall = records.get(i);

                ContentValues values = new ContentValues();
                values.put("name", newCall.getName());
                values.put("phone", newCall.getPhone());
                values.put("importent", newCall.getImportant());
                values.put("created_at", newCall.getCreatedAt());
                values.put("link", newCall.getLink());
                values.put("phonestate", newCall.getPhoneState());
                values.put("exclude", newCall.getExclude());
                values.put("file_name", newCall.getFileName());
                values.put("file_size", newCall.getFileSize());
                values.put("call_type", newCall.getCallType());
                values.put("create_time", newCall.getCreateTime());
                values.put("time_in_milis", newCall.getTimeInMilis());
                values.put("avatar", newCall.getAvatar());
                values.put("duration", newCall.getDuration());
// Inserting Row
                dbSQLite.insert("call_table", null, values);
            }

            // Each row is inserted on its own, so an exception partway leaves the rows written so
            // far in place and skips the rest.
            if (dbSQLite.isOpen()) dbSQLite.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Outside the try, so the reload broadcast is sent even when the inserts failed.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
    }
    //</editor-fold>

    //<editor-fold desc="Load functions">
    public void loadGroups(String[] cycles) {
        // Reset the group lists
        this.allGroups = new ArrayList<>();
        // New lists replace the old ones rather than being cleared, so a list a caller got from a
        // getter before this call keeps its old contents.
        this.incomingGroups = new ArrayList<>();
        this.outgoingGroups = new ArrayList<>();
        this.importantGroups = new ArrayList<>();

        // Select all Query
        String selectQuery = "SELECT "
                + " *"
                + "  FROM call_table " + orderClause;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            // the search for a row's date continues from the last matched date
            int startIndex = 0;
            // looping through all rows and adding to list
            while (cursor.moveToNext()) {
                CallRecord callRecord = new CallRecord();
                // Indexes follow the column order of createTableV2Sql. onUpgrade's ALTER TABLE
                // appends avatar and duration at the end, so upgraded tables also hold them at 13
                // and 14.
                callRecord.setId(cursor.getInt(0));
                callRecord.setName(cursor.getString(1));
                callRecord.setPhone(cursor.getString(2));
                callRecord.setImportant(cursor.getInt(3));
                String createdAt = cursor.getString(4);
                callRecord.setCreatedAt(createdAt);
                callRecord.setLink(cursor.getString(5));
                callRecord.setPhoneState(cursor.getInt(6));
                callRecord.setExclude(cursor.getInt(7));
                callRecord.setFileName(cursor.getString(8));
                callRecord.setFileSize(cursor.getInt(9));
                callRecord.setCallType(cursor.getInt(10));
                callRecord.setCreateTime(cursor.getString(11));
                callRecord.setAvatar(cursor.getString(13));
                callRecord.setDuration(cursor.getString(14));
                // Searching from startIndex instead of 0 means a row whose date appears only
                // before the last matched cycle, or not at all, is added to no group.
                for (int i = startIndex; i < cycles.length; i++) {
                    if (cycles[i].equals(createdAt)) {
                        // allGroups index i holds the group for cycles[i]. A new group is
                        // appended only when the list has exactly i entries, otherwise the row
                        // joins the group already at i. For example, with cycles {"03 01 2020",
                        // "02 01 2020"}, the rows dated 03 01 2020 fill group 0 and the later rows
                        // dated 02 01 2020 start group 1.
                        if (allGroups.size() == i) {

                            ContactRecords newGroup = new ContactRecords();
                            newGroup.setCreatedAt(createdAt);
                            newGroup.getRecords().add(callRecord);
                            allGroups.add(newGroup);
                        } else {
                            allGroups.get(i).setCreatedAt(createdAt);
                            allGroups.get(i).getRecords().add(callRecord);
                        }
                        // Call type 0 rows go to incomingGroups, and every other value goes to
                        // outgoingGroups.
                        if (cursor.getInt(10) == 0) {
                            // These three lists group only consecutive rows. A new group starts
                            // whenever the last group's date differs from this row's date, so the
                            // same date can appear in more than one group if other dates come
                            // between.
                            if (incomingGroups.size() == 0 || !incomingGroups.get(incomingGroups.size() - 1).getCreatedAt().equals(createdAt)) {
                                ContactRecords newGroup = new ContactRecords();
                                newGroup.setCreatedAt(createdAt);
                                newGroup.getRecords().add(callRecord);
                                incomingGroups.add(newGroup);
                            } else {
                                incomingGroups.get(incomingGroups.size() - 1).setCreatedAt(createdAt);
                                incomingGroups.get(incomingGroups.size() - 1).getRecords().add(callRecord);
                            }
                        } else {
                            if (outgoingGroups.size() == 0 || !outgoingGroups.get(outgoingGroups.size() - 1).getCreatedAt().equals(createdAt)) {
                                ContactRecords newGroup = new ContactRecords();
                                newGroup.setCreatedAt(createdAt);
                                newGroup.getRecords().add(callRecord);
                                outgoingGroups.add(newGroup);
                            } else {
                                outgoingGroups.get(outgoingGroups.size() - 1).setCreatedAt(createdAt);
                                outgoingGroups.get(outgoingGroups.size() - 1).getRecords().add(callRecord);
                            }
                        }

                        // Only importent value 1 counts as important; the row also stays in
                        // allGroups and in its incoming or outgoing list.
                        if (cursor.getInt(3) == 1) {
                            if (importantGroups.size() == 0 || !importantGroups.get(importantGroups.size() - 1).getCreatedAt().equals(createdAt)) {
                                ContactRecords newGroup = new ContactRecords();
                                newGroup.setCreatedAt(createdAt);
                                newGroup.getRecords().add(callRecord);
                                importantGroups.add(newGroup);
                            } else {
                                importantGroups.get(importantGroups.size() - 1).setCreatedAt(createdAt);
                                importantGroups.get(importantGroups.size() - 1).getRecords().add(callRecord);
                            }
                        }
                        // Keeping i rather than i + 1 lets later rows with the same date match the
                        // same cycle again.
                        startIndex = i;
                        break;
                    }
                }

            }

            // Closing here as well as in finally is harmless, because finally only closes a cursor
            // that is still open.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.close();

            if (cursor != null && !cursor.isClosed())
                cursor.close();

            if (db.isOpen())
                db.close();
        }
    }

    /**
     *
     * @return list of excluded numbers
     */
    public ArrayList<String> loadExcludedNumbers() {
        ArrayList<String> numbers = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM table_exclude";
            Cursor cursor = db.rawQuery(selectQuery, null);

            while (cursor.moveToNext()) {
                // Column 1 is exclude_phone_number; column 0 is the autoincrement id.
                numbers.add(cursor.getString(1));
            }

            // Cleared and refilled in place, so the list returned by getExcludedPhones stays the
            // same object and sees the new numbers. If the query throws before this point, the old
            // cache is kept.
            this.excludedPhones.clear();
            this.excludedPhones.addAll(numbers);

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.close();
        }
        return numbers;
    }
    //</editor-fold>

    //<editor-fold desc="Update functions">
    /**
     * Update a call record
     * @param upCall the record to update
     * @return false if no row was updated
     */
    public boolean updateCall(CallRecord upCall) {
        SQLiteDatabase db = this.getWritableDatabase();

        // An empty created_at is replaced with today's date in "dd MM yyyy" form, for example
        // two-digit day and month and a four-digit year separated by spaces. Locale.US keeps the
        // digits ASCII so the value matches the cycle strings compared in loadGroups.
        if (upCall.getCreatedAt().equals("")) {
            upCall.setCreatedAt(new SimpleDateFormat("dd MM yyyy", Locale.US).format(new Date()));
        }

        try {
            // phone and exclude are not written, so those columns keep their stored values.
            ContentValues values = new ContentValues();
            values.put("name", upCall.getName());
            values.put("created_at", upCall.getCreatedAt());
            values.put("link", upCall.getLink());
            values.put("importent", upCall.getImportant());
            values.put("phonestate", upCall.getPhoneState());
            values.put("file_name", upCall.getFileName());
            values.put("file_size", upCall.getFileSize());
            values.put("call_type", upCall.getCallType());
            values.put("create_time", upCall.getCreateTime());
            values.put("time_in_milis", upCall.getTimeInMilis());
            values.put("avatar", upCall.getAvatar());
            values.put("duration", upCall.getDuration());
            // updating row
            int number = db.update("call_table", values, "id = ?", new String[]{Long.toString(upCall.getId())});

            // The method returns false when no row matched the id or the update threw.
            if (number == 0) {
                // Failure to close is printed and ignored, so it cannot change the false result.
                try {
                    this.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            this.close();

            if (db.isOpen())
                db.close();
        }

        return true;
    }


    /**
     * If record was set to Important (VIP)
     * @param call the record whose important flag is saved
     * @return false if no row was updated
     */
    public boolean updateImportant(CallRecord call) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            // Only the importent column is written; every other column of the row is left as
            // stored.
            values.put("importent", call.getImportant());

            // updating row
            int number = db.update("call_table", values, "id = ?", new String[]{Long.toString(call.getId())});

            // This follows the same rule as updateCall: a zero-row or failed update returns false.
            if (number == 0) {
                try {
                    this.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            this.close();

            if (db.isOpen())
                db.close();
        }

        return true;
    }
    //</editor-fold>

    //<editor-fold desc="Delete">

    /**
     * When delete a record
     * @param call the record to delete
     * @return number of deleted rows
     */
    public int deleteCall(CallRecord call) {
        SQLiteDatabase db = this.getWritableDatabase();

        int result = 0;
        try {
            // result stays 0 when no row has this id or when delete throws, so callers cannot tell
            // those two cases apart.
            result = db.delete("call_table", "id = ?", new String[]{Long.toString(call.getId())});
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.close();

            if (db.isOpen())
                db.close();
        }

        return result;
    }

    /**
     * When user choose to exclude a number
     * @param phone_number the number to exclude
     */
    public void addExcludedNumber(String phone_number) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        //check and insert
        if (this.countExcludedNumber(db, phone_number) == 0) {
            // Written only when the count is 0, so repeated calls with the same number add no
            // duplicate rows.
            values.put("exclude_phone_number", phone_number);
            db.insert("table_exclude", null, values);
        }
        // Closed before the reload below, which opens its own readable connection.
        db.close();

        // Goes through the helper held by the application, so that helper's getExcludedPhones
        // reflects the change.
        CallRecorderApplication.getInstance().getDatabase().loadExcludedNumbers();
    }

    /**
     * When user choose to clear a number from excluded numbers
     * @param phone_number the number to clear
     */
    public void removeExcludedNumber(String phone_number) {
        String deleteQuery = "DELETE FROM table_exclude"
                + " WHERE exclude_phone_number=?";
        SQLiteDatabase db = this.getWritableDatabase();
        // Bound as an argument rather than concatenated, and it removes every row holding this
        // number.
        db.execSQL(deleteQuery, new Object[]{String.valueOf(phone_number)});

        CallRecorderApplication.getInstance().getDatabase().loadExcludedNumbers();
    }
    //</editor-fold>

    //<editor-fold desc="Override function of database helper">
    @Override
    public void onCreate(SQLiteDatabase db) {

        // creates the call table of the current database version
        switch (2) {
            // The switch value is fixed at 2, so only the version 2 table is created and the
            // version 1 branch is never taken.
            case 1:
                db.execSQL(createTableV1Sql);
                break;
            case 2:
                db.execSQL(createTableV2Sql);
                break;
        }

        // create excluded contacts table;
        String createTableExcluded = "CREATE TABLE table_exclude" +
                "(exclude_phone_id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL," +
                "exclude_phone_number TEXT)";
        // Created after the call table in every onCreate; onUpgrade does not touch it, so version
        // 1 databases are expected to have it already.
        db.execSQL(createTableExcluded);
    }

    /**
     * Schema before avatar and duration were added; the upgrade path turns this table into the
     * version 2 layout.
     */
    String createTableV1Sql = "CREATE TABLE call_table" +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL," +
            "name TEXT,phone TEXT," +
            "importent INTEGER ,created_at" +
            " TEXT,link TEXT,phonestate" +
            " INTEGER ,exclude INTEGER ,file_name" +
            " TEXT ,file_size INTEGER ,call_type INTERGER ," +
            "create_time TEXT ,time_in_milis INTERGER  )";

    /**
     * Same columns as version 1 in the same order, plus avatar and duration at the end, which
     * fixes the cursor indexes used in loadGroups.
     */
    String createTableV2Sql = "CREATE TABLE call_table" +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL," +
            "name TEXT,phone TEXT," +
            "importent INTEGER ,created_at" +
            " TEXT,link TEXT,phonestate" +
            " INTEGER ,exclude INTEGER ,file_name" +
            " TEXT ,file_size INTEGER ,call_type INTERGER ," +
            "create_time TEXT ,time_in_milis INTERGER ," +
            "avatar TEXT ,duration TEXT )";

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only oldVersion 1 is handled; any other old version leaves the schema unchanged.
        switch (oldVersion) {
            case 1:
                try {
                    // ADD COLUMN appends at the end of the table, matching the positions of avatar
                    // and duration in createTableV2Sql.
                    db.execSQL("ALTER TABLE call_table"
                            + " ADD COLUMN avatar TEXT DEFAULT null");
                    db.execSQL("ALTER TABLE call_table"
                            + " ADD COLUMN duration TEXT DEFAULT null");

                } catch (SQLException e) {
                    // A failure is only printed, so if the first ALTER fails the second is skipped
                    // and the upgrade still finishes without error.
                    e.printStackTrace();
                }
                break;
        }


    }

    //</editor-fold>

    //<editor-fold desc="Getters">
    public ArrayList<ContactRecords> getAllGroups() {
        // Returns the live list built by the latest loadGroups call, not a copy, so changes made
        // by the caller show up here too.
        return allGroups;
    }

    public ArrayList<ContactRecords> getIncomingGroups() {
        return incomingGroups;
    }

    public ArrayList<ContactRecords> getOutgoingGroups() {
        return outgoingGroups;
    }

    public ArrayList<ContactRecords> getImportantGroups() {
        return importantGroups;
    }

    /**
     * The same object for the life of this helper, because loadExcludedNumbers refills it in
     * place.
     */
    public ArrayList<String> getExcludedPhones() {
        return excludedPhones;
    }
    //</editor-fold>
}
