/*
 * Shows discovered printers in a RecyclerView, one row per printer with the model, a strip in the
 * activity's brand colour and up to four optional detail lines. The adapter wraps the list handed
 * to its constructor and edits that list in place. Every mutating method ends in
 * notifyDataSetChanged, so the whole list is rebound. Row taps go from the view holder to the one
 * listener set with setPrinterListListener; while none is set, taps are ignored. PrinterListItem
 * is a read-only holder for the five strings a row shows.
 */
package com.cydatix.brother.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydatix.brother.PrinterListActivity;
import com.cydatix.connect.R;

import java.util.List;

public class PrinterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies the brand colour and the formatted label strings for each bound row.
     */
    private final PrinterListActivity mActivity;
    /**
     * The caller's list itself is kept, not copied, so edits made to it outside this adapter show
     * only after a later notify.
     */
    private final List<PrinterListItem> mDataSet;
    /**
     * Stays null until setPrinterListListener is called; onClick checks for that.
     */
    private PrinterListListener mPrinterListListener;

    public PrinterListAdapter(PrinterListActivity activity, List<PrinterListItem> printers) {
        mActivity = activity;
        mDataSet = printers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params apply.
        View rowView = inflater.inflate(R.layout.printer_row_item, parent, false);

        return new PrinterViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        PrinterListItem printer = mDataSet.get(position);
        // The cast always holds: onCreateViewHolder creates only PrinterViewHolder, whatever the
        // viewType.
        PrinterViewHolder vh = (PrinterViewHolder) viewHolder;
        vh.tvModel.setText(printer.getModel());

        // The colour is read again on every bind, so rows follow the activity's current brand
        // colour.
        vh.vBrandColourLine.setBackgroundColor(mActivity.getBrandColor());

        String mac = printer.getMac();
        // Each optional field (MAC, IP, network name, serial) is hidden when empty. Otherwise it
        // is formatted through its string resource, so the label text lives in resources, and
        // shown again, since a recycled row may have hidden it.
        if (TextUtils.isEmpty(mac)) {
            vh.tvMac.setVisibility(View.GONE);
        } else {
            String txt = mActivity.getString(R.string.mac_address, mac);
            vh.tvMac.setText(txt);
            vh.tvMac.setVisibility(View.VISIBLE);
        }

        String ip = printer.getIp();
        if (TextUtils.isEmpty(ip)) {
            vh.tvIp.setVisibility(View.GONE);
        } else {
            String txt = mActivity.getString(R.string.ip_address, ip);
            vh.tvIp.setText(txt);
            vh.tvIp.setVisibility(View.VISIBLE);
        }

        String networkName = printer.getNetworkName();
        if (TextUtils.isEmpty(networkName)) {
            vh.tvNetworkName.setVisibility(View.GONE);
        } else {
            String txt = mActivity.getString(R.string.network_name, networkName);
            vh.tvNetworkName.setText(txt);
            vh.tvNetworkName.setVisibility(View.VISIBLE);
        }

        String serial = printer.getSerial();
        if (TextUtils.isEmpty(serial)) {
            vh.tvSerial.setVisibility(View.GONE);
        } else {
            String txt = mActivity.getString(R.string.serial_no, serial);
            vh.tvSerial.setText(txt);
            vh.tvSerial.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public void setPrinterListListener(PrinterListListener listener) {
        mPrinterListListener = listener;
    }

    public void add(PrinterListItem printer) {
        mDataSet.add(printer);
        // A full-list notify rebinds every visible row rather than animating one insertion.
        notifyDataSetChanged();
    }

    public void clear() {
        mDataSet.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<PrinterListItem> printers) {
        mDataSet.addAll(printers);
        notifyDataSetChanged();
    }

    public PrinterListItem getItem(int position) {
        return mDataSet.get(position);
    }

    /**
     * Removing and then inserting at the same index keeps every other item's position. For
     * example, [A, B, C] with replace(1, X) becomes [A, C] and then [A, X, C]. The position must
     * be 0..size-1, or remove throws IndexOutOfBoundsException.
     */
    public void replace(int position, PrinterListItem item) {
        mDataSet.remove(position);
        mDataSet.add(position, item);
        notifyDataSetChanged();
    }

    public void replaceAll(List<PrinterListItem> items) {
        // Clearing without a notify leaves addAll to send the single notify for the whole swap.
        mDataSet.clear();
        addAll(items);
    }

    /**
     * Receives the tapped row view and that row's adapter position at the moment of the tap.
     */
    public interface PrinterListListener {
        void onPrinterListItemClick(View view, int position);
    }

    /**
     * All fields are final and there are no setters. Null values are allowed: bind treats null
     * like empty for the four optional lines.
     */
    public static class PrinterListItem {
        protected final String mIp;
        protected final String mMac;
        protected final String mModel;
        protected final String mNetworkName;
        protected final String mSerial;

        /**
         * Arguments arrive in the order model, ip, mac, network name, serial, which differs from
         * the field order, so callers must match this signature.
         */
        public PrinterListItem(String model, String ip, String mac, String network_name, String serial) {
            mIp = ip;
            mMac = mac;
            mModel = model;
            mNetworkName = network_name;
            mSerial = serial;
        }

        public String getIp() {
            return mIp;
        }

        public String getMac() {
            return mMac;
        }

        public String getModel() {
            return mModel;
        }

        public String getNetworkName() {
            return mNetworkName;
        }

        public String getSerial() {
            return mSerial;
        }
    }

    /**
     * An inner (non-static) class, so onClick reads whatever listener the adapter holds at tap
     * time, even one set after the row was created.
     */
    private class PrinterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View vBrandColourLine;
        TextView tvModel;
        TextView tvMac;
        TextView tvIp;
        TextView tvNetworkName;
        TextView tvSerial;

        public PrinterViewHolder(View view) {
            super(view);

            vBrandColourLine = view.findViewById(R.id.brandColourLine);
            tvIp = view.findViewById(R.id.tvIp);
            tvMac = view.findViewById(R.id.tvMac);
            tvModel = view.findViewById(R.id.tvModel);
            tvNetworkName = view.findViewById(R.id.tvNetworkName);
            tvSerial = view.findViewById(R.id.tvSerial);

            // The whole row is the click target.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mPrinterListListener != null) {
                // The position is read at click time rather than at bind time, so it stays correct
                // for rows that moved after binding.
                mPrinterListListener.onPrinterListItemClick(view, getAbsoluteAdapterPosition());
            }
        }
    }
}
