package com.bradador.call_autocallrecorder;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the numbers excluded from recording. Tapping a number removes it from the excluded list.
 */
public class IgnoreCallActivity extends ListActivity {

    /**
     * Set in onCreate and never cleared, so getInstance can return a destroyed activity.
     */
    public static IgnoreCallActivity instance;

    public static IgnoreCallActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadNumbers();
        instance = this;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        CallRecorderApplication.getInstance().getDatabase().removeExcludedNumber((String) l.getItemAtPosition(position));
        loadNumbers();
    }

    private void loadNumbers() {
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                CallRecorderApplication.getInstance().getDatabase().loadExcludedNumbers()));
    }
}
