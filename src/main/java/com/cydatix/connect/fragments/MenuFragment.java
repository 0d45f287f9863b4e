package com.cydatix.connect.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cydatix.App;
import com.cydatix.DataRepository;
import com.cydatix.brother.PrinterSettingsActivity;
import com.cydatix.connect.LoginListActivity;
import com.cydatix.connect.MainActivity;
import com.cydatix.connect.R;
import com.cydatix.db.DeviceManager;
import com.cydatix.db.dao.PersonDao;
import com.cydatix.db.entity.Account;
import com.cydatix.helpers.Helper_Firebase;
import com.cydatix.helpers.Helper_JSON;
import com.cydatix.helpers.Helper_Translation;
import com.cydatix.helpers.Helper_Util;
import com.cydatix.objects.FeedbackUtils;
import com.cydatix.ui.ListViewItemInterface;
import com.cydatix.ui.navigation.NavigationAdapter;
import com.cydatix.ui.navigation.NavigationItem;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu for MainActivity (onAttach casts the host to it). It has fixed support, printer, accounts
 * and log-out buttons, and a list built from the stored navigation JSON.
 */
public class MenuFragment extends Fragment {

    private Context mContext;
    private MainActivity mActivity;
    private Helper_Translation mTranslator;

    private String mAccountUrl;
    private int mColor = 0;
    private ListView mMenuItemList;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) getActivity();
        mContext = context;

        mTranslator = new Helper_Translation(context);
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();

        // With no arguments, the URL is empty and the colour is 0, which triggers the check below.
        mAccountUrl = bundle != null ? bundle.getString("account_url") : "";
        mColor = bundle != null ? bundle.getInt("color") : 0;

        // A null or blank URL, or a colour below 1, loads the active account on the IO
        // executor. setupNavigation below uses the values as they are now, and runs again with the
        // loaded ones once the load is back on the main thread.
        if (mAccountUrl == null || StringUtils.isBlank(mAccountUrl) || mColor < 1) {
            // Load the active account's URL and colour in the background
            App app = (App) mActivity.getApplication();
            app.getIOExecutor().execute(() -> loadActiveAccount(app));
        }

        View view = inflater.inflate(R.layout.fragment_menu, (ViewGroup) getView());
        setupButtons(view);
        setupNavigation(view);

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
     * Runs on the IO executor. With no active account, both fields keep their argument values.
     * The loaded values are set on the main thread, and the list is rebuilt while the view exists.
     */
    private void loadActiveAccount(App app) {
        Account account = app.getRepository().getAccountDao().getActive();
        if (account != null) {
            String accountUrl = account.getUrl();
            int color = account.getPrimaryColor(app);
            app.getMainExecutor().execute(() -> {
                mAccountUrl = accountUrl;
                mColor = color;
                if (getView() != null) {
                    setupNavigation(getView());
                }
            });
        }
    }

    private void createAlertDialogForLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(mTranslator.getTranslation(R.string.log_out))
                .setMessage(mTranslator.getTranslation(R.string.log_out_desc));
        // Only OK deletes anything. The delete runs on the IO executor, and the redirect is then
        // posted to the main executor.
        builder.setPositiveButton(mTranslator.getTranslation(R.string.ok), (dialogInterface, i) -> {
            App app = (App) mActivity.getApplication();
            app.getIOExecutor().execute(() -> deleteActivePersonAndLogout(app));
        });
        builder.setNegativeButton(mTranslator.getTranslation(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * The stored current URL is cleared before the login list opens, and MainActivity is then
     * finished. Any failure is logged, not thrown.
     */
    private void redirectToLoginAfterLogout() {
        try {
            DeviceManager.clearCurrentUrl(mContext);
            startActivity(new Intent(mContext, LoginListActivity.class));

            mActivity.finish();
        } catch (Exception e) {
            Helper_Firebase.log_e(e);
        }
    }

    /**
     * The redirect is posted even when the delete throws, so a failed delete still ends at the
     * login list.
     */
    private void deleteActivePersonAndLogout(App app) {
        try {
            // First, get a reference to the repository so we can interrogate our DAO's
            DataRepository repository = app.getRepository();

            // Using the DAO stored within the repository, delete the currently active person
            repository.deletePerson(repository.getPersonDao().getActive());
        } catch (Exception e) {
            Helper_Firebase.log_e(e);
        }

        app.getMainExecutor().execute(this::redirectToLoginAfterLogout);
    }

    private void onLogoutClicked(View button) {
        createAlertDialogForLogout();
    }

    private void setupButtons(View view) {
        Typeface.createFromAsset(mActivity.getAssets(), "fortawesome-icons.ttf");

        LinearLayout supportButton = view.findViewById(R.id.support_btn);
        supportButton.setOnClickListener(this::onSupportClicked);

        TextView supportButtonText = view.findViewById(R.id.support_btn_text);
        supportButtonText.setText(mTranslator.getTranslation(R.string.support));

        LinearLayout printerSettingsButton = view.findViewById(R.id.printer_btn);
        printerSettingsButton.setOnClickListener(this::onPrinterSettingsClicked);

        TextView printerSettingsButtonText = view.findViewById(R.id.printer_btn_text);
        printerSettingsButtonText.setText(mTranslator.getTranslation(R.string.printer_settings));

        LinearLayout switchAccountButton = view.findViewById(R.id.switch_account_btn);
        switchAccountButton.setOnClickListener(this::onSwitchAccountClicked);

        TextView switchAccountButtonText = view.findViewById(R.id.switch_account_btn_text);
        switchAccountButtonText.setText(mTranslator.getTranslation(R.string.accounts));

        LinearLayout logoutButton = view.findViewById(R.id.logout_btn);
        logoutButton.setOnClickListener(this::onLogoutClicked);

        TextView logoutButtonText = view.findViewById(R.id.logout_btn_text);
        logoutButtonText.setText(mTranslator.getTranslation(R.string.log_out));
    }

    private void onSupportClicked(View button) {
        FeedbackUtils.askForFeedback(mActivity, mActivity.mActivePerson, mActivity.mActiveAccount);
    }

    private void onPrinterSettingsClicked(View button) {
        try {
            startActivity(new Intent(mContext, PrinterSettingsActivity.class));

        } catch (Exception e) {
            Helper_Firebase.log_e(e);
        }

    }

    private void onSwitchAccountClicked(View button) {
        App app = (App) mActivity.getApplication();
        app.getIOExecutor().execute(() -> switchAccount(app));
    }

    /**
     * Same steps as the logout redirect: clear the current URL, open the login list, finish
     * MainActivity.
     */
    private void redirectToLoginAfterSwitch() {
        try {
            DeviceManager.clearCurrentUrl(mContext);
            startActivity(new Intent(mContext, LoginListActivity.class));

            mActivity.finish();
        } catch (Exception e) {
            Helper_Firebase.log_e(e);
        }
    }

    /**
     * Runs on the IO executor. It clears the active flag on every person and then posts the
     * redirect. Unlike logout, no person is deleted.
     */
    private void switchAccount(App app) {
        // First, get a reference to the repository so we can interrogate our DAO's
        DataRepository repository = app.getRepository();
        PersonDao personDao = repository.getPersonDao();

        // Using the DAO stored within the repository, unset all active people
        Helper_Util.log("MenuFragment::setupButtons -> PersonDao::unsetAllActive - Unsetting all active people");
        personDao.count();
        personDao.unsetAllActive();
        app.getMainExecutor().execute(this::redirectToLoginAfterSwitch);
    }

    private void setupNavigation(View view) {
        ArrayList<NavigationItem> listItems = new ArrayList<>();

        // Parse the stored navigation JSON to populate the List View
        JSONObject data = getNavigationJson();
        if (data != null) {
            Iterable<String> keys = Helper_JSON.iteratorToIterable(data.keys());

            // Each key of the navigation object is one item. Values that are not JSON objects are
            // skipped, and the key is replaced by the item's own "name".
            for (String name : keys) {
                JSONObject itemJson = data.optJSONObject(name);
                if (itemJson != null) {
                    String icon;
                    StringBuilder iconBuilder = new StringBuilder();

                    if (itemJson.has("icon")) {
                        // "icon" holds hex code points separated by ';', and each one becomes a
                        // single char. For example, "f015;f0e0" gives two characters. The (char)
                        // cast keeps only the low 16 bits, so "1f600" becomes 0xF600. A non-hex
                        // part throws NumberFormatException.
                        String[] icons = itemJson.optString("icon").split(";");

                        for (String code : icons) {
                            iconBuilder.append((char) Integer.parseInt(code, 16));
                        }
                    }

                    icon = iconBuilder.toString();

                    name = itemJson.optString("name");
                    name = mTranslator.getTranslation(name);

                    String url = itemJson.optString("url");
                    // A URL without "http" is treated as relative and prefixed with mAccountUrl,
                    // so "/rota" becomes mAccountUrl + "/rota". A missing url is "" from
                    // optString, which yields mAccountUrl alone.
                    if (!url.contains("http")) {
                        url = String.format("%s%s", mAccountUrl, url);
                    }

                    // Order stays -1 when "order" is absent or blank. Otherwise it is
                    // parsed as decimal, and a non-numeric value throws.
                    int order = -1;

                    if (itemJson.has("order")) {
                        String orderText = itemJson.optString("order");

                        if (!StringUtils.isBlank(orderText)) {
                            order = Integer.parseInt(orderText, 10);
                        }
                    }

                    boolean active = itemJson.optBoolean("active", false);

                    listItems.add(new NavigationItem(icon, name, url, order, active));
                }
            }
        }

        // Items are shown in comparator order, not in JSON key order.
        Collections.sort(listItems, NavigationItem.navigationItemOrderComparator);

        ArrayList<ListViewItemInterface> lvItems = new ArrayList<>(listItems);

        mMenuItemList = view.findViewById(R.id.menu_item_list);
        // Uses mColor as it is now; the background load calls this again with the loaded colour.
        NavigationAdapter adapter = new NavigationAdapter(mContext, lvItems, this.mColor);
        mMenuItemList.setAdapter(adapter);
        mMenuItemList.setOnItemClickListener(new MenuListItemClickListener());
    }

    /**
     * Returns the "navigation" object from the stored string. It returns null when the
     * string is blank, when the key is missing or not an object, or when parsing fails (logged).
     */
    private JSONObject getNavigationJson() {
        String jsonString = DeviceManager.get(mActivity).getNavigation();
        if (StringUtils.isBlank(jsonString)) {
            return null;
        }

        JSONObject navigation = null;
        try {
            JSONObject json = new JSONObject(jsonString);

            if (json.has("navigation")) {
                navigation = json.optJSONObject("navigation");
            }
        } catch (JSONException e) {
            Helper_Firebase.log_e(e);
            Helper_Util.log_e("Unable to get navigation JSON.", e);
        }

        return navigation;
    }

    private class MenuListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            ListViewItemInterface listItem = ((NavigationAdapter) mMenuItemList.getAdapter()).getItem(position);

            if (listItem == null) {
                return;
            }

            // URLs containing ".cydatix." load in MainActivity's web view. Any other URL opens
            // externally and skips the steps below. A blank URL loads nothing but still
            // runs them.
            boolean fetchNewPage = true;
            String url = ((NavigationItem) listItem).getUrl();

            if (!StringUtils.isBlank(url)) {
                if (url.contains(".cydatix.")) {
                    mActivity.webViewLoadUrl(url);

                } else {
                    fetchNewPage = false;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // If no installed app handles the URL, startActivity throws
                    // ActivityNotFoundException.
                    startActivity(intent);
                }
            }

            if (fetchNewPage) {
                final ActionBar actionBar = mActivity.getSupportActionBar();

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                }

                mActivity.getSupportFragmentManager().popBackStack("menu_screen", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                mActivity.supportInvalidateOptionsMenu();
            }
        }
    }
}
