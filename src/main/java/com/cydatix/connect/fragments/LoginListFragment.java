/*
 * Hosts a vertical RecyclerView of login entries. onAttach casts the host to LoginListActivity, so
 * the fragment works only in that activity. The adapter receives both the activity and the
 * RecyclerView itself. Each onResume asks the activity to rebuild its navigation bar through
 * mActivity, which is set in onAttach and cleared in onDetach.
 */
package com.cydatix.connect.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydatix.connect.LoginListActivity;
import com.cydatix.connect.R;
import com.cydatix.connect.adapters.LoginListAdapter;

public class LoginListFragment extends Fragment {

    private LoginListActivity mActivity;
    private Context mContext;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mActivity = (LoginListActivity) getActivity();
        mContext = context;
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loginitem_list, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.rvLoginItems);

        recyclerView.setAdapter(new LoginListAdapter(mActivity, recyclerView));
        // The LinearLayoutManager uses its default vertical orientation.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        return view;
    }

    // On Detach, make sure we reset our objects
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mContext = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, including a return from another screen, not only on first
        // display.
        this.mActivity.initNavigationBar();
    }

}
