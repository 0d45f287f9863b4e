/*
 * Fixed navigation menu entry holding icon text, a title, a URL, a sort order and an active flag;
 * it can fill a menu row layout with its icon and title.
 */
package com.cydatix.ui.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydatix.connect.R;
import com.cydatix.ui.ListViewItemInterface;

import java.util.Comparator;

public class NavigationItem implements ListViewItemInterface{

    private final int mOrder;
    private final String mIcon;
    private final String mTitle;
    private final String mUrl;
    private final boolean mActive;

    /**
     * Sorts ascending by order: orders 2 and 5 give -3, so the item with order 2 comes first.
     */
    public static final Comparator<NavigationItem> navigationItemOrderComparator = (lhs, rhs) -> lhs.getOrder() - rhs.getOrder();

    public NavigationItem(String icon, String title, String url, int order, boolean isActive) {
        mOrder = order;
        mIcon = icon;
        mTitle = title;
        mUrl = url;
        mActive = isActive;
    }

    public String getIcon(){
        return mIcon;
    }

    public int getOrder() {
        return mOrder;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // A new row is inflated only when none is passed in; otherwise the texts of the given view
        // are overwritten.
        if ( convertView == null )
            convertView = inflater.inflate( R.layout.menu_list_item, parent, false );

        final TextView icon1 = convertView.findViewById( R.id.icon1 );
        final TextView text1 = convertView.findViewById( R.id.text1 );

        icon1.setText( mIcon );
        text1.setText( mTitle );

        return convertView;
    }

    @Override
    public int getViewType() {
        // Every navigation item uses the single view type 0.
        return 0;
    }

    public boolean isActive(){
        return mActive;
    }
}
