/*
 * Refreshes a person's auth token against the API when it has expired or a refresh is forced,
 * covering the activity with a progress overlay while the request runs. refreshToken posts the
 * overlay show to the main executor, then refreshToken_connect sends a POST through the shared
 * Volley queue. A reply is copied onto the Account and Person in handleRefreshResponse and written
 * through the DAOs on the IO executor. After that write, the main executor reloads the WebView and
 * hides the overlay. The application, activity and context are read back from weak references at
 * each step, so the activity must still exist when each step runs.
 */
package com.cydatix.db;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.cydatix.App;
import com.cydatix.DataRepository;
import com.cydatix.connect.R;
import com.cydatix.db.dao.AccountDao;
import com.cydatix.db.dao.PersonDao;
import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;
import com.cydatix.helpers.Helper_API;
import com.cydatix.helpers.Helper_Firebase;
import com.cydatix.helpers.Helper_Translation;
import com.cydatix.helpers.Helper_Util;
import com.cydatix.ui.BaseActivity;
import com.cydatix.volley.EnhancedJSONRequest;
import com.cydatix.volley.VolleyErrorHelper;
import com.cydatix.volley.VolleyRequestQueue;
import com.github.ybq.android.spinkit.SpinKitView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AccountPersonManager {

    /**
     * Held weakly, so this manager does not keep the application, activity or context reachable;
     * every method and callback reads them back with get().
     */
    private final WeakReference<App> mWeakApplication;
    private final WeakReference<BaseActivity> mWeakActivity;
    private final WeakReference<Context> mWeakContext;

    /**
     * Runs from the main executor after the save, because it touches the WebView and overlay
     * views.
     */
    private void stopProgressOverlayOnMain(Person person, Account account) {
        stopProgressOverlay(person, account);
    }

    /**
     * Runs on the IO executor and writes both entities, then logs the login event. Only after both
     * updates does it hop to the main executor, so the WebView reload never runs ahead of the
     * stored data.
     */
    private void saveRefreshedPerson(PersonDao oPersonDao, Person person, AccountDao oAccountDao, Account account, Helper_Firebase oFirebase,  App oApplication) {
        oPersonDao.update(person);
        oAccountDao.update(account);

        oFirebase.logLoginEvent("RefreshAuthToken", account);

        oApplication.getMainExecutor().execute(() -> {
            stopProgressOverlayOnMain(person, account);
        });
    }

    /**
     * Reached through the main executor task posted in refreshToken.
     */
    private void showProgressOverlayOnMain(Account account) {
        showProgressOverlay(account);
    }

    /**
     * Copies fields from the JSON reply onto the given account and person, sets the token expiry
     * and queues the save. A null response does nothing, so the overlay stays shown. A missing
     * "account" or "person" object leaves that entity untouched, while missing keys inside a
     * present object become empty strings because optString defaults to "". The expiry and save
     * still happen when both objects are absent.
     */
    private void handleRefreshResponse(Account account, Person person, App oApplication, PersonDao oPersonDao, AccountDao oAccountDao, Helper_Firebase oFirebase, JSONObject oResponse) {
        if(oResponse != null) {
            Helper_Firebase.log("Successfully POSTed to https://api.connect.example/v1/android/user");
            Helper_Firebase.log("Updating the person object with the new data.");

            JSONObject oAccountObject = null;
            JSONObject oPersonObject = null;


            // Extract the account data
            if(oResponse.has("account"))
                oAccountObject = oResponse.optJSONObject("account");

            if(oAccountObject != null) {
                account.setName(oAccountObject.optString("name"));
                account.setUrl(oAccountObject.optString("url"));

                // get the account emblem's url
                if(oAccountObject.has("emblem")) {
                    JSONObject oEmblemObject = oAccountObject.optJSONObject("emblem");
                    // An "emblem" value that is not an object clears the emblem to an empty
                    // string; an absent key leaves the old value.
                    account.setEmblem(oEmblemObject != null? oEmblemObject.optString("url") : "");
                }

                // get the account's colors
                if(oAccountObject.has("colors")) {
                    JSONObject oColorsObject = oAccountObject.optJSONObject("colors");
                    if(oColorsObject != null) {
                        // The primary color comes from the "accessible" key. Colors are stored as
                        // given and showProgressOverlay prefixes them with #, so they are expected
                        // as bare hex digits.
                        account.setPrimaryColor(oColorsObject.optString("accessible"));
                        account.setSecondaryColor(oColorsObject.optString("secondary"));
                        account.setTertiaryColor(oColorsObject.optString("tertiary"));
                        account.setForegroundColor(oColorsObject.optString("foreground"));

                        // set native theme information
                        account.setNavigationBarColor(oColorsObject.optString("android_navigation_bar"));
                        account.setStatusBarColor(oColorsObject.optString("android_status_bar"));
                        account.setThemeName(oColorsObject.optString("android_theme_name"));
                    }
                }
            }

            // Extract the person data
            if(oResponse.has("person"))
                oPersonObject = oResponse.optJSONObject("person");

            if(oPersonObject != null) {
                person.setUsername(oPersonObject.optString("username"));
                person.setRedirectUri(oPersonObject.optString("connect_redirect_uri"));
                person.setName(oPersonObject.optString("name"));

                if(oPersonObject.has("images")) {
                    JSONObject oImagesObject = oPersonObject.optJSONObject("images");
                    // Only the "square_100" entry of images is kept; a non-object images value
                    // clears the image.
                    person.setImage(oImagesObject != null? oImagesObject.optString("square_100") : "");
                }
            }

            // set the new expire date
            Date oNow = new Date();
            // Expiry is set locally to 24 hours after now: a reply handled at 10:00 gives 10:00
            // the next day, and hasExpired reports true from that moment on.
            person.setAuthTokenExpires(new Date(oNow.getTime() + TimeUnit.DAYS.toMillis(1)));
            // DAO writes are kept off the main thread by queueing the save on the IO executor.
            oApplication.getIOExecutor().execute(() -> saveRefreshedPerson(oPersonDao, person, oAccountDao, account, oFirebase, oApplication));
        }
    }

    /**
     * True when the expiry is at or before the current time; expiryDate must not be null, since
     * compareTo is called on it.
     */
    private boolean hasExpired(Date expiryDate) {
        Date oNow = new Date();

        // expired if the expiry date is now or in the past
        return expiryDate.compareTo(oNow) <= 0;
    }

    /**
     * POSTs the device IP and name with headers built from the account identifier and the current
     * token. Success goes to handleRefreshResponse. Failure shows a snackbar, hides the overlay and
     * marks this person inactive. Offline, only the snackbar is shown and the overlay hidden.
     */
    private void refreshToken_connect(Person person, Account account) {
        BaseActivity oActivity = mWeakActivity.get();
        App oApplication = mWeakApplication.get();
        Context oContext = mWeakContext.get();

        // Both DAOs are captured by the success and failure callbacks below.
        DataRepository oRepository = oApplication.getRepository();

        AccountDao oAccountDao = oRepository.getAccountDao();
        PersonDao oPersonDao = oRepository.getPersonDao();

        // Check and see if the device is online
        if (!Helper_Util.deviceIsOnline(oContext)) {
            // Offline, no request is made, so the overlay shown by refreshToken has to be taken
            // down here.
            oActivity.snackbar(R.string.no_internet_desc);
            // Posted after the overlay's own show
            oApplication.getMainExecutor().execute(this::hideProgressOverlay);
            return;
        }

        person.getUsername();

        // This instance is captured by the success callback and reused there for the login event.
        final Helper_Firebase oFirebase = new Helper_Firebase(oContext);
        oFirebase.setAccountPerson(account, person);

        // setup and fill the params map
        Map<String, String> oParams = new HashMap<>();
        oParams.put("ip_address", Helper_Util.getDeviceIP());
        oParams.put("device", Helper_Util.getDeviceName());
        // Request body is a JSON object holding the two string parameters.
        final JSONObject oJsonParams = new JSONObject(oParams);

        // The host depends on the person: a staging person switches both the subdomain and the
        // domain segment, so persons of the same account can target different environments.
        String baseurl = "https://api" + (person.isStaging()? ".staging" : "") + ".connect." + (person.isStaging()? "net" : "com") + ".example/";
        String url = baseurl + "v1/android/user";

        // Headers carry the account identifier and the current token, which may already be past
        // its expiry.
        final Map<String, String> headers = Helper_API.get_headers(account.getIdentifier(true), person.getAuthToken());

        // setup the EnhancedJSONRequest
        EnhancedJSONRequest jsObjRequest = new EnhancedJSONRequest(Request.Method.POST, url, oJsonParams, headers,
                (JSONObject response) -> handleRefreshResponse( account, person, oApplication, oPersonDao, oAccountDao, oFirebase, response)
        , (VolleyError error) -> {
            // On failure the user sees a snackbar and the overlay is hidden. The IO executor then
            // calls unsetActive with this person's id, while the Person object in memory is left
            // as is.
            Helper_Util.log_e("Error refreshing User account data. " + VolleyErrorHelper.getMessage(error, oContext), error);
            oActivity.snackbar( R.string.error_refreshing_tokens);
            hideProgressOverlay();

            oApplication.getIOExecutor().execute(() -> {
                Helper_Util.log("AccountPersonManager::refreshToken_connect -> PersonDao::unsetAllActive - Unsetting all active people");
                oPersonDao.unsetActive(person.getId());
            });

            // log to firebase
            oFirebase.setAccountPerson(account, person);
        });

        // Disable caching
        jsObjRequest.setShouldCache(false);

        // Set a tag so we can stop this specific request if need be
        jsObjRequest.setTag(Helper_API.TAG_REFRESH_TOKENS);

        // Add the request to the RequestQueue
        VolleyRequestQueue.getInstance(oContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Returns early when the activity has no progress_overlay view. Otherwise it hides the action
     * bar, fills the title and description with translated text, colors the spinner and animates
     * the overlay into view.
     */
    private void showProgressOverlay(Account account) {
        Activity oActivity = mWeakActivity.get();
        Context oContext = mWeakContext.get();

        View layout = oActivity.findViewById(R.id.progress_overlay);
        if (layout == null)
            return;

        final Helper_Translation translations = new Helper_Translation(oContext);

        // Hide the action bar
        ActionBar oActionBar = oActivity.getActionBar();
        if(oActionBar != null)
            oActionBar.hide();

        // title
        TextView title = layout.findViewById(R.id.progress_overlay_title);
        if (title != null)
            title.setText(translations.getTranslation(R.string.please_wait));

        // desc
        TextView desc = layout.findViewById(R.id.progress_overlay_desc);
        if(desc != null)
            desc.setText(translations.getTranslation(R.string.process_overlay_auth));

        // brand the progress circular indeterminate lightly
        try{
            // A null color builds "#null" and a malformed one also makes parseColor throw; either
            // is logged and leaves the spinner's default color. Only a value such as 00000000
            // parses to 0 and is skipped.
            int color = Color.parseColor("#" + account.getPrimaryColor());
            SpinKitView spinner = layout.findViewById(R.id.progress_overlay_spinner);
            if(spinner != null && color != 0)
                spinner.setColor(color);
        }
        catch(Exception ex) {
            Helper_Util.log_e("Unable to brand the progress overlay spinner", ex);
        }

        // show the overlay
        Helper_Util.animateView(layout, View.VISIBLE, 1.0f, 200);
    }

    /**
     * Must run on the UI thread. Hides the overlay and shows the action bar again; after a
     * successful refresh, stopProgressOverlay reloads the page first.
     */
    private void hideProgressOverlay() {
        // Hides the overlay and brings back the action bar hidden by showProgressOverlay; with no
        // overlay view it returns early and the action bar stays as it is.
        Activity oActivity = mWeakActivity.get();

        View layout = oActivity.findViewById(R.id.progress_overlay);
        if (layout == null)
            return;

        ActionBar oActionBar = oActivity.getActionBar();
        if(oActionBar != null)
            oActionBar.show();

        Helper_Util.animateView(layout, View.GONE, 0.0f, 200);
    }

    /**
     * After a successful save, reloads the WebView at the person's redirect URL with the helper's
     * headers, sets the Firebase account and person, and hides the overlay. With no WebView the
     * overlay is still hidden.
     */
    private void stopProgressOverlay(Person person, Account account){
        Activity oActivity = mWeakActivity.get();
        Context oContext = mWeakContext.get();

        WebView browser = oActivity.findViewById(R.id.webview);

        // Check that we have a WebView
        if (browser != null) {
            // Headers for the request
            final Map<String, String> headers = Helper_API.webView_getHeaders(oContext);

            // Redirect Url to redirect to
            String redirecturl = Helper_API.webView_redirectUrl(person);

            // Load the redirect URL
            browser.loadUrl(redirecturl, headers);
        }

        // log to firebase
        final Helper_Firebase oFirebase = new Helper_Firebase(oContext);
        oFirebase.setAccountPerson(account, person);

        hideProgressOverlay();
    }

    public AccountPersonManager(BaseActivity activity, Context context) {
        // The activity's Application must be an App; any other class makes this cast throw
        // ClassCastException.
        mWeakApplication = new WeakReference<>((App)activity.getApplication());
        mWeakActivity = new WeakReference<>(activity);
        mWeakContext = new WeakReference<>(context);
    }

    /**
     * Refreshes when the stored expiry has passed or forceRefresh is true; otherwise it only logs.
     * The person's expiry must be set, since hasExpired dereferences it.
     */
    public void refreshToken(Person person, Account account, boolean forceRefresh) {
        // Check and see if we need to re-authenticate with the API
        boolean expired = hasExpired(person.getAuthTokenExpires());

        if (expired || forceRefresh) {
            Helper_Util.log("Refreshing auth token.");

            App oApplication = mWeakApplication.get();

            // this requires the UI thread to show the overlay
            oApplication.getMainExecutor().execute(() -> {
                showProgressOverlayOnMain(account);
            });

            refreshToken_connect(person, account);
        }
        else
            Helper_Util.log("Not refreshing auth token.");
    }
}
