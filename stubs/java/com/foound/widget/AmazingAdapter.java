/*
 * Stand-in for the "AmazingListView" widget library's adapter (a list in sections with a pinned
 * section header): a small working replacement written from its callers. Each row comes from
 * getAmazingView and then gets its section header shown only when it is the first row of its
 * section. No paging: onNextPageRequested is never called.
 */
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        int section = getSectionForPosition(position);
        bindSectionHeader(view, position, section != -1 && getPositionForSection(section) == position);
        return view;
    }

    /**
     * Fills the pinned header for the section of position; alpha is 0..255.
     */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    protected abstract void onNextPageRequested(int page);

    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);
}
