/*
 * Shows a full-screen message built from three resource ids: an icon glyph, a translated text and
 * a translated button title. The three-argument constructor stores the ids in the arguments
 * bundle, and onAttach reads them back, so a fragment rebuilt through the empty constructor keeps
 * them. onCreateView hides the host's action bar. The button then runs the listener passed to
 * setOnClickListener, or a default one that pops the back stack and shows the bar again. The
 * listener is held only in a field, so a recreated fragment gets the default.
 */
package com.cydatix.connect.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.cydatix.connect.R;
import com.cydatix.helpers.Helper_Translation;
import com.cydatix.ui.BaseActivity;
import com.cydatix.ui.style.TypefaceSpan;
import com.cydatix.ui.widgets.TextViewEnhanced;

public class FullScreenMsgFragment extends Fragment {

    private Context mContext;

    private BaseActivity mActivity;

    private View.OnClickListener mOnClickListener = null;

    private int mIconId;
    private int mTextId;
    private int mButtonTitleId;

    private Helper_Translation mTranslator;

    /**
     * Used by the framework when it recreates the fragment; the ids come back from the arguments.
     */
    public FullScreenMsgFragment() {
    }

    public FullScreenMsgFragment(int icon, int text, int buttonTitle) {
        Bundle arguments = new Bundle();
        arguments.putInt("icon", icon);
        arguments.putInt("text", text);
        arguments.putInt("button_title", buttonTitle);
        setArguments(arguments);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The cast requires a BaseActivity host; any other host makes it throw ClassCastException.
        mActivity = (BaseActivity) getActivity();
        mContext = context;

        mTranslator = new Helper_Translation(mContext);

        // requireArguments throws IllegalStateException when no bundle was set, and getInt returns
        // 0 for a missing key.
        Bundle arguments = requireArguments();
        mIconId = arguments.getInt("icon");
        mTextId = arguments.getInt("text");
        mButtonTitleId = arguments.getInt("button_title");
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_full_screen_message, container, false);
        final ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The span covers the whole icon string, from 0 to its length, so every character is drawn
        // in the icon font loaded from that asset.
        TypefaceSpan iconTypeface = new TypefaceSpan(mContext, "fortawesome-icons.ttf", 155);
        TextView icon = view.findViewById(R.id.full_screen_msg_icon);
        // Unlike the text and the button title, the icon string is read with getString and does
        // not go through the translator.
        SpannableString iconStrSpannable = new SpannableString(getString(mIconId));
        iconStrSpannable.setSpan(iconTypeface, 0, iconStrSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        icon.setText(iconStrSpannable);

        ((TextViewEnhanced) view.findViewById(R.id.full_screen_msg_text)).setText(mTranslator.getTranslation(mTextId));

        TextView button = view.findViewById(R.id.full_screen_msg_button);
        button.setText(mTranslator.getTranslation(mButtonTitleId));

        // The default is stored in the field, so later calls to onCreateView reuse it. It also
        // keeps the action bar captured during the first view creation.
        if (mOnClickListener == null) {

            setOnClickListener((View v) -> {
                mActivity.getSupportFragmentManager().popBackStack();

                if (actionBar != null) {
                    actionBar.show();
                }
            });
        }
        button.setOnClickListener(mOnClickListener);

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
     * A listener set here takes effect at the next onCreateView. A button that already exists
     * keeps the listener it was given.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

}
