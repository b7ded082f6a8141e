/*
 * Serves a list of TextViews that the caller builds to an AdapterView. getView ignores convertView
 * and returns the stored view itself, so each row keeps its own instance and no view is recycled.
 */
package com.renravel.sdk.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of ready-made TextViews, one per row.
 */
public class TextViewsAdapter extends BaseAdapter {
    private List<TextView> textViews = new ArrayList<TextView>();

    /**
     * Stores the given list itself, not a copy, and does not notify observers. A null list makes
     * getCount throw.
     */
    public void setTextViews(List<TextView> textViews) {
        this.textViews = textViews;
    }

    @Override
    public int getCount() {
        return textViews.size();
    }

    @Override
    public Object getItem(int position) {
        return textViews.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return textViews.get(position);
    }
}
