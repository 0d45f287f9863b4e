/*
 * Shows the signed-in web content in one WebView and links it to native features: email links,
 * handing account donate/events/groups pages to outside apps, photo upload from the camera or a
 * picker, label printing, a slide-in menu and logout. onCreate sets up the WebView and the shared
 * request headers. It then reads the active person on the IO executor and loads their redirect
 * page on the main executor. Every page load goes through MyWebViewClient, which reads the
 * inherited active person and account. To print labels, printLabels looks up the person and
 * account in the background, queues a PDF request, and hands the bytes to a PrintThread that
 * writes them to a file and prints it. Database work runs on the app's IO executor and view work
 * on its main executor, and each step hands off to the next in that order.
 */
package com.cydatix.connect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.cydatix.App;
import com.cydatix.DataRepository;
import com.cydatix.brother.PdfPrint;
import com.cydatix.brother.PrintConstants;
import com.cydatix.brother.PrinterHelper;
import com.cydatix.brother.printprocess.BasePrint;
import com.cydatix.connect.fragments.MenuFragment;
import com.cydatix.db.AccountPersonManager;
import com.cydatix.db.Device;
import com.cydatix.db.DeviceManager;
import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;
import com.cydatix.helpers.Helper_API;
import com.cydatix.helpers.Helper_Firebase;
import com.cydatix.helpers.Helper_Translation;
import com.cydatix.helpers.Helper_Util;
import com.cydatix.objects.IJavascriptHandler;
import com.cydatix.ui.BaseActivity;
import com.cydatix.volley.PdfRequest;
import com.cydatix.volley.VolleyErrorHelper;
import com.cydatix.volley.VolleyRequestQueue;
import com.github.ybq.android.spinkit.SpinKitView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static copy of the application context so PrintThread, which is static and has no activity
     * reference, can find the files directory; onCreate, onResume and onRestoreInstanceState set
     * it, so it is null until this activity has been created.
     */
    private static Context appContext;

    /**
     * Time of the latest navigation decision, set on every path of overrideUrlLoading except
     * mailto; webViewLoadUrl sets it only while it is still null.
     */
    private Date mWebViewLastNavigated;
    /**
     * Pending WebView upload callback; each one must receive exactly one answer (a URI array or
     * null) before it is replaced or cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * "file:" URI string of the file the camera was asked to write, used in onActivityResult when
     * the result intent has no data.
     */
    private String mCameraPhotoPath;

    private SpinKitView mProgress;
    /**
     * Public and typed as BasePrint, but onCreate always assigns a PdfPrint, and printPdfBytes
     * casts back to PdfPrint on that basis.
     */
    public BasePrint mPdfPrint;
    private WebView mWebView;

    /**
     * Extra headers sent with every loadUrl; onResume and onRestoreInstanceState rewrite
     * Accept-Language to the translator's language.
     */
    private Map<String, String> mHeaders;
    /**
     * Bundle key that carries the WebView's current URL from onSaveInstanceState to
     * onRestoreInstanceState.
     */
    private static final String STATE_URL = "webviewUrl";
    private static final int PERMISSION_REQUEST_CAMERA = 0;

    /**
     * Request code that marks the chooser result in onActivityResult; any other code is passed to
     * super.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;



    /**
     * Decides for each navigation whether the WebView loads the URL itself (return false) or the
     * app handles it (return true).
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Runs on the network executor; the account manager is built with this activity and the
         * application context and refreshes the current active person and account.
         */
        private void refreshAccountToken(MainActivity act) {
            AccountPersonManager apm = new AccountPersonManager(act, getApplicationContext());
            // We need the active person/account refreshing
            apm.refreshToken(mActivePerson, mActiveAccount, true);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return overrideUrlLoading(url);
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return overrideUrlLoading(url);
        }

        /**
         * Checks are ordered: mailto first, then token expiry, then outside-app links. A match
         * returns true so the WebView does not load the URL itself.
         */
        private boolean overrideUrlLoading(String url) {

            // For URLs with "mailto:" open this in an intent for emails
            if (url.contains("mailto:")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(url));
                startActivity(Intent.createChooser(emailIntent, ""));
                return true;
            }

            // Check if we have expired account tokens, and refresh them in the background
            boolean accountTokenExpired = (
                    url.contains("?expired") ||
                    url.contains("login.flockapp.") ||
                    url.contains("login.staging.flockapp.")
            );

            // With no active account, load the person's redirect URI on expiry
            if (mActiveAccount == null) {
                // Without an account, only an expired-token URL is intercepted; the WebView goes
                // to the person's redirect URI and the title resets to the app name. Other URLs
                // fall through and load normally. This branch reads mActivePerson, which
                // restoreActivePerson sets.
                if (accountTokenExpired) {
                    webViewLoadUrl(mActivePerson.getRedirectUri());
                    setActionBarTitles(R.string.app_name, 0);
                    mWebViewLastNavigated = new Date();
                    return true;
                }

            // Otherwise, we need to check for certain URLs that we need opening in external apps
            } else if (accountTokenExpired) {
                // The refresh runs off the main thread; the expired URL is not loaded, so the page
                // stays where it was while the token refreshes.
                App app = (App) getApplication();
                app.getNetworkExecutor().execute(() -> refreshAccountToken(MainActivity.this));
                mWebViewLastNavigated = new Date();
                return true;

            // Check for non-connect donate/events/groups URLs
            } else if (!url.contains("/connect/") && (url.contains("/donate/") || url.contains("/events/") || url.contains("/groups/"))) {
                // Check for our "open-in-app" URLs
                String accountUrl = mActiveAccount.getUrl();
                // Only the active account's own donate/events/groups pages go to an outside app;
                // those paths on other sites fall through and load in the WebView.
                boolean shouldOpenInApp = (
                        url.contains(accountUrl + "/donate/") ||
                        url.contains(accountUrl + "/events/") ||
                        url.contains(accountUrl + "/groups/")
                );

                if (shouldOpenInApp) {
                    // Remove URL param 'source' if present
                    Uri uri = Uri.parse(url);
                    Set<String> params = uri.getQueryParameterNames();
                    Uri.Builder builder = uri.buildUpon().clearQuery();
                    // Rebuilds the query without "source" and keeps the other parameters in order.
                    // Example: account URL A and link A/events/5?source=app&id=3 become
                    // A/events/5?id=3.
                    if (!params.isEmpty()) {
                        for (String p : params) {
                            if (!p.equals("source")) {
                                builder.appendQueryParameter(p, uri.getQueryParameter(p));
                            }
                        }
                    }

                    // Send user to the chosen app to browse the content
                    uri = builder.build();
                    mWebViewLastNavigated = new Date();
                    // ACTION_VIEW lets the system choose an app (often a browser) for the cleaned
                    // URI; this activity stays open underneath.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            }

            // If there were no matches, then we can load the URL normally in this webView
            mWebViewLastNavigated = new Date();
            return false;
        }
    }



    // Get context for use statically
    public static Context getAppContext() {
        return appContext;
    }


    // Look up the WebView only when it isn't cached yet
    private WebView getWebView() {
        // Looks the view up again when nothing is cached or when the cached object's runtime class
        // is not exactly WebView.
        if (mWebView == null || mWebView.getClass() != WebView.class) {
            mWebView = findViewById(R.id.webview);
        }

        return mWebView;
    }


    // Close the menu, or go back to the last URL, otherwise logout
    private void goBack() {
        // An open menu takes the back action first; history and logout are only looked at when no
        // menu fragment was visible.
        if (menuScreenClose()) {
            return;
        }

        WebView webView = getWebView();
        // Logs the back/forward list before it changes, so the log shows the state the user went
        // back from.
        webViewLogHistory(webView);

        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no history left, going back ends the session instead of leaving the activity.
            logout();
        }
    }


    // Navigate the webView to the redirect URL for the given person
    private void loadPersonRedirect(Person person, ActionBar actionBar) {
        // Runs on the main thread after restoreActivePerson has read the person in the background;
        // the up arrow is hidden because this is the starting page.
        String url = Helper_API.webView_redirectUrl(person);
        WebView webView = getWebView();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // Loads straight through the WebView with the cached headers, so unlike webViewLoadUrl it
        // does not save the URL to the device record.
        webView.loadUrl(url, mHeaders);
    }


    // Request permissions to access the camera for uploading to file chooser
    private void initCameraPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.CAMERA);

        // Returns early when the camera is already granted, so the user is never asked twice.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Helper_Util.log_w("Camera permission is not granted. " +
            "Requesting permission");

        String[] permissions = new String[]{Manifest.permission.CAMERA};
        // When the platform says a rationale should be shown (the user has already denied once),
        // the code does nothing: no rationale is shown and no new request is made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // If permissions were previously denied, this should return true.
            // No need to request, as the user was already presented with a dialog.
        } else {
            // Request some sensitive permissions, e.g. camera
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CAMERA);
        }
    }


    /**
     * True only when the overlay is in the current layout and visible; back and menu actions treat
     * it as a blocking state.
     */
    private boolean isProgressOverlayVisible() {
        View overlay = findViewById(R.id.progress_overlay);
        return (overlay != null && overlay.getVisibility() == View.VISIBLE);
    }



    // Fire off a request for the checkin label PDF data
    private void fetchCheckinPdf(boolean isStaging, String sessionID, String param, String identifier, Account account, Person person, final Context context) {
        // Builds the query from the values as given. Example: session "42", param "child_id",
        // identifier "7" give session_id=42&child_id=7.
        String params = "session_id=" + sessionID + "&";
        params += param;
        params += "=" + identifier;

        // Staging inserts ".staging" after "api" and uses the ".net" domain; production uses
        // ".com".
        String url = "https://" +
                "api" + (isStaging ? ".staging" : "") + "." +
                "flockapp." + (isStaging ? "net" : "com") + ".example/" +
                "v1/" +
                "children/checkin_pdf" +
                "?" + params;
        // Auth headers are built from the account identifier and the person's token; a stale token
        // shows up here as a Volley error.
        Map<String, String> headers = Helper_API.get_headers(account.getIdentifier(true), person.getAuthToken());

        // Volley calls both listeners on the main thread; success passes the raw PDF bytes on to
        // printing, and failure shows a dialog on the given context.
        PdfRequest request = new PdfRequest(
            Request.Method.GET, url, headers,
            // Success listener:
            this::printPdfBytes,
            // Error listener:
            error -> showPdfFetchError(url, context, error));

        VolleyRequestQueue
            .getInstance(this.getApplicationContext())
            .addToRequestQueue(request);
    }


    /**
     * Shows the action bar right away on the main thread; clearing the data is pushed to the IO
     * executor because it touches the database.
     */
    private void logout() {
        // Clear the active person
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        App app = (App) getApplication();
        DataRepository repo = app.getRepository();
        app.getIOExecutor().execute(() -> clearSessionData(repo, app));
    }


    /**
     * Order matters: the device data and active flags are cleared first, and only then does the
     * main thread leave. LoginListActivity therefore starts with no active person.
     */
    private void clearSessionData(DataRepository repo, App app) {
        // Clear the active device data
        DeviceManager.delete(mActivity);

        // Clear the active person, and go to LoginList
        Helper_Util.log("MainActivity::logout -> PersonDao::unsetAllActive - Unsetting all active people");
        repo.getPersonDao().unsetAllActive();
        // Activity work must happen on the main thread, so the switch is posted back to the main
        // executor.
        app.getMainExecutor().execute(this::returnToLoginList);
    }


    private void returnToLoginList() {
        Intent return_intent = new Intent(mActivity, LoginListActivity.class);
        startActivity(return_intent);
        // Finishing removes this activity so going back from the login list cannot show the old
        // session's page.
        finish();
    }


    /**
     * Hides the home and up buttons while the menu covers the content, then reads the account
     * colour and URL in the background.
     */
    private void menuScreenOpen() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        App app = (App) getApplication();
        app.getIOExecutor().execute(() -> showMenuForAccount(app));
    }


    private void showMenuForAccount(App app) {
        // With no active account, no menu is shown; the menu button's title has already changed to
        // close, though.
        if (mActiveAccount != null) {
            int primaryColor = mActiveAccount.getPrimaryColor(getApplicationContext());
            String accountUrl = mActiveAccount.getUrl();
            app.getMainExecutor().execute(() -> showMenuFragment(primaryColor, accountUrl));
        }
    }


    /**
     * Builds a new menu fragment each time, with the account colour and URL as arguments, and puts
     * it into menu_container on a named back-stack entry.
     */
    private void showMenuFragment(int primaryColor, String accountUrl) {
        Bundle bundle = new Bundle();
        bundle.putInt("color", primaryColor);
        bundle.putString("account_url", accountUrl);

        Fragment menuObj = new MenuFragment();
        menuObj.setArguments(bundle);

        if (menuObj.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(menuObj);
            transaction.commit();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
            R.animator.fragment_slide_left_exit,
            R.animator.fragment_slide_right_enter,
            R.animator.fragment_slide_right_exit);
        transaction.replace(R.id.menu_container, menuObj);
        // The "menu_screen" name lets menuScreenClose pop exactly this entry, including any
        // entries above it.
        transaction.addToBackStack("menu_screen");
        // Posted after the background read, possibly once the activity has saved its state
        transaction.commitAllowingStateLoss();
    }


    /**
     * Returns true only when a visible fragment was found in menu_container and popped, which
     * tells goBack that the back action was used.
     */
    protected Boolean menuScreenClose() {
        boolean findFrag = false;
        ActionBar actionBar = getSupportActionBar();

        Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_container);
        if (menuFragment != null && menuFragment.isVisible()) {
            findFrag = true;
        }

        if (findFrag) {
            if (actionBar != null) {
                // The up arrow comes back only when the current title differs from the app name,
                // the same rule onCreate uses.
                actionBar.setDisplayHomeAsUpEnabled(!mTitle.equals(getString(R.string.app_name)));
                actionBar.setDisplayShowHomeEnabled(true);
            }
            // Rebuilding the options menu runs onCreateOptionsMenu again, which resets the button
            // title from close to menu.
            supportInvalidateOptionsMenu();
            getSupportFragmentManager().popBackStack("menu_screen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Show the action bar again after 500 ms
        new Handler(Looper.myLooper()).postDelayed(this::showActionBar, 500);

        // The delayed action-bar show is posted even when no menu was open.
        return findFrag;
    }


    private void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }


    /**
     * Produces a name of the form JPEG_yyyyMMdd_HHmmss.jpg in the app's internal files directory;
     * the file is not created here, the camera app creates it through the content URI.
     */
    private File createImageFile() {
        // Create an image file name
        @SuppressLint("SimpleDateFormat")
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", mTranslator.getLocale()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";
        return new File(getFilesDir(), imageFileName);
    }


    private void progressSpinnerHide() {
        // Only called from onProgressChanged after progressSpinnerShow in the same call, so
        // mProgress has already been looked up.
        mProgress.setVisibility(View.INVISIBLE);
    }


    private void progressSpinnerShow() {
        // The spinner is looked up and given the brand colour once, on the first progress event,
        // and then reused.
        if (mProgress == null) {
            mProgress = findViewById(R.id.progress_spinner);
            int brandColor = getBrandColor();
            mProgress.setColor(brandColor);
        }
        mProgress.setVisibility(View.VISIBLE);
    }


    private void printPdfBytes(byte[] data) {
        // Starts a new thread for each PDF response, so file writing and printing stay off the
        // main thread where Volley delivers.
        PdfPrint pdfPrint = (PdfPrint) mPdfPrint;
        PrintThread printThread = new PrintThread(pdfPrint, data);
        printThread.start();
    }


    private void showPdfFetchError(String url, Context context, VolleyError error) {
        // The readable message is shown to the user, and the raw error goes to both logs along
        // with the URL that failed.
        String errMsg = VolleyErrorHelper.getMessage(error, mActivity);
        Helper_Firebase.log_e(error);
        Helper_Util.log("Unable to fetch checkin (" + url + ") label pdf: " + errMsg, error);

        // Built on the context passed in from printLabels; the OK button only dismisses the
        // dialog.
        new AlertDialog.Builder(context)
            .setTitle(mTranslator.getTranslation(R.string.error_unexpected))
            .setMessage(errMsg)
            .setPositiveButton(mTranslator.getTranslation(R.string.ok), (dialog, which) -> {})
            .create()
            .show();
    }


    /**
     * Returns null when printing is off, when the saved port (the network port if unset) is not
     * Bluetooth, or when getting the adapter throws IllegalArgumentException.
     */
    BluetoothAdapter getBluetoothAdapter() {
        if (!PrinterHelper.isPrinterEnabled(this)) {
            return null;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String modelPort = prefs.getString("port", PrintConstants.Port.NET);
        if (PrintConstants.Port.isBluetooth(modelPort)) {
            try {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // A disabled adapter triggers a system request to turn it on, but the adapter is
                // still returned without waiting for the user's answer.
                if (btAdapter != null && !btAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(enableBtIntent);
                }
                return btAdapter;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        return null;
    }


    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void webViewSetSettings() {
        // Called from onCreate and again from onRestoreInstanceState; each call installs fresh
        // client objects on the same WebView.
        WebView webView = getWebView();

        // Remote debugging of the page only in a debuggable build
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Allow Javascript in the app
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // Set the handler for Javascript callbacks
        webView.addJavascriptInterface(new IJavascriptHandler(this), "android");

        // Set code to run when navigating, etc.
        webView.setWebViewClient(new MyWebViewClient());

        // Set overrides for progress and file chooser
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // A progress of 100 or more is also above 0, so show runs first and hide then
                // hides it in the same call.
                if (progress > 0) {
                    progressSpinnerShow();
                }
                if (progress >= 100) {
                    progressSpinnerHide();
                }
            }

            // For API 21 (Android 5.0) and higher -
            // Supports file selection in file chooser for uploads
            // Supports image capture (camera) in file chooser for uploads
            @Override
            public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams)
            {
                // An older callback that was never answered gets null first, which ends that
                // earlier request before the new one is kept.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                // Add image capture support to file chooser
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Camera output is set up only if some app can take the capture intent. The
                // content URI comes from the FileProvider authority packageName + ".fileprovider",
                // and the write grant lets the camera app write the file.
                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = createImageFile();

                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    cameraIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", photoFile));
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // Add file picker support to file chooser
                Intent filePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                filePickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // The main chooser intent picks openable images only; the camera capture is
                // offered beside it as an extra initial intent.
                filePickerIntent.setType("image/*");

                Intent[] intentArray = new Intent[]{
                    cameraIntent
                };

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, filePickerIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, mTranslator.getTranslation("Select Photo"));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // The result comes back in onActivityResult under INPUT_FILE_REQUEST_CODE;
                // returning true tells the WebView the app will answer the callback.
                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                return true;
            }
        });
    }


    /**
     * Called on the main thread; the database lookup of the active person and account is pushed to
     * the IO executor, and the request is queued back on the main executor.
     */
    public void printLabels(final String sessionId, final String param, final String id) {
        App app = (App) getApplication();
        DataRepository repo = app.getRepository();

        app.getIOExecutor().execute(() -> requestCheckinLabels(repo, app, sessionId, param, id, this));
    }


    private void requestCheckinLabels(DataRepository repo, App app, String sessionId, String param, String id, final Context context) {
        // Returns without any message when there is no active person or their account is missing,
        // so no request is made.
        Person person = repo.getPersonDao().getActive();
        if (person == null) {
            return;
        }

        // Find the account for the active person
        boolean isStaging = person.isStaging();
        Account account = repo.getAccountDao().get(person.getAccountId());
        if (account == null) {
            return;
        }

        // Volley's queue and the dialog context are used on the main thread, so the fetch is
        // posted there with the values read in the background.
        app.getMainExecutor().execute(() -> fetchCheckinPdf(isStaging, sessionId, param, id, account, person, context));
    }


    // Set the primary and secondary app titles
    public void setAppTitles(String primaryTitle, String secondaryTitle) {
        // Public route to the inherited title setter; both strings go through unchanged.
        actionBarSetTitles(primaryTitle, secondaryTitle);
    }


    // Write navigation history to log
    private void webViewLogHistory(WebView webView) {
        // Works on a copy of the history, so the log does not change the live list; positions are
        // printed from 1, so current index 2 prints "currentItem = 3".
        WebBackForwardList webHistory = webView.copyBackForwardList();
        Helper_Util.log("WebBackForwardList (currentItem = " + (webHistory.getCurrentIndex() + 1) + "):");
        for (int i = 0; i < webHistory.getSize(); i++) {
            WebHistoryItem item = webHistory.getItemAtIndex(i);
            if (item != null) {
                Helper_Util.log((i + 1) + ". " + item.getUrl());
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a result with no pending upload callback, go to the default
        // handling.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
             super.onActivityResult(requestCode, resultCode, data);
             return;
        }

        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            // A cancelled chooser leaves results null, which tells the WebView the upload was
            // dropped.
            String dataString = data == null ? null : data.getDataString();
            if (dataString == null) {
                // If there is not data
                // then check if there is
                // a pending camera request.
                if (mCameraPhotoPath != null) {
                    // No data string after RESULT_OK is taken as a camera capture, answered with
                    // the file URI set in onShowFileChooser.
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                // If there is data
                // then it must be the file chosen
                results = new Uri[]{Uri.parse(dataString)};
            }
        }

        mFilePathCallback.onReceiveValue(results);
        // Clearing after answering means a later chooser will not answer this callback a second
        // time.
        mFilePathCallback = null;
        return;
    }


    @Override
    public void onBackPressed() {
        // While the overlay is visible, back logs out instead of moving through the page history.
        if (isProgressOverlayVisible()) {
            logout();
        } else {
            goBack();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so PrintThread can use getAppContext once a print starts.
        appContext = getApplicationContext();

        // Persist the spinner color
        int brandColor = getBrandColor();
        // Saves the brand colour under "spinnerColor" in the default preferences.
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit().putInt("spinnerColor", brandColor)
            .apply();

        // Create the label printer manager
        mPdfPrint = new PdfPrint(this, getSupportFragmentManager(), getBluetoothAdapter());

        // Initialise the layout
        setContentView(R.layout.webview_activity);

        // Modify the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowTitleEnabled(true);
            // Same up-arrow rule as menuScreenClose: it is shown only when the title is not the
            // app name.
            actionBar.setDisplayHomeAsUpEnabled(!mTitle.equals(getString(R.string.app_name)));
        }

        // Check for an intent parameter to display the "welcome message"
        int welcomeMsgID = getIntent().getIntExtra(WELCOME_MESSAGE, 0);
        if (welcomeMsgID != 0) {
            // The extra is removed so a later onCreate that reads the same intent does not show
            // the welcome snackbar again.
            getIntent().removeExtra(WELCOME_MESSAGE);
            snackbar(welcomeMsgID);
        }

        // Set the basic WebView settings/callbacks
        webViewSetSettings();

        // Get headers for web view requests, will save having to recreate these each time
        mHeaders = Helper_API.webView_getHeaders(mActivity);

        // Restore active person and account
        if (savedInstanceState == null) {
            // Only a fresh start loads the person's redirect page; after recreation,
            // onRestoreInstanceState reloads the saved URL instead.
            App app = (App) getApplication();
            DataRepository repo = app.getRepository();
            app.getIOExecutor().execute(() -> restoreActivePerson(repo, app, actionBar));
        }

        // Check for camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // initCameraPermissions checks the grant again itself, so this outer check only skips
            // the call.
            initCameraPermissions();
        }
    }


    /**
     * Runs on the IO executor and sets the inherited person and account fields there; the page
     * load is then posted to the main thread.
     */
    private void restoreActivePerson(DataRepository repo, App app, ActionBar actionBar) {
        Person person = repo.getPersonDao().getActive();
        if (person != null) {
            mActivePerson = person;
            // The account can come back null, and overrideUrlLoading then uses its no-account
            // branch for this person.
            mActiveAccount = repo.getAccountDao().get(person.getAccountId());
            app.getMainExecutor().execute(() -> loadPersonRedirect(person, actionBar));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        MenuItem item = menu.findItem(R.id.menu_btn);
        // The title is translated, and onOptionsItemSelected compares it with the translated
        // strings to decide between opening and closing.
        item.setTitle(mTranslator.getTranslation(R.string.menu));

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Block navigation if the progress overlay is visible
        if (isProgressOverlayVisible()) {
            // The overlay blocks every menu and home action by consuming the event.
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;

        } else if (item.getItemId() == R.id.menu_btn) {
            // Change menu button text and set to action
            if (item.getTitle().toString().equals(mTranslator.getTranslation(R.string.menu))) {
                menuScreenOpen();
                item.setTitle(mTranslator.getTranslation(R.string.close));
            } else if (item.getTitle().toString().equals(mTranslator.getTranslation(R.string.close))) {
                menuScreenClose();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Re-init context of activity and a few vars just in case
        mActivity = MainActivity.this;
        appContext = getApplicationContext();

        // Re-generate some HTTP headers if needed
        if (mHeaders == null || mHeaders.isEmpty()) {
            // Rebuilt only if lost; in either case the language header is then set to the
            // translator's current language, which can differ after returning to the app.
            mHeaders = Helper_API.webView_getHeaders(mActivity);
        }
        mHeaders.remove("Accept-Language");
        mHeaders.put("Accept-Language", mTranslator.getLanguage());

        // Show the action bar when switching to the app
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs before the restored page loads so the header helpers and translator have a live
        // activity reference.
        mActivity = MainActivity.this;
        appContext = getApplicationContext();

        if (mTranslator == null) {
            mTranslator = new Helper_Translation(mActivity);
        }

        // Re-generate the HTTP headers
        mHeaders = Helper_API.webView_getHeaders(mActivity);
        mHeaders.remove("Accept-Language");
        mHeaders.put("Accept-Language", mTranslator.getLanguage());

        // Read the stored URL
        String url = savedInstanceState.getString(STATE_URL);

        // Restore main WebView
        webViewSetSettings();
        // Settings are reapplied before loading so the restored page gets the JavaScript bridge
        // and navigation client.
        webViewLoadUrl(url);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Store the currently active URL
        outState.putString(STATE_URL, getWebView().getUrl());

        // Super call must be last in method
        super.onSaveInstanceState(outState);
    }


    // Set the action bar primary title
    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title becomes an empty primary title, and the secondary title is always
        // cleared.
        String primaryTitle = title != null && title.length() > 0 ? title.toString() : "";
        String secondaryTitle = "";
        actionBarSetTitles(primaryTitle, secondaryTitle);
    }


    // Allow the user to quickly load a URL in the webView
    // and pass through the necessary custom headers
    public void webViewLoadUrl(String url) {
        // Saves the URL on the stored device record before loading, so the last requested page is
        // kept across sessions.
        final Device device = DeviceManager.get(mActivity);
        device.setCurrentUrl(url);
        device.saveChanges(mActivity);

        final WebView webView = getWebView();

        // Re-generate some HTTP headers if needed
        if (mHeaders == null || mHeaders.isEmpty()) {
            mHeaders = Helper_API.webView_getHeaders(mActivity);
        }

        // Track when the webView was first navigated
        if (mWebViewLastNavigated == null) {
            // Only the first load sets this here; later timestamps come from overrideUrlLoading.
            mWebViewLastNavigated = new Date();
        }

        webView.loadUrl(url, mHeaders);
        webViewLogHistory(webView);
    }

    /**
     * Writes the fetched PDF to a fixed file in the app's files directory and prints every page of
     * it off the main thread.
     */
    private static class PrintThread extends Thread {
        private final byte[] mPdfBytes;
        private final String mPdfFilePath;
        private final PdfPrint mPdfPrint;
        /**
         * The folder and file names are fixed, so each print overwrites the previous label file.
         */
        private static final String PDF_FOLDER_NAME = "labels";
        private static final String PDF_FILE_NAME = "tmp.pdf";

        public PrintThread(PdfPrint pdfPrint, byte[] data) {
            mPdfBytes = data;
            // Reads the files directory through the static context, so MainActivity must have been
            // created before a thread is built.
            mPdfFilePath = MainActivity.getAppContext().getFilesDir().getAbsolutePath();
            mPdfPrint = pdfPrint;
        }

        @Override
        public void run() {
            try {
                // A null response body ends the thread quietly without touching the file.
                if (mPdfBytes == null) {
                    return;
                }

                // Write the file
                File cachePdf = createCachePdf();
                if (cachePdf != null) {
                    try {
                        // FileOutputStream truncates the existing tmp.pdf, so no bytes from an
                        // earlier, longer label stay behind.
                        OutputStream outputStream = new FileOutputStream(cachePdf);
                        outputStream.write(mPdfBytes);
                        outputStream.flush();
                        outputStream.close();

                        // Print the file
                        File dir = new File(mPdfFilePath, PDF_FOLDER_NAME);
                        File file = new File(dir, PDF_FILE_NAME);
                        if (file.exists()) {
                            String path = file.getAbsolutePath();
                            // Prints only when the helper accepts the path as a PDF; otherwise the
                            // thread ends without printing.
                            if (PrinterHelper.isPdfFile(path)) {
                                mPdfPrint.setFiles(path);
                                // Sets the page range from 1 up to the page count the printer
                                // object reads from the file, so every page is printed.
                                mPdfPrint.setPrintPage(1, mPdfPrint.getPdfPages(path));
                                mPdfPrint.print();
                            }
                        }
                    } catch (Exception e) {
                        Helper_Util.log("Error downloading labels: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Helper_Util.log("Unable to fetch checkin label pdf!");
                e.printStackTrace();
            }
        }

        /**
         * Creates the labels folder and an empty tmp.pdf when they are missing; returns null if
         * either step fails, so run skips writing.
         */
        private File createCachePdf() {
            boolean success = true;

            File labelsDir = new File(mPdfFilePath, PDF_FOLDER_NAME);
            if (!labelsDir.exists()) {
                success = labelsDir.mkdirs();
            }

            // An existing file is reused as it is; createNewFile is only tried when the file is
            // absent, so its false result means a real failure.
            File cachePdf = success ? new File(labelsDir, PDF_FILE_NAME) : null;
            if (cachePdf != null && !cachePdf.exists()) {
                try {
                    success = cachePdf.createNewFile();
                } catch (IOException e) {
                    Helper_Util.log("Error creating label PDF file: " + e.getMessage());
                    success = false;
                }
            }

            return success ? cachePdf : null;
        }
    }
}
