/*
 * Shows a full-screen error message with one button that opens the login list and finishes the
 * host activity. The caller sets errorMessage before the view is built; errorTitle is never
 * displayed. onAttach creates the translator that onCreateView needs, and onDetach clears it along
 * with the activity and context references, so the button works only while the fragment is
 * attached.
 */
package com.cydatix.connect.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cydatix.connect.LoginListActivity;
import com.cydatix.connect.R;
import com.cydatix.helpers.Helper_Translation;
import com.cydatix.ui.widgets.TextViewEnhanced;

import org.apache.commons.lang3.StringUtils;

public class ErrorFragment extends Fragment {

    public String errorTitle = "";
    public String errorMessage = "";

    private Activity mActivity;
    private Context mContext;

    private Helper_Translation mTranslator;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mActivity = getActivity();
        mContext = context;

        mTranslator = new Helper_Translation(mContext);
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_full_screen_message, (ViewGroup) getView());

        // A blank message is replaced by the translated unknown-error text, which is
        // also written back into the field.
        if (StringUtils.isBlank(errorMessage)) {
            errorMessage = mTranslator.getTranslation(R.string.error_unknown_text);
        }
        ((TextViewEnhanced) view.findViewById(R.id.full_screen_msg_text)).setText(errorMessage);

        // On Retry (Try Again) click, redirect to login page
        TextView tryAgainBtn = view.findViewById(R.id.full_screen_msg_button);
        tryAgainBtn.setText(mTranslator.getTranslation(R.string.try_again));
        // The handler starts LoginListActivity and then finishes the host activity, so pressing
        // back from the login list does not return to this error screen.
        tryAgainBtn.setOnClickListener(this::goToLoginList);

        return view;
    }

    // On Detach, make sure we reset our objects
    @Override
    public void onDetach() {
        super.onDetach();

        mActivity = null;
        mContext = null;

        mTranslator = null;
    }

    /**
     * Depends on mContext and mActivity from onAttach, which onDetach sets back to null.
     */
    private void goToLoginList(View view) {
        startActivity(new Intent(mContext, LoginListActivity.class));
        mActivity.finish();
    }

}
