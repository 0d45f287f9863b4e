/*
 * Shows navigation entries as menu rows, each with icon text and a title, and colours each row by
 * whether its item is active. When no row is recycled, getView inflates one and lets the item fill
 * it; otherwise it rewrites the recycled row's texts directly. Both paths then apply the
 * background and text colours.
 */
package com.cydatix.ui.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydatix.connect.R;
import com.cydatix.helpers.Helper_Util;
import com.cydatix.ui.ListViewItemInterface;

import java.util.ArrayList;

public class NavigationAdapter extends ArrayAdapter<ListViewItemInterface> {

    private final int mListItemSelectedColour;
    private final int mListItemIconColour;
    private final int mListItemTextColour;
    private final Resources mContextResources;

    private final LayoutInflater mInflater;

    public NavigationAdapter(Context context, ArrayList<ListViewItemInterface> objects, int listItemSelectedColour) {
        // Resource id 0 is passed because getView inflates the row layout itself instead of using
        // ArrayAdapter's default view.
        super(context, 0, objects);

        mContextResources = context.getResources();
        mInflater = LayoutInflater.from(context);
        mListItemSelectedColour = listItemSelectedColour;
        mListItemTextColour = Helper_Util.getColor( mContextResources, R.color.listColor, null );
        mListItemIconColour = Helper_Util.getColor( mContextResources, R.color.listIconColor, null );
    }

    private static class ViewHolder {
        public View view;
    }

    @Override
    public int getItemViewType(int position) {
        // Each item reports its own view type; a null item falls back to 0.
        return null != getItem(position) ? getItem(position).getViewType() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Items are cast to NavigationItem, so each entry in the list must be one or null.
        NavigationItem item = (NavigationItem) getItem(position);

        if (convertView == null) {
            // Initialize the view holder
            final ViewHolder viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.menu_list_item, parent, false);
            // Since convertView is already inflated, item.getView reuses it and only sets its icon
            // and title text.
            viewHolder.view = item != null ? item.getView(mInflater, convertView, parent) : null;
            convertView.setTag(viewHolder);
        } else {
            // The recycled view is rebound to this item
            final TextView icon1 = convertView.findViewById(R.id.icon1);
            final TextView text1 = convertView.findViewById(R.id.text1);

            // A null item leaves the recycled row blank.
            icon1.setText(item != null ? item.getIcon() : "");
            text1.setText(item != null ? item.getTitle() : "");
        }

        final TextView icon1 = convertView.findViewById(R.id.icon1);
        final TextView text1 = convertView.findViewById(R.id.text1);

        final int textColour;

        // Active rows get a white background and the selected colour on both texts; other rows use
        // the grey background and the list colours.
        if (item != null && item.isActive()) {
            convertView.setBackgroundColor( Helper_Util.getColor( mContextResources, android.R.color.white, null ));
            icon1.setTextColor(mListItemSelectedColour);
            textColour = mListItemSelectedColour;
        } else {
            convertView.setBackgroundColor( Helper_Util.getColor( mContextResources, R.color.bgGrey, null ));
            icon1.setTextColor(mListItemIconColour);
            textColour = mListItemTextColour;
        }
        text1.setTextColor(textColour);

        return convertView;
    }

}
