/*
 * Runs the account login screen: it fetches a client ID list for autocomplete, loads an account's
 * emblem when the account field loses focus, checks the three form fields, and then either
 * reactivates a stored person or authenticates with the API and stores the returned account and
 * person. UI callbacks run on the main thread, Room lookups and inserts run on the app's IO
 * executor, and the authenticate request is queued from the network executor through Volley.
 * Results come back to the screen through the app's main executor. mClients and mExcludedClients
 * are filled by parseClientIds and read by the focus check and the autocomplete adapter.
 * mActivity, mContext and mTranslator exist only between onAttach and onDetach, and onStop cancels
 * this screen's Volley requests by tag.
 */
package com.cydatix.connect.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cydatix.App;
import com.cydatix.DataRepository;
import com.cydatix.connect.MainActivity;
import com.cydatix.connect.R;
import com.cydatix.db.dao.AccountDao;
import com.cydatix.db.dao.PersonDao;
import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;
import com.cydatix.helpers.Helper_API;
import com.cydatix.helpers.Helper_Date;
import com.cydatix.helpers.Helper_Firebase;
import com.cydatix.helpers.Helper_JSON;
import com.cydatix.helpers.Helper_Translation;
import com.cydatix.helpers.Helper_Util;
import com.cydatix.ui.BaseActivity;
import com.cydatix.ui.autocomplete.ACAdapter;
import com.cydatix.ui.autocomplete.ACItem;
import com.cydatix.ui.widgets.TextViewEnhanced;
import com.cydatix.volley.EnhancedJSONRequest;
import com.cydatix.volley.VolleyErrorHelper;
import com.cydatix.volley.VolleyRequestQueue;

import org.apache.commons.lang3.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a BaseActivity, because onAttach casts getActivity() to it and later code
 * calls its snackbar, finish and getSupportActionBar.
 */
public class LoginFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, like mContext and mTranslator.
     */
    private BaseActivity mActivity;
    private Context mContext;

    private Helper_Translation mTranslator;
    /**
     * Client IDs offered in autocomplete. parseClientIds clears and refills this list on each
     * response, and setupAutoComplete hands this same instance to ACAdapter. While it is empty
     * (offline, or the request is still pending), account validation on focus loss is skipped.
     */
    private final ArrayList<ACItem> mClients = new ArrayList<>();
    /**
     * Client IDs that count as known accounts when the account field loses focus but are never
     * offered as autocomplete suggestions.
     */
    private final ArrayList<ACItem> mExcludedClients = new ArrayList<>();
    /**
     * Latest emblem fetch. It is replaced each time the account field loses focus with a known
     * client, after the previous one's image requests are cancelled.
     */
    private AccountEmblemThread mAccountEmblemThread;
    /**
     * Inflated layout root kept from onCreateView, so clearLoginForm, showSoftKeyboard and
     * setupAutoComplete can find the fields without getView().
     */
    private View mView;

    /**
     * Called on the network executor by findPersonOrLogin, so login_process and its Volley enqueue
     * run off the main thread.
     */
    private void startLogin(
            final String accountIdentifier,
            final String username,
            final String password,
            boolean is_staging
    ) {
        login_process(accountIdentifier, username, password, is_staging);
    }
    /**
     * Posted 100 ms after onResume. It returns quietly if the fragment has been detached in the
     * meantime.
     */
    private void showSoftKeyboard() {
        EditText accountEditText = mView.findViewById(R.id.loginAccount);
        if (mContext == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(accountEditText, 0);
        }
    }
    /**
     * Runs when the account field loses focus. The text is lowercased and cut at the first dot, so
     * "Demo.Church.org" becomes "demo". A known client starts an emblem fetch. An unknown client,
     * once the list has loaded, gets an "invalid account" dialog, and every other case resets the
     * emblem to the launcher icon.
     */
    private void onAccountFocusChanged(NetworkImageView networkImageView,
                                       View view,
                                       boolean hasFocus) {
        // Gaining focus does nothing; only leaving the field triggers the check.
        if(hasFocus){
            return;
        }
        String client = ((TextView) view).getText().toString().toLowerCase(mTranslator.getLocale()).trim();

        // Check if maybe a URL is entered, and keep only the part before the first "."
        if(client.contains(".")) {
            // The dot is regex-escaped because split takes a pattern. Input such as ".com" gives
            // an empty first part, which the emptiness check below then skips.
            String[] parts = client.split("\\.");
            //dot.com  or  dot.uk.net  etc
            client = (parts.length > 0) ? parts[0] : "";
        }

        if (!StringUtils.isEmpty(client)) {
            // Check whether the entered client ID matches one of the clients from either list
            final String enteredClient = client;
            // An empty included list makes this false even when the excluded list has a match, so
            // before the list loads any input just falls through to the icon reset.
            boolean clientExists = !mClients.isEmpty() && (
                    mClients.stream().anyMatch(item ->
                            (item.hasId() && item.getId() != null && item.getId().equals(enteredClient))
                    ) || mExcludedClients.stream().anyMatch(item ->
                            (item.hasId() && item.getId() != null && item.getId().equals(enteredClient))
                    )
            );

            if (clientExists) {
                // Fetch emblem URL in the background
                if (mAccountEmblemThread != null) {
                    // An AccountEmblemThread is already running, so first stop it
                    mAccountEmblemThread.isRunning = false;
                    // Cancelling by TAG_DOWNLOAD_IMAGE stops the earlier branding request, so its
                    // late response cannot overwrite the emblem for the newly entered account.
                    RequestQueue queue = VolleyRequestQueue.getInstance(mContext).getRequestQueue();
                    queue.cancelAll(Helper_API.TAG_DOWNLOAD_IMAGE);
                }

                // A fresh thread is used for each lookup. Its run() only queues a Volley request,
                // and the image is set later in that request's callbacks.
                mAccountEmblemThread = new AccountEmblemThread(
                        mContext,
                        client,
                        networkImageView
                );
                mAccountEmblemThread.start();
                // Returning here skips the icon reset below, so the current image stays until the
                // branding response arrives.
                return;
            } else if (!mClients.isEmpty()) {
                // Only a loaded client list can rule an account out; offline, or while the list
                // is still loading, no dialog is shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                String title = mTranslator.getTranslation(R.string.account_invalid);
                // The "::account::" token in the translated message is replaced with the
                // normalized ID, e.g. "demo".
                String message = mTranslator.getTranslation(R.string.account_not_found)
                        .replace("::account::", client);
                String positiveButtonTitle = mTranslator.getTranslation(R.string.ok);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(positiveButtonTitle, null);
                builder.show();
            }
        }

        // Reached for empty input, for a client not in a loaded list, and for any input while the
        // list is empty.
        networkImageView.setImageResource(R.mipmap.ic_launcher);
    }
    /**
     * Keyboard GO action on the password field: it hides the keyboard and runs the same validation
     * as the Go button. Returning true consumes the action; any other action returns false so the
     * default handling still applies.
     */
    private boolean onPasswordEditorAction(
            AutoCompleteTextView accountEditText,
            EditText usernameEditText,
            EditText passwordEditText,
            TextView textView,
            int i,
            KeyEvent keyEvent
    ) {
        if (i == EditorInfo.IME_ACTION_GO) {
            if (mContext != null) {
                InputMethodManager imm =
                        (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
            }
            login_checkDetails(accountEditText, usernameEditText, passwordEditText);
            return true;
        }
        return false;
    }
    /**
     * Click handler for the Go button. Hiding the keyboard first keeps it from covering the
     * progress overlay or the failure dialog that follows.
     */
    private void onGoClicked(
            AutoCompleteTextView accountEditText,
            EditText usernameEditText,
            EditText passwordEditText,
            View view
    ) {
        if (mContext != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        login_checkDetails(accountEditText, usernameEditText, passwordEditText);
    }
    /**
     * Note the parameter order here, password before username, which the listener in setupButtons
     * matches. The account is normalized as in login_checkDetails, so "demo.staging" yields
     * account "demo" plus the staging host. The reset page opens only when both account and
     * username are present.
     */
    private void onForgottenPasswordClicked(
            AutoCompleteTextView accountEditText,
            EditText passwordEditText,
            EditText usernameEditText,
            View view
    ) {
        String accountIdentifier = accountEditText
                .getText()
                .toString()
                .toLowerCase(mTranslator.getLocale())
                .trim();

        // ".staging" is detected and removed before the dot split; otherwise "demo.staging" would
        // simply be cut to "demo" and the staging host would never be chosen.
        final boolean is_staging = accountIdentifier.contains(".staging");
        if (is_staging) {
            accountIdentifier = accountIdentifier .replace(".staging", "");
        }

        // Check if maybe URL is entered instead of identifier
        if (accountIdentifier.contains(".")) {
            String[] parts = accountIdentifier.split("\\.");
            //dot.com  or  dot.uk.net  etc
            accountIdentifier = (parts.length > 0) ? parts[0] : "";
        }

        // Get base URL
        String url_base = "https://login"
                + (is_staging ? ".staging" : "")
                + ".service."
                + (is_staging ? "net" : "com")
                + ".example/";

        String username = usernameEditText.getText().toString().trim();
        // The reset page needs the account and username only; the password is what was forgotten.
        if (
                StringUtils.isNotBlank(accountIdentifier) &&
                        StringUtils.isNotBlank(username)
        ) {
            // Uri.encode escapes the account and username, so spaces or "&" in a username cannot
            // break the query string.
            Intent resetPass = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url_base + "forgotten-password" + "?account=" + Uri.encode(accountIdentifier) + "&u=" + Uri.encode(username))
            );

            // Opens the reset page with whatever app handles ACTION_VIEW for the URL, normally a
            // browser.
            startActivity(resetPass);
        } else {
            // Got into here, so form wasn't filled correctly.
            // Check and apply shake to fields that are required to be filled.

            if (!StringUtils.isNotBlank(passwordEditText.getText().toString())) {
                setTextViewDoingAnimation(passwordEditText);
                passwordEditText.requestFocus();
            }

            if (!StringUtils.isNotBlank(usernameEditText.getText().toString())) {
                setTextViewDoingAnimation(usernameEditText);
                usernameEditText.requestFocus();
            }

            if (!StringUtils.isNotBlank(accountEditText.getText().toString())) {
                setTextViewDoingAnimation(accountEditText);
                accountEditText.requestFocus();
            }
        }
    }
    /**
     * Runs on the IO executor. It switches to the main thread only when an active person is
     * stored; otherwise the login form simply stays on screen.
     */
    private void checkActivePerson(PersonDao personDao, App app) {
        final Person activePerson = personDao.getActive();
        if (activePerson != null) {
            app.getMainExecutor().execute(() -> onActivePersonFound());
        }
    }

    /**
     * Volley success listener for the client list. Each response object maps client ID to display
     * name, e.g. {"clients":{"demo":"Demo Church"}}. Entries with a blank ID or blank name are
     * dropped.
     */
    private void parseClientIds(JSONObject response) {
        // A new view asks for the list again, so the previous entries are replaced.
        mClients.clear();
        mExcludedClients.clear();

        // Get included clients
        if (response.has("clients")) {
            JSONObject clients = response.optJSONObject("clients");
            if (clients != null) {
                // Helper_JSON.iteratorToIterable adapts the keys() iterator so it can be used in a
                // for-each loop.
                for (String client_id : Helper_JSON.iteratorToIterable(clients.keys())) {
                    String name = clients.optString(client_id);
                    if (StringUtils.isBlank(client_id) || StringUtils.isBlank(name)) {
                        continue;
                    }

                    ACItem new_item = new ACItem(client_id, name);
                    mClients.add(new_item);
                }
            }
        }

        // Get excluded clients
        if (response.has("excluded_clients")) {
            JSONObject excluded_clients = response.optJSONObject("excluded_clients");
            if (excluded_clients != null) {
                for (String client_id : Helper_JSON.iteratorToIterable(excluded_clients.keys())) {
                    String name = excluded_clients.optString(client_id);
                    if (StringUtils.isBlank(client_id) || StringUtils.isBlank(name)) {
                        continue;
                    }

                    ACItem new_item = new ACItem(client_id, name);
                    mExcludedClients.add(new_item);
                }
            }
        }

        // Start setting up auto complete
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(this::setupAutoComplete, 1000);
    }
    /**
     * Used after a failed login: it shakes all three fields and focuses the account field. It does
     * nothing once the view is gone.
     */
    private void animateAllTextView() {
        View view = getView();
        if (view == null) {
            return;
        }

        // Focus is taken before the shakes start so the keyboard targets the account field while
        // the animation plays.
        EditText account_edittext = view.findViewById(R.id.loginAccount);
        EditText username_edittext = view.findViewById(R.id.loginUsername);
        EditText password_edittext = view.findViewById(R.id.loginPassword);

        account_edittext.requestFocus();

        setTextViewDoingAnimation(password_edittext);
        setTextViewDoingAnimation(username_edittext);
        setTextViewDoingAnimation(account_edittext);
    }
    /**
     * Called just before navigating away after a new login, so the entered password does not
     * remain in the field.
     */
    private void clearLoginForm() {
        EditText account_edittext = mView.findViewById(R.id.loginAccount);
        EditText username_edittext = mView.findViewById(R.id.loginUsername);
        EditText password_edittext = mView.findViewById(R.id.loginPassword);

        account_edittext.setText("");
        username_edittext.setText("");
        password_edittext.setText("");

        account_edittext.requestFocus();
    }
    /**
     * Runs on the IO executor. Staging persons are stored under the identifier plus ".staging",
     * e.g. ("anna", "demo.staging"). A stored person is activated and the screen moves on with no
     * network call; otherwise the authenticate request is started on the network executor.
     */
    private void findPersonOrLogin(boolean is_staging, PersonDao personDao, String username, String new_identifier, App app, String password) {
        Person person = is_staging
                ? personDao.getStaging(username, new_identifier + ".staging")
                : personDao.get(username, new_identifier);
        if (person != null) {
            // User already here, just set active and iterate to the welcome activity
            Helper_Util.log("PersonDao::setActive - Setting person active");
            // The person is marked active before login_stateSuccessful runs, so MainActivity finds
            // this person as the active one.
            personDao.setActive(person.getId());
            app.getMainExecutor().execute(() -> login_stateSuccessful(false));
        } else {
            // Otherwise, login into API
            app.getNetworkExecutor().execute(() -> startLogin(new_identifier, username, password, is_staging));
        }
    }
    /**
     * Volley success listener for authenticate. Account and person inserts touch the database, so
     * they are moved to the IO executor.
     */
    private void onLoginResponse(App app, AccountDao accountDao, String new_identifier, boolean is_staging, Helper_Firebase firebase, PersonDao personDao, JSONObject response) {
        app.getIOExecutor().execute(() -> saveAccountAndPerson(accountDao, new_identifier, is_staging, response, firebase, app, personDao));
    }
    private ActionBar getActionBar() {
        return mActivity.getSupportActionBar();
    }

    /**
     * Every Volley error, whether from wrong credentials, timeouts or server errors, leads to the
     * same incorrect-login dialog; only the log keeps the details.
     */
    private void onLoginError(App app, VolleyError error) {
        // Throw error
        Helper_Firebase.log_e(error);
        app.getMainExecutor().execute(() -> showIncorrectLoginError(error));
    }
    /**
     * Called from onCreateView before the layout is inflated. The request is asynchronous, so
     * parseClientIds runs later, when mView is set. Nothing is requested while offline, which
     * leaves mClients empty.
     */
    private void initClientIds() {
        // Don't bother parsing account list if device is offline
        if (!Helper_Util.deviceIsOnline(mContext)) {
            return;
        }

        // Make API call for the client ids
        String username = "office";
        String password = "API_SALT_PLACEHOLDER";

        String token = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update( (username + "+" + password).getBytes() );
            // The header token is the lowercase hex digest of username, "+" and password.
            byte byteData[] = md.digest();

            // Convert the bytes to hex format
            StringBuilder sb = new StringBuilder();
            for (byte byteDatum : byteData) {
                // Adding 0x100 keeps each byte at three hex digits, and substring(1) keeps the
                // last two with a leading zero. For example, byte 0x0a becomes 0x10a, then "10a",
                // then "0a".
                sb.append(Integer.toString((byteDatum & 0xff) + 0x100, 16).substring(1));
            }

            token = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Helper_Firebase.log_e(e);
            Helper_Util.log("Error in md5 implementation. " + e.getMessage());
        }

        int method = Request.Method.GET;

        String url = "https://api.service.com.example/v1/private/";
        String url_suffix = "client_ids_names";
        url += url_suffix;

        // The context is captured for the error listener because mContext is nulled in onDetach,
        // which may happen before the response arrives.
        final Context context = mContext;
        Map<String, String> headers = Helper_API.get_headers(username, token);
        Response.Listener<JSONObject> listener = this::parseClientIds;
        Response.ErrorListener errorListener = error -> {
            Helper_Firebase.log_e(error);
            Helper_Util.log("Couldn't retrieve client names. " +
                    VolleyErrorHelper.getMessage(error, context), error);
        };

        EnhancedJSONRequest request = new EnhancedJSONRequest(
                method,
                url,
                null,
                headers,
                listener,
                errorListener
        );
        // TAG_GET lets onStop cancel this request. Caching lets Volley serve a stored response for
        // later views.
        request.setTag(Helper_API.TAG_GET);
        request.setShouldCache(true);

        VolleyRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }
    /**
     * Posted to the main executor from login_process. It fills the overlay texts and animates it
     * visible; login_stateFailed animates it out again.
     */
    private void showProgressOverlay() {
        // Inflate and populate progress_overlay layout
        View view = getView();
        if (view == null) {
            return;
        }

        final View overlay = view.findViewById(R.id.progress_overlay);
        TextView title = overlay.findViewById(R.id.progress_overlay_title);
        if (title != null) {
            title.setText(mTranslator.getTranslation(R.string.please_wait));
        }

        TextView description = overlay.findViewById(R.id.progress_overlay_desc);
        if (description != null) {
            description.setText(mTranslator.getTranslation(R.string.process_overlay_login));
        }

        Helper_Util.animateView(overlay, View.VISIBLE, 1, 200);
    }
    /**
     * "Try again" button of the failure dialog. It re-validates whatever the fields contain now,
     * so edits made before retrying are used.
     */
    private void onRetryClicked(
            AutoCompleteTextView accountEditText,
            EditText usernameEditText,
            EditText passwordEditText,
            DialogInterface dialog,
            int which
    ) {
        login_checkDetails(accountEditText, usernameEditText, passwordEditText);
    }
    /**
     * Runs on the main thread. Order of checks: connectivity, normalize the account, trim username
     * and password, then require all three non-blank. Example: "Demo.Staging.example.org" is
     * lowercased, flagged as staging, becomes "demo.example.org" after the replace, and ends as
     * "demo" after the split.
     */
    private void login_checkDetails(EditText account_edittext, EditText username_edittext, EditText password_edittext) {

        final App application = (App) mActivity.getApplication();
        final PersonDao personDao = application.getRepository().getPersonDao();

        // Make sure device is connected to the internet
        if (!Helper_Util.deviceIsOnline(mContext)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            String title = mTranslator.getTranslation(R.string.no_internet);
            String message = mTranslator.getTranslation(R.string.no_internet_desc);
            String positiveButtonTitle = mTranslator.getTranslation(R.string.ok);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(positiveButtonTitle, null);
            builder.show();
            return;
        }

        // Get account
        String account_identifier = account_edittext.getText()
                .toString()
                .toLowerCase(mTranslator.getLocale())
                .trim();
        final boolean is_staging = account_identifier.contains(".staging");

        if (is_staging) {
            // replace removes every ".staging" occurrence, not just a trailing one.
            account_identifier = account_identifier.replace(".staging", "");
        }

        // Check if maybe URL is entered instead of identifier
        if (account_identifier.contains(".")) {
            String[] parts = account_identifier.split("\\.");
            //dot.com  or  dot.uk.net  etc
            account_identifier = (parts.length > 0) ? parts[0] : "";
        }

        final String username = username_edittext.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces are never sent to the API.
        final String password = password_edittext.getText().toString().trim();

        // An effectively final copy is needed because account_identifier is reassigned above and
        // is captured by the lambda below.
        final String new_identifier = account_identifier;
        if (
                StringUtils.isNotBlank(account_identifier) &&
                        StringUtils.isNotBlank(username) &&
                        StringUtils.isNotBlank(password)
        ) {
            // The stored-person lookup runs on the IO executor, since Room DAO calls are not made
            // on the main thread here.
            application.getIOExecutor().execute(() -> findPersonOrLogin(is_staging, personDao, username, new_identifier, application, password));
        } else {
            // Got into here, so form wasn't filled correctly.
            // Check and apply shake to fields that are required.

            if (!StringUtils.isNotBlank(password)) {
                setTextViewDoingAnimation(password_edittext);
                password_edittext.requestFocus();
            }

            if (!StringUtils.isNotBlank(username)) {
                setTextViewDoingAnimation(username_edittext);
                username_edittext.requestFocus();
            }

            if (!StringUtils.isNotBlank(account_identifier)) {
                setTextViewDoingAnimation(account_edittext);
                account_edittext.requestFocus();
            }

            // findViewById returns null when the layout has no loginForgottenPass view; the
            // resulting NullPointerException is caught and logged, and the other field handling is
            // kept.
            try {
                View v = getView();
                if (v != null) {
                    TextViewEnhanced forgotten_pass = v.findViewById(R.id.loginForgottenPass);
                    forgotten_pass.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException e) {
                // Cannot find reset password view
                Helper_Firebase.log_e(e);
                e.printStackTrace();
            }
        }
    }
    /**
     * Runs on the IO executor from saveAccountAndPerson. optString gives "" for missing keys, so
     * absent fields are stored as empty strings. The ".staging" suffix keeps staging and live
     * accounts with the same ID as separate rows.
     */
    private Account login_createAccount(JSONObject account_data, boolean is_staging) throws Exception {

        if (account_data == null) {
            throw new Exception("No account data provided!");
        }

        Account account = new Account();
        account.setIdentifier(account_data.optString("id") + (is_staging ? ".staging" : ""));
        account.setName(account_data.optString("name"));
        account.setUrl(account_data.optString("url"));

        // Get emblem url
        if (account_data.has("emblem")) {
            JSONObject emblem = account_data.optJSONObject("emblem");
            if (emblem != null) {
                account.setEmblem(emblem.optString("url"));
            }
        }

        // Get account colors
        if (account_data.has("colors")) {
            JSONObject colors = account_data.optJSONObject("colors");
            if (colors != null) {
                // The primary color is read from the "accessible" key, not from a "primary" key.
                account.setPrimaryColor(colors.optString("accessible"));
                account.setSecondaryColor(colors.optString("secondary"));
                account.setTertiaryColor(colors.optString("tertiary"));
                account.setForegroundColor(colors.optString("foreground"));
                account.setNavigationBarColor(colors.optString("android_navigation_bar"));
                account.setStatusBarColor(colors.optString("android_status_bar"));
                account.setThemeName(colors.optString("android_theme_name"));
            }
        }

        // Save account
        AccountDao accountDao = ((App) mActivity.getApplication()).getRepository().getAccountDao();

        Helper_Util.log("Creating account with identifier..." + account.getIdentifier());

        // add returns the new row ID as a long; it is narrowed to int to match get(int).
        int id = (int) accountDao.add(account);
        Helper_Util.log("Created account, ID #" + id);

        // Re-reading the row gives the caller the stored Account with its generated ID, which
        // login_createPerson needs for the foreign key.
        return accountDao.get(id);
    }
    /**
     * Runs on the IO executor. raw_person is the whole authenticate response: tokens come from
     * "auth", profile fields from "person". The person is inserted already active, so the next
     * getActive() lookup returns this person.
     */
    private Person login_createPerson(Account account, JSONObject raw_person) throws Exception {

        if (account == null) {
            throw new Exception("No account data provided!");
        }

        if (raw_person == null) {
            throw new Exception("No person data provided!");
        }

        Person person = new Person();
        person.setAccountId(account.getId());

        // Get auth data
        Helper_Util.log("Person::setActive - Setting person active pre-insert to DB");
        person.setActive(true);
        if (raw_person.has("auth")) {
            JSONObject authData = raw_person.optJSONObject("auth");
            if (authData != null) {
                person.setAuthToken(authData.optString("token"));
                person.setRefreshToken(authData.optString("refresh_token"));

                // Get expires
                Date expires = new Date();
                // Default expiry is one day ahead, now plus 86,400,000 ms, used when "expires" is
                // blank or cannot be parsed.
                long oneDayFromNow = expires.getTime() + TimeUnit.DAYS.toMillis(1);
                expires.setTime(oneDayFromNow);

                String expires_raw = authData.optString("expires");
                if (!StringUtils.isBlank(expires_raw)) {
                    try {
                        // The date is parsed with the Helper_Date.DB_DATETIME pattern. On
                        // ParseException the one-day default above is kept.
                        expires = Helper_Date.toDate(expires_raw, Helper_Date.DB_DATETIME, mTranslator.getLocale());
                    } catch (ParseException pe) {
                        Helper_Util.log("Failed to parse date string: " + expires_raw, pe);
                    }
                }

                // The expiry is set only inside the "auth" branch, so a response without "auth"
                // leaves the person with no tokens and no expiry.
                person.setAuthTokenExpires(expires);
            }
        }

        // Get person data
        if (raw_person.has("person")) {
            JSONObject personData = raw_person.optJSONObject("person");
            if (personData != null) {
                person.setUsername(personData.optString("username"));
                person.setName(personData.optString("name"));
                person.setRedirectUri(personData.optString("connect_redirect_uri"));

                // Get image URL
                if (personData.has("images")) {
                    JSONObject images = personData.optJSONObject("images");
                    if (images != null && images.has("thumb")) {
                        JSONObject thumb = images.optJSONObject("thumb");
                        if (thumb != null) {
                            // Only the "thumb" size's URL is stored as the person's image.
                            person.setImage(thumb.optString("url"));
                        }
                    }
                }
            }
        }

        // Save person
        PersonDao personDao = ((App) mActivity.getApplication()).getRepository().getPersonDao();

        Helper_Util.log("Creating person with username: " + person.getUsername() +
                " account: " + account.getIdentifier());
        // As with accounts, the long row ID is narrowed to int and the row is re-read so the
        // returned Person carries its ID.
        int id = (int) personDao.add(person);
        Helper_Util.log("Created person, ID #" + id);

        return personDao.get(id);
    }
    /**
     * Runs on the network executor. The steps are: show the overlay on the main thread, set the
     * Firebase user ID to "<id>[.staging]_<username>", build credential headers, then queue an
     * uncached POST to v1/authenticate tagged TAG_LOGIN.
     */
    private void login_process(
            String accountIdentifier,
            String username,
            String password,
            boolean is_staging
    ) {
        // Set class variables
        String new_identifier = accountIdentifier.replace(".staging", "");
        // Same host switch as the reset link, but with the API host: staging changes both the
        // subdomain and the top-level domain.
        String url_base = "https://api"
                + (is_staging ? ".staging" : "")
                + ".service."
                + (is_staging ? "net" : "com")
                + ".example/";

        final App application = (App) mActivity.getApplication();

        DataRepository repository = application.getRepository();
        final AccountDao accountDao = repository.getAccountDao();
        final PersonDao personDao = repository.getPersonDao();

        application.getMainExecutor().execute(this::showProgressOverlay);

        Helper_Firebase helper_firebase = new Helper_Firebase(mContext);
        helper_firebase.setUserId(new_identifier + (is_staging ? ".staging" : "") + "_" + username);

        Helper_Util.log("login_process: " +
                "accountIdentifier='" + new_identifier + (!is_staging ? "" : ".staging") + "', " +
                "username='" + username + "'");
        // The identifier passed on is the one received here; saveAccountAndPerson appends
        // ".staging" itself when looking up or creating the account.
        Response.Listener<JSONObject> listener = response -> onLoginResponse(
                application,
                accountDao,
                accountIdentifier,
                is_staging,
                helper_firebase,
                personDao,
                response
        );

        Response.ErrorListener errorListener = error -> onLoginError(application, error);

        String url_suffix = "v1/authenticate";
        Map<String, String> headers = Helper_API.get_headers(new_identifier, "");
        // Starts from the shared header set but drops both token headers, because this call has no
        // token yet; credentials go in X-Username and X-Password instead.
        headers.remove("X-Auth");
        headers.remove("X-Connect-Auth");
        headers.put("X-Username", username);
        headers.put("X-Password", password);

        Map<String, String> params = new HashMap<>();
        // The JSON body carries the device's IP address and name for the login record.
        params.put("ip_address", Helper_Util.getDeviceIP());
        params.put("device", Helper_Util.getDeviceName());

        JSONObject paramJSON = new JSONObject(params);

        EnhancedJSONRequest request = new EnhancedJSONRequest(
                Request.Method.POST,
                url_base + url_suffix,
                paramJSON,
                headers,
                listener,
                errorListener
        );
        // Caching is off, so each attempt reaches the server and no credentialed response is
        // stored.
        request.setShouldCache(false);
        request.setTag(Helper_API.TAG_LOGIN);
        VolleyRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }
    /**
     * The title argument becomes the dialog message; the dialog title is always the fixed
     * login-error string.
     */
    private void login_stateFailed(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String cancelTitle = mTranslator.getTranslation(R.string.error_login_title);
        String negativeTitle = mTranslator.getTranslation(R.string.cancel);
        String positiveTitle = mTranslator.getTranslation(R.string.ok);
        String tryAgainTitle = mTranslator.getTranslation(R.string.try_again);
        builder.setTitle(cancelTitle);
        builder.setMessage(mTranslator.getTranslation(title));

        // Without a view only an OK button is offered. With a view the dialog gets Try again and
        // Cancel, the progress overlay is hidden, and the forgotten-password link is shown.
        View view = getView();
        if (view == null) {
            builder.setPositiveButton(positiveTitle, null);
        } else {
            AutoCompleteTextView account_edittext = view.findViewById(R.id.loginAccount);
            EditText username_edittext = view.findViewById(R.id.loginUsername);
            EditText password_edittext = view.findViewById(R.id.loginPassword);
            builder.setPositiveButton(tryAgainTitle, (dialog, i) -> onRetryClicked(account_edittext, username_edittext, password_edittext, dialog, i));
            builder.setNeutralButton(negativeTitle, null);

            // Animate out the progress overlay
            View progress_overlay = view.findViewById(R.id.progress_overlay);
            Helper_Util.animateView(progress_overlay, View.GONE, 0, 200);

            // Show reset password
            TextViewEnhanced forgotten_pass = view.findViewById(R.id.loginForgottenPass);
            forgotten_pass.setVisibility(View.VISIBLE);
        }

        // The dialog is shown before the fields shake, so the shake plays behind it and focus is
        // already on the account field when it closes.
        builder.show();

        // Animate all the text-views again and set focus to account text-view
        animateAllTextView();
    }
    /**
     * Called with false when a stored person is reused and with true after a new login.
     * Connectivity is checked again; offline shows a dialog and stays here, even though the person
     * has already been activated.
     */
    private void login_stateSuccessful(Boolean isNewAccount) {

        if (!Helper_Util.deviceIsOnline(mContext)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            String cancelTitle = mTranslator.getTranslation(R.string.no_internet);
            String message = mTranslator.getTranslation(R.string.no_internet_desc);
            String positiveTitle = mTranslator.getTranslation(R.string.ok);
            builder.setTitle(cancelTitle);
            builder.setMessage(message);
            builder.setPositiveButton(positiveTitle, null);
            builder.show();
            return;
        }

        // Should have an active person now, show welcome/home page
        if (isNewAccount) {
            // The snackbar is shown on the hosting activity just before it finishes, and the same
            // string goes to MainActivity as the welcome extra.
            mActivity.snackbar(R.string.account_added);
        }

        // MainActivity is started and the hosting activity is finished, so the back key cannot
        // return to the login form.
        Intent main = new Intent(mContext, MainActivity.class);

        // Notify main class that we want to show welcome fragment
        if (isNewAccount) {
            main.putExtra(BaseActivity.WELCOME_MESSAGE, R.string.account_added);
        }

        // Start the Main class
        startActivity(main);

        // End this LoginFragment class
        mActivity.finish();
    }

    // region Static classes
    private static class AccountEmblemThread extends Thread {

        private final Context mContext;
        private final String mAccountId;
        /**
         * Public so the fragment can clear it when replacing this thread. The response callbacks
         * also clear it.
         */
        public boolean isRunning;
        private final NetworkImageView mNetworkImageView;

        public AccountEmblemThread(
                Context context,
                String accountId,
                NetworkImageView networkImageView
        ) {
            mContext = context;
            mAccountId = accountId;
            isRunning = false;
            mNetworkImageView = networkImageView;
        }

        /**
         * Uses "emblem_images" only when it is a JSON object containing a non-null "sf_128" entry;
         * for example, an array or string value fails the getClass check. That URL is loaded
         * through the shared ImageLoader; any other case, including a JSONException, falls back to
         * the launcher icon.
         */
        private void onBrandingReceived(JSONObject response) {
            boolean hasEmblem = false;
            if (
                    response.has("emblem_images") &&
                            !response.isNull("emblem_images")
            ) {
                try {
                    // getClass is compared exactly, so only a JSONObject passes; arrays, strings
                    // and numbers leave hasEmblem false.
                    if (response.get("emblem_images").getClass() == JSONObject.class) {
                        JSONObject emblem = response.getJSONObject("emblem_images");
                        if (emblem.has("sf_128") && !emblem.isNull("sf_128")) {
                            hasEmblem = true;

                            ImageLoader imageLoader = VolleyRequestQueue.getInstance(mContext).getImageLoader();
                            mNetworkImageView.setImageUrl(
                                    emblem.getString("sf_128"),
                                    imageLoader
                            );
                        }
                    }
                } catch (JSONException e) {
                    Helper_Util.log_e("Unable to fetch emblem image.", e);
                }
            }

            if (!hasEmblem) {
                mNetworkImageView.setImageResource(R.mipmap.ic_launcher);
            }

            isRunning = false;
        }
        /**
         * Any failed or rejected branding request resets the emblem to the launcher icon and
         * clears the running flag.
         */
        private void onBrandingError(VolleyError volleyError) {
            Helper_Firebase.log_e(volleyError);
            Helper_Util.log("Unable to fetch emblem image: " + volleyError.toString());
            mNetworkImageView.setImageResource(R.mipmap.ic_launcher);
            isRunning = false;
        }
        /**
         * Checks run in this order: already running, offline, empty account ID, token. The early
         * returns after isRunning is set leave the flag true, and the image keeps its last state.
         */
        @Override
        public void run() {
            // Don't start a second fetch while one is in progress
            if (isRunning) {
                return;
            }

            isRunning = true;

            // Don't bother parsing account list if device is offline
            if (!Helper_Util.deviceIsOnline(mContext)) {
                return;
            }

            // Make sure account ID is entered
            if (StringUtils.isEmpty(mAccountId)) {
                return;
            }

            // Get access token
            String token = "";
            try {
                // The token is the lowercase hex MD5 of the account ID joined with a fixed suffix,
                // hex-encoded the same way as in initClientIds.
                String md5 = mAccountId + "+API_SALT_PLACEHOLDER";
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update( md5.getBytes() );
                byte byteData[] = md.digest();

                // Convert the bytes to hex format
                StringBuilder sb = new StringBuilder();
                for (byte byteDatum : byteData) {
                    sb.append(Integer.toString(
                            (byteDatum & 0xff) + 0x100,
                            16
                    ).substring(1));
                }

                token = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                Helper_Firebase.log_e(e);
                Helper_Util.log("Error in md5 implementation. "
                        + e.getMessage());
            }

            if (StringUtils.isEmpty(token)) {
                return;
            }

            // Check is staging URL
            String new_clientID = mAccountId;
            // A ".staging" suffix switches to the staging API host, and the header ID is sent
            // without the suffix.
            boolean is_staging = new_clientID.contains(".staging");
            if (is_staging) {
                new_clientID = new_clientID.replace(".staging", "");
            }

            // Set used URL
            String url = "https://api"
                    + (is_staging ? ".staging" : "")
                    + ".service."
                    + (is_staging ? "net" : "com")
                    + ".example/";

            int method = Request.Method.GET;
            url += "v1/private/branding";

            // The headers are built from the client ID and token, unlike the login call, which
            // strips the token headers.
            Map<String, String> headers = Helper_API.get_headers(new_clientID, token);
            Response.Listener<JSONObject> listener = this::onBrandingReceived;
            Response.ErrorListener errorListener = this::onBrandingError;

            EnhancedJSONRequest request = new EnhancedJSONRequest(
                    method,
                    url,
                    null,
                    headers,
                    listener,
                    errorListener
            );
            // TAG_DOWNLOAD_IMAGE lets both onAccountFocusChanged and onStop cancel this request;
            // with caching, a repeated account can be answered from Volley's cache.
            request.setTag(Helper_API.TAG_DOWNLOAD_IMAGE);
            request.setShouldCache(true);
            VolleyRequestQueue.getInstance(mContext).addToRequestQueue(request);
        }
    }

        //#endregion
    private void onLoginSuccess() {
        clearLoginForm();
        login_stateSuccessful(true);
    }

    /**
     * Used when the response lacks usable account data or storing fails. The message is the
     * generic unknown-error text, not the incorrect-login text.
     */
    private void onUnknownLoginError() {
        login_stateFailed(mTranslator.getTranslation(R.string.error_unknown_text));
    }
    /**
     * Runs on the IO executor. It reuses the stored account for the identifier (plus ".staging" if
     * needed), or creates one from the response's "account" object. It then requires a stored row
     * ID above zero, creates the active person, passes both to Firebase, and posts success.
     */
    private void saveAccountAndPerson(AccountDao accountDao, String clientIdentifier, boolean is_staging, JSONObject response, Helper_Firebase helper_firebase, App application, PersonDao personDao) {
        Person person = null;
        Account account = null;
        try {
            // Try to get the existing account
            account = accountDao.getByIdentifier(
                    clientIdentifier + (is_staging ? ".staging" : "")
            );

            // If account doesn't already exist, create one using API data
            if (account == null) {
                if (response.has("account")) {
                    JSONObject account_data = response.optJSONObject("account");
                    account = login_createAccount(account_data, is_staging);
                } else {
                    Helper_Util.log("No account data in API response!");
                }
            }

            // Check that account was actually created
            if (account == null || account.getId() <= 0) {
                Helper_Util.log("Error creating/getting the account '" +
                        clientIdentifier + (!is_staging ? "" : ".staging")
                        + "'."
                );
                application.getMainExecutor().execute(() -> onUnknownLoginError());
                return;
            }

            // Create people from logged in person
            person = login_createPerson(account, response);

            // Set user data
            helper_firebase.setAccountPerson(account, person);

            // we good
            application.getMainExecutor().execute(() -> onLoginSuccess());
        }
        catch (Exception e) {
            Helper_Firebase.log_e(e);
            Helper_Util.log_e("Error login_process: " + e.getMessage());

            // person is non-null here only if login_createPerson returned, so only a failure after
            // the insert, such as in setAccountPerson, removes the person.
            if (person != null) {
                personDao.delete(person);
            }
            if (account != null) {
                // The account is deleted only when it has no people left, so an account already
                // shared with other logged-in people is kept.
                List<Person> people = personDao.getByAccount(account.getId());
                if (people.isEmpty()) {
                    accountDao.delete(account);
                }
            }

            application.getMainExecutor().execute(() -> onUnknownLoginError());
        }
    }
    /**
     * Loads the incorrect_pin_wobble animation for each call and plays it on the field; it needs
     * mContext, so it is only used while attached.
     */
    private void setTextViewDoingAnimation(TextView v) {
        v.startAnimation(
                AnimationUtils.loadAnimation(
                        mContext,
                        R.anim.incorrect_pin_wobble
                )
        );
    }
    /**
     * Wires the form: NEXT moves account to username to password, GO on the password field or the
     * Go button runs login_checkDetails, and losing focus on the account field triggers the emblem
     * lookup. Hints and button labels come from the translator.
     */
    private void setupButtons(View v) {

        NetworkImageView networkImageView = v.findViewById(R.id.emblemImage);
        final AutoCompleteTextView account_edittext = v.findViewById(R.id.loginAccount);
        final EditText username_edittext = v.findViewById(R.id.loginUsername);
        final EditText password_edittext = v.findViewById(R.id.loginPassword);

        // The NetworkImageView shows the launcher icon when no URL is set or loading fails.
        networkImageView.setDefaultImageResId(R.mipmap.ic_launcher);

        // Set on next action listeners
        account_edittext.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_NEXT) {
                username_edittext.requestFocus();
                return true;
            }
            return false;
        });
        account_edittext.setOnFocusChangeListener((view, hasFocus) -> onAccountFocusChanged(networkImageView, view, hasFocus));

        username_edittext.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_NEXT) {
                password_edittext.requestFocus();
                return true;
            }
            return false;
        });

        password_edittext.setOnEditorActionListener((textView, i, keyEvent) -> onPasswordEditorAction(account_edittext, username_edittext, password_edittext, textView, i, keyEvent));

        // The account field's hint is taken from the R.string.church translation.
        String accountLabel = mTranslator.getTranslation(R.string.church);
        String usernameLabel = mTranslator.getTranslation(R.string.username);
        String passwordLabel = mTranslator.getTranslation(R.string.password);
        account_edittext.setHint(accountLabel);
        username_edittext.setHint(usernameLabel);
        password_edittext.setHint(passwordLabel);

        // region Setup go button for sending
        TextViewEnhanced goButton = v.findViewById(R.id.loginGo);
        goButton.setText(mTranslator.getTranslation(R.string.go));
        goButton.setOnClickListener(view -> onGoClicked(account_edittext, username_edittext, password_edittext, view));

        // endregion

        // region Setup forgotten password button for sending
        TextViewEnhanced forgottenPasswordButton = v.findViewById(R.id.loginForgottenPass);
        forgottenPasswordButton.setText(mTranslator.getTranslation(R.string.forgotten_pass));
        forgottenPasswordButton.setOnClickListener(view -> onForgottenPasswordClicked(account_edittext, password_edittext, username_edittext, view));
        // endregion

        account_edittext.requestFocus();
    }
    /**
     * The stored-person check only runs while online; offline shows a snackbar and leaves the form
     * in place.
     */
    private void skipScreenIfAlreadyLoggedIn() {
        // Check that internet is available
        if (Helper_Util.deviceIsOnline(mContext)) {
            // Check if the active person already exists and skip login page if so
            final App application = (App) mActivity.getApplication();
            PersonDao personDao = application.getRepository().getPersonDao();

            // The DAO lookup happens on the IO executor, and checkActivePerson posts back to the
            // main thread only when it finds someone.
            application.getIOExecutor().execute(() -> checkActivePerson(personDao, application));
        } else {
            // Show warning
            mActivity.snackbar(R.string.no_internet_desc);
        }
    }
    /**
     * The same translated incorrect-login message is shown for every error type; the VolleyError
     * is only logged.
     */
    private void showIncorrectLoginError(VolleyError error) {
        // Get error message based on error type
        String error_message = mTranslator.getTranslation(R.string.incorrect_login);

        Helper_Util.log_e("Error logging in to Connect. " +
                error.getMessage(), error);

        // Call API error state
        login_stateFailed(error_message);
    }
    private void onActivePersonFound() {
        login_stateSuccessful(false);
    }
    /**
     * Returns when detached. The adapter wraps mClients itself, not a copy. Choosing a suggestion
     * writes the client ID, not the display name, into the field. When arguments hold both
     * "account" and "username", the two fields are prefilled and focus moves to the password.
     */
    private void setupAutoComplete() {
        if (mContext == null || mView == null) {
            return;
        }

        AutoCompleteTextView account_edittext = mView.findViewById(R.id.loginAccount);
        EditText username_edittext = mView.findViewById(R.id.loginUsername);
        EditText password_edittext = mView.findViewById(R.id.loginPassword);

        // Setup account select view with account ID autofill list
        ACAdapter adapter = new ACAdapter(
                mContext,
                mClients,
                R.layout.autocorrect_item,
                R.id.client_id,
                R.id.client_name
        );
        account_edittext.setAdapter(adapter);
        account_edittext.setOnItemClickListener((parent, view1, position, id) -> {
            ACItem selectedItem = (ACItem) parent.getItemAtPosition(position);
            // Setting the raw ID here means login_checkDetails normalizes exactly what the adapter
            // holds.
            account_edittext.setText(selectedItem.getId());
            username_edittext.requestFocus();
        });

        // Check for information on whether we came here from a redirect
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // Both keys must be present; with only one of them nothing is prefilled.
        if (
                !args.containsKey("account") ||
                        !args.containsKey("username")
        ) {
            return;
        }

        // Fill in the incomplete account details based on the redirect parameters
        account_edittext.setText(args.getString("account", ""));
        username_edittext.setText(args.getString("username", ""));
        password_edittext.requestFocus();

        // Add hints back
        String accountLabel = mTranslator.getTranslation(R.string.church);
        String usernameLabel = mTranslator.getTranslation(R.string.username);
        String passwordLabel = mTranslator.getTranslation(R.string.password);

        account_edittext.setHint(accountLabel);
        username_edittext.setHint(usernameLabel);
        password_edittext.setHint(passwordLabel);
    }

    /**
     * Sets the activity, context and translator before onCreateView, which needs all three.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (BaseActivity) getActivity();
        mContext = context;
        mTranslator = new Helper_Translation(context);
    }

    /**
     * The client list request is queued before inflation; its response is handled later on the
     * main thread, after mView is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initClientIds();

        mView = inflater.inflate(R.layout.activity_login, container, false);

        // Apply click listeners to buttons
        setupButtons(mView);
        return mView;
    }

    /**
     * After this, methods that use mContext or mTranslator will find them null; showSoftKeyboard
     * and setupAutoComplete check for that.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        mActivity = null;
        mContext = null;
        mTranslator = null;
    }

    /**
     * Sets the title and shows the Up arrow only when at least one person is stored. It then
     * checks for an active person to skip the form, and shows the keyboard after 100 ms.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Remove back button in action bar if we don't already have an account
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Set the title
            actionBar.setTitle(mTranslator.getTranslation(R.string.log_in));

            // Count People and accounts
            App app = (App) mActivity.getApplication();
            DataRepository repo = app.getRepository();

            // The getAll results are discarded; only count() decides whether the Up arrow is
            // shown, and it is applied on the main executor.
            app.getIOExecutor().execute(() -> {
                repo.getAccountDao().getAll();
                repo.getPersonDao().getAll();
                boolean people_exist = repo.getPersonDao().count() > 0;
                // Hide back button if we have no people, otherwise show it
                app.getMainExecutor().execute(() -> actionBar.setDisplayHomeAsUpEnabled(people_exist));
            });
        }

        // Check that internet is available
        skipScreenIfAlreadyLoggedIn();

        View v = getView();
        if (v != null) {
            v.postDelayed(() -> showSoftKeyboard(), 100);
        }
    }

    /**
     * Runs before onDetach, so mContext is still set. It cancels the client list, emblem and
     * authenticate requests by tag, so none of their callbacks fire after the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Cancel queue calls from Login
        RequestQueue queue = VolleyRequestQueue.getInstance(mContext).getRequestQueue();
        queue.cancelAll(Helper_API.TAG_GET);
        // Cancel queue calls from AccountEmblemThread
        queue.cancelAll(Helper_API.TAG_DOWNLOAD_IMAGE);
        // Cancel queue calls from actual login request
        queue.cancelAll(Helper_API.TAG_LOGIN);
    }
}
