/*
 * Covers MainActivity as a web shell: the URL and headers it loads for the signed-in account, how
 * its WebViewClient routes links, back handling and logout, the file chooser, the bridge's
 * app-data message and the menu built from it, and the token refresh that follows an expired page.
 * openMain seeds one account with a signed-in person, builds the activity, waits until a URL is
 * loaded and the active account is set, then clears recorded started activities so each test's
 * nextStartedActivity sees only what the test itself caused. The controller field lets tests
 * recreate, stop and resume the screen, and holdDatabase with awaitDatabase brackets steps that
 * must happen while database work is held back.
 */
package com.cydatix.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydatix.ApiTestBase;
import com.cydatix.brother.PrinterSettingsActivity;
import com.cydatix.connect.fragments.MenuFragment;
import com.cydatix.db.DeviceManager;
import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;
import com.cydatix.objects.IJavascriptHandler;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainScreenTest extends ApiTestBase {

    private Account grace;
    private Person ann;
    private ActivityController<MainActivity> controller;
    /**
     * The permission request made during startup, captured in openMain before later steps could
     * record another.
     */
    private ShadowActivity.PermissionsRequest permissionRequest;

    private MainActivity openMain(Intent intent) throws Exception {
        grace = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        ann = storeSignedInPerson(grace);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Both a loaded URL and an active account are needed before tests inspect the web view or
        // the menu.
        await(() -> web(activity).getLastLoadedUrl() != null && activity.mActiveAccount != null);
        permissionRequest = shadowOf(activity).getLastRequestedPermission();
        // Clears startup launches so they are not mistaken for ones a test triggers.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private MainActivity openMain() throws Exception {
        return openMain(new Intent(app, MainActivity.class));
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /**
     * Opens the menu the way the toolbar does: fills a RoboMenu through onCreateOptionsMenu,
     * selects menu_btn and waits for the menu list view.
     */
    private ListView openMenu(MainActivity activity) {
        Menu options = new RoboMenu(activity);
        activity.onCreateOptionsMenu(options);
        activity.onOptionsItemSelected(options.findItem(R.id.menu_btn));
        await(() -> activity.findViewById(R.id.menu_item_list) != null);
        return activity.findViewById(R.id.menu_item_list);
    }

    @Test
    public void loadsTheRedirectUrlWithHeadersAndShowsTheWelcome() throws Exception {
        MainActivity activity = openMain(new Intent(app, MainActivity.class).putExtra("welcome_message", R.string.account_added));

        String url = web(activity).getLastLoadedUrl();
        // The start URL is the account's /connect page with device and IP parameters and a
        // redirect back to /connect.
        assertTrue(url, url.startsWith("https://grace.cydatix.example/connect?device=app-android&ip_address="));
        assertTrue(url, url.endsWith("&redirect_uri=/connect"));
        // Both app headers are sent with the value Android.
        assertEquals("Android", web(activity).getLastAdditionalHttpHeaders().get("X-App-Connect"));
        assertEquals("Android", web(activity).getLastAdditionalHttpHeaders().get("X-App-OS"));
        assertTrue(showsText(activity.getWindow().getDecorView(), activity.getString(R.string.account_added)));
        // The camera is the only permission asked for at startup.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, permissionRequest.requestedPermissions);
    }

    @Test
    public void linkRulesSendMailOutsideLinksAndExpiredPages() throws Exception {
        MainActivity activity = openMain();
        WebView webView = activity.findViewById(R.id.webview);

        // mailto links are consumed and handed to a chooser that wraps an ACTION_SENDTO intent.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:office@grace.example"));
        Intent mail = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());

        // A page of the account's host outside /connect opens externally with source=app removed,
        // so "?source=app&day=2" becomes "?day=2".
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "https://grace.cydatix.example/events/5?source=app&day=2"));
        Intent outside = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://grace.cydatix.example/events/5?day=2", outside.getDataString());

        // /connect pages of the account's host and pages of other hosts stay in the web view and
        // start nothing.
        assertFalse(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "https://grace.cydatix.example/connect/events/5"));
        assertFalse(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/events/5"));
        assertNull(nextStartedActivity());

        // An expired /connect page is consumed and triggers a token refresh that updates the
        // stored name to "Ann Example" and loads the SSO URL for ann.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "https://grace.cydatix.example/connect?expired"));
        await(() -> "Ann Example".equals(db(() -> app.getRepository().getPersonDao().get(ann.getId())).getName()));
        await(() -> web(activity).getLastLoadedUrl().startsWith("https://grace.cydatix.example/connect/sso?user=ann"));
    }

    @Test
    public void backGoesThroughHistoryThenLogsOut() throws Exception {
        MainActivity activity = openMain();
        // With history, back only steps back once.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());

        // Without history, back logs out: no active person, an empty stored URL and the login list
        // started.
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        await(activity::isFinishing);
        assertEquals(LoginListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertNull(db(() -> app.getRepository().getPersonDao().getActive()));
        assertEquals("", DeviceManager.get(app).getCurrentUrl());
    }

    @Test
    public void urlSurvivesRecreation() throws Exception {
        MainActivity activity = openMain();
        activity.webViewLoadUrl("https://grace.cydatix.example/rota");

        // The loaded URL is restored after the activity is recreated.
        MainActivity recreated = controller.recreate().get();
        assertEquals("https://grace.cydatix.example/rota", web(recreated).getLastLoadedUrl());
    }

    @Test
    public void fileChooserHandsThePickedImageToThePage() throws Exception {
        MainActivity activity = openMain();
        // An image-capture handler must resolve for the chooser to offer the camera.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // One-element holder so the lambda can record what the callback receives.
        Uri[][] received = new Uri[1][];
        web(activity).getWebChromeClient().onShowFileChooser(activity.findViewById(R.id.webview), value -> received[0] = value, null);

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The capture intent writes into a content URI and grants write permission on it.
        assertEquals("content", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Uri picked = Uri.parse("content://media/images/7");
        // The picked URI reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }

    @Test
    public void appDataSetsTitlesAndTheMenuListsItsItemsInOrder() throws Exception {
        MainActivity activity = openMain();
        IJavascriptHandler bridge = (IJavascriptHandler) web(activity).getJavascriptInterface("android");
        // The menu is itself a JSON string inside the message, hence the double escaping.
        bridge.setData("{\"type\": \"app-data\", \"page_title\": \"Rota\", \"page_subtitle\": \"This week\", \"menu\": "
                + "\"{\\\"navigation\\\": {\\\"rota\\\": {\\\"name\\\": \\\"Rota\\\", \\\"url\\\": \\\"/rota\\\", \\\"icon\\\": \\\"f073\\\", \\\"order\\\": \\\"2\\\", \\\"active\\\": true},"
                + " \\\"give\\\": {\\\"name\\\": \\\"Give\\\", \\\"url\\\": \\\"https://give.example/grace\\\", \\\"icon\\\": \\\"f4c0\\\", \\\"order\\\": \\\"1\\\"}}}\"}");
        await(() -> "Rota".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
        assertEquals("This week", activity.getSupportActionBar().getSubtitle().toString());
        // setAppTitles replaces the subtitle set by the message.
        activity.setAppTitles("Rota", "Next week");
        assertEquals("Next week", activity.getSupportActionBar().getSubtitle().toString());

        ListView menu = openMenu(activity);
        // Items are ordered by their order field, not by position in the JSON: Give with order 1
        // comes before Rota with order 2.
        assertEquals(2, menu.getAdapter().getCount());
        View first = menu.getAdapter().getView(0, null, menu);
        View second = menu.getAdapter().getView(1, null, menu);
        assertEquals("Give", ((TextView) first.findViewById(R.id.text1)).getText().toString());
        // The icon code "f4c0" is shown as the single character U+F4C0.
        assertEquals("\uf4c0", ((TextView) first.findViewById(R.id.icon1)).getText().toString());
        // The item marked active is drawn in the account's primary color.
        assertEquals(grace.getPrimaryColor(app), ((TextView) second.findViewById(R.id.text1)).getCurrentTextColor());

        // The relative "/rota" is resolved against the account URL and loaded in the web view,
        // while the absolute URL on another host opens an external activity.
        menu.performItemClick(second, 1, 1);
        assertEquals("https://grace.cydatix.example/rota", web(activity).getLastLoadedUrl());
        menu.performItemClick(first, 0, 0);
        assertEquals("https://give.example/grace", nextStartedActivity().getDataString());
    }

    @Test
    public void supportWritesMailAndPrinterSettingsOpen() throws Exception {
        MainActivity activity = openMain();
        openMenu(activity);

        activity.findViewById(R.id.support_btn).performClick();
        Intent mail = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The support mail carries the account and user names in its text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Account: grace\nUser: ann\n"));

        activity.findViewById(R.id.printer_btn).performClick();
        // The printer button opens the printer settings screen.
        assertEquals(PrinterSettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountsSetsEveryoneInactive() throws Exception {
        MainActivity activity = openMain();
        openMenu(activity);

        // Switching accounts only clears the active flag; the person stays stored, so the count is
        // still 1.
        activity.findViewById(R.id.switch_account_btn).performClick();
        await(activity::isFinishing);
        assertEquals(LoginListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertNull(db(() -> app.getRepository().getPersonDao().getActive()));
        assertEquals(1, (int) db(() -> app.getRepository().getPersonDao().count()));
    }

    @Test
    public void logOutDeletesTheActivePersonAfterConfirming() throws Exception {
        MainActivity activity = openMain();
        openMenu(activity);

        // Logging out asks first and, once confirmed, deletes the person, leaving a count of 0.
        activity.findViewById(R.id.logout_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.log_out_desc), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals(LoginListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(0, (int) db(() -> app.getRepository().getPersonDao().count()));
    }

    @Test
    public void aMenuWithoutArgumentsTakesTheAccountUrlFromTheDatabase() throws Exception {
        MainActivity activity = openMain();
        com.cydatix.db.Device device = DeviceManager.get(activity);
        // Navigation is saved on the device record, since a MenuFragment created without arguments
        // must read it from there.
        device.setNavigation("{\"navigation\": {\"rota\": {\"name\": \"Rota\", \"url\": \"/rota\"}}}");
        device.saveChanges(activity);
        // The menu view is awaited while this latch is still up, and the item is clicked only
        // after it is counted down and awaitDatabase returns.
        CountDownLatch databaseHeld = holdDatabase();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.menu_container, new MenuFragment()).commit();
        await(() -> activity.findViewById(R.id.menu_item_list) != null);
        databaseHeld.countDown();
        awaitDatabase();

        ListView menu = activity.findViewById(R.id.menu_item_list);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        // The relative URL from the stored navigation is resolved against the account URL.
        assertEquals("https://grace.cydatix.example/rota", web(activity).getLastLoadedUrl());
    }

    @Test
    public void tokenRefreshOfflineOrRefusedHidesTheOverlay() throws Exception {
        MainActivity activity = openMain();
        WebView webView = activity.findViewById(R.id.webview);
        View overlay = activity.findViewById(R.id.progress_overlay);
        // While offline, an expired page still fires the refresh.
        setOnline(false);
        web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "https://grace.cydatix.example/connect?expired");
        // The overlay ends fully hidden, both gone and at alpha 0.
        await(() -> overlay.getVisibility() == View.GONE && overlay.getAlpha() == 0f);
        // An offline refresh changes nothing: the name and the active flag stay as stored.
        Person kept = db(() -> app.getRepository().getPersonDao().get(ann.getId()));
        assertEquals("Name of ann", kept.getName());
        assertTrue(kept.getActive());

        setOnline(true);
        // With the token set to "refused", the refresh ends with the person inactive and the
        // overlay hidden again.
        activity.mActivePerson.setAuthToken("refused");
        web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "https://grace.cydatix.example/connect?expired");
        await(() -> !db(() -> app.getRepository().getPersonDao().get(ann.getId())).getActive());
        await(() -> overlay.getVisibility() == View.GONE);
    }

    @Test
    public void aMenuOpenedAsTheScreenStopsIsThereOnReturn() throws Exception {
        MainActivity activity = openMain();
        // The menu is opened while database work is held back, and the screen is stopped before
        // that work is let go.
        CountDownLatch databaseHeld = holdDatabase();
        Menu options = new RoboMenu(activity);
        activity.onCreateOptionsMenu(options);
        activity.onOptionsItemSelected(options.findItem(R.id.menu_btn));
        controller.pause().stop();

        databaseHeld.countDown();
        awaitDatabase();
        // After the screen resumes, the menu list still appears.
        controller.start().resume();
        await(() -> activity.findViewById(R.id.menu_item_list) != null);
    }
}
