/*
 * Base class for activities that styles the action bar from the active account and offers shared
 * title, translation and snackbar helpers. onCreate keeps the window title, starts an IO-thread
 * lookup of the active person and account, and draws the action bar at once with defaults. When
 * the lookup returns, the active fields are set, the theme is switched and the bar is drawn again.
 * drawActivityUI paints the background in the brand colour and passes mTitle to
 * actionBarSetTitles, which normalises the titles, stores them on the Device record and colours
 * them for a light or dark look. onResume draws again so a returning activity reflects changes.
 */
package com.cydatix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cydatix.App;
import com.cydatix.DataRepository;
import com.cydatix.connect.R;
import com.cydatix.db.Device;
import com.cydatix.db.DeviceManager;
import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;
import com.cydatix.helpers.Helper_Translation;
import com.cydatix.helpers.Helper_Util;
import com.cydatix.ui.style.ActionBarDrawable;
import com.cydatix.ui.style.TypefaceSpan;
import com.google.android.material.snackbar.Snackbar;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    public static final String WELCOME_MESSAGE = "welcome_message";

    /**
     * Set to this in onCreate and onResume and used as the context for the Device lookup and save.
     */
    protected Activity mActivity;

    /**
     * Last title and subtitle shown; used to skip repeat updates and as fallbacks in
     * setActionBarTitles.
     */
    protected String mTitle;
    protected String mSubTitle;

    /**
     * Null until applyActiveTheme's main-thread callback runs, and stays null when there is no
     * active person.
     */
    public Account mActiveAccount;
    public Person mActivePerson;

    /**
     * Created in onCreate, and again on demand in onResume and getTranslatedString if absent.
     */
    protected Helper_Translation mTranslator;

    /**
     * Runs on the IO executor so the database reads stay off the main thread. "DARK" and "MEDIUM"
     * select the dark theme; any other name uses the default theme. Until the result is back on the
     * main thread, mActiveAccount may be null and the defaults below apply; the action bar is then
     * drawn again with the account.
     */
    private void applyActiveTheme(DataRepository repo) {
        Person activePerson = repo.getPersonDao().getActive();
        if (activePerson != null) {
            Account activeAccount = repo.getAccountDao().get(activePerson.getAccountId());
            String themeName = activeAccount.getThemeName();
            getMainExecutor().execute(() -> {
                mActivePerson = activePerson;
                mActiveAccount = activeAccount;
                setTheme(themeName.equals("DARK") || themeName.equals("MEDIUM") ? R.style.CydaTix_Theme_Dark : R.style.CydaTix_Theme);
                drawActivityUI();
            });
        }
    }

    /**
     * Null or blank input falls back to the app name as title and an empty subtitle. Both values
     * are trimmed, saved to the Device record, given the OpenSans typeface and coloured by theme
     * before being set on the action bar.
     */
    protected void actionBarSetTitles(String theTitle, String theSubTitle) {
        ActionBar actionBar = getSupportActionBar();
        String newTitle = getString(R.string.app_name);
        String newSubTitle = "";

        if (theTitle != null && !StringUtils.isBlank(theTitle)) {
            newTitle = theTitle.trim();
            /*
            There's no point wasting effort if we've already set the title and subtitle
             */
            if (actionBar != null && mTitle.equals(newTitle) && StringUtils.trimToEmpty(theSubTitle).equals(mSubTitle)) {
                return;
            }
        }

        if (theSubTitle != null && !StringUtils.isBlank(theSubTitle)) {
            newSubTitle = theSubTitle.trim();
            // The comparison is case-insensitive after trimming, so " Log In " also ends up as an
            // empty subtitle.
            if (newSubTitle.toLowerCase(Locale.ROOT).equals("log in")) {
                newSubTitle = "";
            }
        }

        mTitle = newTitle;
        mSubTitle = newSubTitle;

        // Titles are written to the Device record on every change that passes the early return,
        // even when no action bar exists.
        Device device = DeviceManager.get(mActivity);

        device.setCurrentTitle(mTitle);
        device.setCurrentSubTitle(mSubTitle);
        device.saveChanges(mActivity);

        // One span instance is applied to both title and subtitle.
        final TypefaceSpan openSans = new TypefaceSpan(this, "OpenSans-Regular.ttf");

        SpannableString spannableTitle = new SpannableString(mTitle);
        spannableTitle.setSpan(openSans,0,spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spannableSubTitle = new SpannableString(mSubTitle);
        spannableSubTitle.setSpan(openSans,0,spannableSubTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan foregroundColorSpan;
        // Only "LIGHT" selects the light colours; every other theme name, and the no-account case,
        // uses the dark ones.
        String themeName = mActiveAccount != null ? mActiveAccount.getThemeName() : "DARK";
        if (!themeName.equals("LIGHT")) {
            int color = Helper_Util.getColor(getResources(), R.color.darkActionBarForeground, null);
            int subColor = Helper_Util.getColor(getResources(), R.color.darkActionBarSubtitleForeground, null);
            spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            foregroundColorSpan = new ForegroundColorSpan(subColor);
        } else
        {
            int color = Helper_Util.getColor(getResources(), R.color.lightActionBarForeground, null);
            int subColor = Helper_Util.getColor(getResources(), R.color.lightActionBarSubtitleForeground, null);
            spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            foregroundColorSpan = new ForegroundColorSpan(subColor);
        }
        spannableSubTitle.setSpan(foregroundColorSpan,0,spannableSubTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (actionBar != null) {
            actionBar.setTitle(spannableTitle);
            actionBar.setSubtitle(spannableSubTitle);

            // The Up arrow shows whenever the title differs from the app name, so the default
            // title hides it.
            actionBar.setDisplayHomeAsUpEnabled(!mTitle.equals(getString(R.string.app_name)));
        }
    }

    protected void drawActivityUI() {

        // Goes through getActionBarColor so subclasses can change the colour without overriding
        // this method.
        final int mainColour = getActionBarColor();

        ActionBarDrawable actionBackground = new ActionBarDrawable(mainColour);
        actionBackground.setLevel(4000);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(actionBackground);
        }

        // Each draw resets the subtitle to empty while keeping mTitle, so a redraw, for example
        // after the theme callback, drops any subtitle set earlier.
        actionBarSetTitles(mTitle, "");
    }

    protected int getActionBarColor() {
        return getBrandColor();
    }

    /**
     * getPrimaryColor is given the application context, not the activity.
     */
    public int getBrandColor() {
        Context context = getApplicationContext();
        // If the person is logged in, their brand colour is used.  Otherwise the default
        //   CydaTix brand colour is used.
        return mActiveAccount != null ? mActiveAccount.getPrimaryColor(context) : Helper_Util.getColor(context.getResources(), R.color.blue, null);
    }

    /**
     * The resource is resolved in the current locale first, and that text is what the translator
     * looks up.
     */
    public String getTranslatedString(int stringResource) {
        if (mTranslator == null) {
            mTranslator = new Helper_Translation(this);
        }
        return mTranslator.getTranslation(getResources().getString(stringResource));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mActivity = this;

        mTranslator = new Helper_Translation(this);

        App application = (App) getApplication();
        DataRepository repo = application.getRepository();
        // The lookup runs off the main thread, so the drawActivityUI call below always starts with
        // the default colour and dark title styling.
        application.getIOExecutor().execute(() -> applyActiveTheme(repo));

        // An empty window title leaves mTitle unchanged, and actionBarSetTitles then falls back to
        // the app name.
        CharSequence maybeTitle = getTitle();
        if (maybeTitle != null && maybeTitle.length() > 0) {
            mTitle = maybeTitle.toString();
        }

        drawActivityUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivity = this;
        if (mTranslator == null) {
            mTranslator = new Helper_Translation(this);
        }
        drawActivityUI();
    }

    /**
     * A resource id of 0 keeps the current value; for example, setActionBarTitles(0, id) keeps
     * mTitle and replaces only the subtitle.
     */
    public void setActionBarTitles(int mainTitle, int subTitle) {
        String newMainTitle = mainTitle != 0 ? getTranslatedString(mainTitle) : mTitle;
        String newSubTitle = subTitle != 0 ? getTranslatedString(subTitle) : mSubTitle;
        actionBarSetTitles(newMainTitle, newSubTitle);
    }

    public void snackbar(int message) {
        snackbar(message, 0, null);
    }

    public void snackbar(int message, int actionResource, View.OnClickListener onClickListener) {

        String translatedMessage = getTranslatedString(message);
        // With actionResource 0 the action text is empty, as in the one-argument overload, which
        // also passes a null listener.
        String translatedAction = actionResource != 0 ? getTranslatedString(actionResource) : "";

        // If building or showing the snackbar throws, the same message is shown as a toast, and a
        // failure there is ignored.
        try {
            Resources resources = getResources();
            Snackbar snackbar = Snackbar.make(getRootView(), translatedMessage, Snackbar.LENGTH_LONG);
            snackbar.setBackgroundTint(Helper_Util.getColor(resources, android.R.color.background_dark, null));
            snackbar.setTextColor(Helper_Util.getColor(resources, android.R.color.white, null));
            snackbar.setAction(translatedAction, onClickListener);
            snackbar.show();
        } catch (Exception e) {
            Helper_Util.log_e("Failed to display a snackbar with message: " + translatedMessage, e);
            try {
                Toast toast = Toast.makeText(getApplicationContext(), translatedMessage, Toast.LENGTH_LONG);
                toast.show();
            } catch (Exception ex) {
                // That didn't work either!  Unlucky...
            }
        }
    }

    /**
     * The first child of the content frame is the layout the activity set, and the decor view's
     * root is used when the content frame is not found.
     */
    private View getRootView() {
        View rootView;
        ViewGroup contentViewGroup = findViewById(android.R.id.content);
        if(contentViewGroup != null) {
            rootView = contentViewGroup.getChildAt(0);
        } else {
            rootView = getWindow().getDecorView().getRootView();
        }
        return rootView;
    }

}
