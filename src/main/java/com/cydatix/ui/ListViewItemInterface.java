package com.cydatix.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Common interface to all ListView item layouts.
 */
public interface ListViewItemInterface {

    int getViewType();

    /**
     * convertView may be a recycled row to reuse, as in an Adapter's getView.
     */
    View getView(LayoutInflater inflater, View convertView, ViewGroup parent);

}
