package com.cydatix.ui.autocomplete;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Adapter modelled on Android's SimpleAdapter that binds ACItem objects instead of maps.
 *
 */
public class ACAdapter  extends BaseAdapter implements Filterable {

    /**
     * Rows currently shown. A filter run replaces this with a new list, so after the first filter
     * it is no longer the list passed to the constructor.
     */
    private List<? extends ACItem> mData;

    private int mDropDownResource;
    private final int mIdResource;
    private final int mNameResource;
    private final int mLayoutResource;

    private final LayoutInflater mInflater;

    /**
     * Copy of mData taken on the first filter run. Every later filter starts from this copy, so
     * later changes to the original list are not seen by filtering.
     */
    private ArrayList<? extends ACItem> mUnfilteredData;
    private SimpleFilter mFilter;

    private ViewBinder mViewBinder;

    /**
     * The same layout is used for normal and drop-down rows until setDropDownViewResource changes
     * the drop-down one.
     */
    public ACAdapter(Context context, List<? extends ACItem> data, int resource, int id, int textId) {
        mData = data;
        mDropDownResource = resource;
        mLayoutResource = resource;
        mIdResource = id;
        mNameResource = textId;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void bindView(int position, View view) {

        final ACItem dataSet = mData.get(position);
        // A null item leaves the view unbound, so a recycled view keeps the previous row's
        // content.
        if (dataSet == null) return;

        final ViewBinder binder = mViewBinder;
        // Only the id and name views are bound. If both resource ids are equal, that view gets the
        // id both times and the name is never shown.
        final int[] data = new int[]{mIdResource,mNameResource};
        final int count = data.length;

        for (int i = 0; i < count; i++) {
            final int to = data[i];
            final View v = view.findViewById(to);
            if (v != null) {

                // The text can be null when the item holds a null id or name.
                String text = "";
                if ( to == mIdResource ) {
                    text = dataSet.getId();
                } else {
                    text = dataSet.getName();
                }

                // The binder is tried first; if it returns false, the default handling below still
                // runs.
                boolean bound = false;
                if (binder != null) {
                    bound = binder.setViewValue(v, text);
                }

                if (!bound) {
                    // Checkable is tested before TextView because a view can be both. A Checkable
                    // that is not a TextView cannot take a String, so it throws.
                    if (v instanceof Checkable) {
                        if (v instanceof TextView) {
                            setViewText((TextView) v, text);
                        } else {
                            throw new IllegalStateException(v.getClass().getName() + " should be bound to a Boolean");
                        }
                    } else if (v instanceof TextView) {
                        setViewText((TextView) v, text);
                    } else if (v instanceof ImageView) {
                        // The text is used as an image resource number, or as a Uri if it is not a
                        // number.
                        setViewImage((ImageView) v, text );
                    } else {
                        throw new IllegalStateException(v.getClass().getName() +
                                                            " is not a  view that can be bounds by this " +
                                                            "SimpleAdapter");
                    }
                }
            }
        }
    }

    /**
     * A recycled view is reused as it is, so bindView must overwrite every field it shows.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;

        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        bindView(position, view);

        return view;
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return mData.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    public ACItem getItem(int position) {
        return mData.get(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        // The id is the position, so ids change whenever filtering changes the list.
        return position;
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mLayoutResource);
    }

    /**
     * <p>Sets the layout resource to create the drop down views.</p>
     *
     * @param resource the layout resource defining the drop down views
     * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    public void setDropDownViewResource(int resource) {
        this.mDropDownResource = resource;
    }

    /**
     * @see android.widget.Adapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    /**
     * Returns the {@link ViewBinder} used to bind data to views.
     *
     * @return a ViewBinder or null if the binder does not exist
     *
     * @see #setViewBinder(ViewBinder)
     */
    public ViewBinder getViewBinder() {
        return mViewBinder;
    }

    /**
     * Sets the binder used to bind data to views.
     *
     * @param viewBinder the binder used to bind data to views, can be null to
     *        remove the existing binder
     *
     * @see #getViewBinder()
     */
    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    /**
     * Sets the image for an ImageView.
     *
     * @param v the ImageView to bind an image to
     * @param value the image resource id to bind to the ImageView
     *
     */
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }

    /**
     * Called by bindView() to set the image for an ImageView.
     * <p>
     * By default, the value will be treated as an image resource. If the
     * provided value cannot be used as an image resource identifier, it will be
     * treated as a Uri.
     *
     * @param v the ImageView to bind an image to
     * @param value the name of the image resource, or a {@link Uri} instance,
     *            to bind to the ImageView
     */
    public void setViewImage(ImageView v, String value) {
        try {
            // "123" is used as resource id 123; any text that is not an integer goes to
            // setImageURI instead.
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            v.setImageURI(Uri.parse(value));
        }
    }

    /**
     * Called by bindView() to set the text for a TextView but only if there is no existing ViewBinder or if the existing
     * ViewBinder cannot handle binding to a TextView.
     *
     * @param v the TextView to receive the text
     * @param text the text to be set for the TextView
     *
     */
    public void setViewText(TextView v, String text) {
        v.setText(text);
    }

    /**
     * <p>This class can be used by external clients of this adapter to bind
     * values to views.</p>
     *
     * <p>You should use this class to bind values to views that are not
     * directly supported by this adapter or to change the way binding
     * occurs for views supported by this adapter.</p>
     *
     */
    public interface ViewBinder {
        /**
         * Binds the specified data to the specified view.
         *
         * When binding is handled by this ViewBinder, this method must return true.
         * If this method returns false, the adapter will attempt to handle
         * the binding on its own.
         *
         * @param view the view to bind the data to
         * @param data the data to bind to the view
         * @return true if the data was bound to the view, false otherwise
         */
        boolean setViewValue(View view, String data);
    }

    /**
     * <p>Filters the data by a prefix: only the first item whose id, ignoring
     * dots and case, starts with the supplied prefix is kept.</p>
     */
    private class SimpleFilter extends Filter {

        /**
         * Filter runs this off the UI thread. The snapshot is taken here on the first call.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<ACItem>(mData);
            }

            // An empty or null prefix restores the full snapshot.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<? extends ACItem> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                // Case and dots are ignored on both sides. For example, "A.B" becomes "ab" and
                // matches the id "a.b.c".
                String prefixString = prefix.toString().toLowerCase();
                prefixString = prefixString.replace(".","");

                ArrayList<? extends ACItem> unfilteredValues = mUnfilteredData;
                int count = unfilteredValues.size();

                ArrayList<ACItem> newValues = new ArrayList<ACItem>(count);

                for (int i = 0; i < count; i++) {
                    ACItem h = unfilteredValues.get(i);

                    if (h != null) {
                        // Dots are ignored so a prefix can be typed without them
                        String valueText = h.getId().replace(".","");

                        valueText = valueText.toLowerCase();
                        if (valueText.startsWith(prefixString) ) {
                            newValues.add(h);
                            // Stops at the first match, so the result holds at most one item,
                            // taken in snapshot order.
                            break;
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * Runs on the UI thread. Only ACItem entries are copied into a new list, which replaces
         * mData.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            final List<ACItem> items = new ArrayList<ACItem>();

            for ( Object object : (List<?>) results.values ) {
                if ( object instanceof ACItem){
                    items.add((ACItem) object);
                }
            }
            mData = items;

            // No results invalidates the list; any result reports a plain change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public Filter getFilter() {
        // Created on first request and the same instance is returned afterwards.
        if (mFilter == null) {
            mFilter = new SimpleFilter();
        }
        return mFilter;
    }
}
