/*
 * Robolectric tests that drive the sign-in form of LoginListActivity against the test server of
 * ApiTestBase, then check the screen that follows, any dialog shown and what was written to the
 * app's database. Most tests open the form with openLoginForm, fill and submit it with signIn, and
 * read any error with latestDialogMessage. The last two tests skip the form: they store an expired
 * person and then launch, which checks the token refresh done at start. Work runs off the test
 * thread, so results are polled with await instead of being read at once.
 */
package com.cydatix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.cydatix.ApiTestBase;
import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends ApiTestBase {

    /**
     * The form appears after the activity starts, so this polls until the account field can be
     * found; callers can then fill it straight away.
     */
    private LoginListActivity openLoginForm() {
        LoginListActivity activity = launch();
        await(() -> activity.findViewById(R.id.loginAccount) != null);
        return activity;
    }

    /**
     * All three fields are set before Go is clicked, because the click reads whatever the fields
     * hold at that moment.
     */
    private void signIn(LoginListActivity activity, String account, String username, String password) {
        ((EditText) activity.findViewById(R.id.loginAccount)).setText(account);
        ((EditText) activity.findViewById(R.id.loginUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.loginGo).performClick();
    }

    /**
     * Gives null while no alert dialog has been shown, so tests can poll it until an error dialog
     * arrives.
     */
    private String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void rightPasswordStoresAccountAndPersonAndOpensMain() {
        LoginListActivity activity = openLoginForm();
        signIn(activity, "Grace", "ann", "pass-ann-1");

        // Sign-in finishes off the test thread, so waiting for the activity to finish is what
        // makes the started intent safe to read.
        await(activity::isFinishing);
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The extra holds a string resource id; the default of 0 makes a missing extra fail the
        // assertion.
        assertEquals(R.string.account_added, main.getIntExtra("welcome_message", 0));
        assertTrue(showsText(activity.getWindow().getDecorView(), activity.getString(R.string.account_added)));

        Person person = db(() -> app.getRepository().getPersonDao().getActive());
        Account account = db(() -> app.getRepository().getAccountDao().getActive());
        assertEquals("ann", person.getUsername());
        // The stored token expiry must lie in the future for a fresh sign-in.
        assertTrue(person.getAuthTokenExpires().getTime() > System.currentTimeMillis());
        // The account was typed as "Grace" but is stored as "grace", so the identifier is
        // lower-cased before it is saved.
        assertEquals("grace", account.getIdentifier());
        assertEquals("Grace Church", account.getName());
        // The colour is kept as six hex digits with no leading hash.
        assertEquals("2a7a3b", account.getPrimaryColor());
    }

    @Test
    public void stagingSignInIsStoredAndThenRecognised() {
        LoginListActivity activity = openLoginForm();
        signIn(activity, "grace.staging", "ben", "pass-ben-2");
        await(activity::isFinishing);
        // getStaging looks the person up by username and the full staging identifier,
        // "grace.staging".
        Person ben = db(() -> app.getRepository().getPersonDao().getStaging("ben", "grace.staging"));
        assertTrue(ben.isStaging());
        assertEquals("grace.staging", db(() -> app.getRepository().getAccountDao().getActive()).getIdentifier());

        // Clearing every active flag means the second sign-in must pick ben out again for the
        // later checks to pass.
        db(() -> { app.getRepository().getPersonDao().unsetAllActive(); return null; });
        // The account and username extras name a person who is already stored.
        Intent intent = new Intent(app, LoginListActivity.class).putExtra("account", "grace.staging").putExtra("username", "ben");
        LoginListActivity again = Robolectric.buildActivity(LoginListActivity.class, intent).setup().get();
        // The password differs from the first sign-in, yet the test expects the stored ben to be
        // reused.
        signIn(again, "grace.staging", "ben", "not-checked-again");
        await(again::isFinishing);
        assertEquals(ben.getId(), db(() -> app.getRepository().getPersonDao().getActive()).getId());
        // A count of 1 shows the second sign-in added no duplicate person.
        assertEquals(1, (int) db(() -> app.getRepository().getPersonDao().count()));
    }

    @Test
    public void offlineSignInShowsNoInternet() {
        LoginListActivity activity = openLoginForm();
        // Going offline only after the form has opened means the form loads normally and only the
        // sign-in attempt sees no connection.
        setOnline(false);
        signIn(activity, "grace", "ann", "pass-ann-1");

        // There is no await here, so the dialog must already be up when the click returns.
        assertEquals(activity.getString(R.string.no_internet_desc), latestDialogMessage());
        // Null means the failed attempt started no activity.
        assertNull(nextStartedActivity());
    }

    @Test
    public void aPersonAlreadyStoredIsMadeActiveWithoutSigningInAgain() throws Exception {
        // The third argument of storePerson is the active flag: ann starts inactive here.
        Account grace = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        Person ann = storePerson(grace, "ann", false, 3600000);
        Intent intent = new Intent(app, LoginListActivity.class).putExtra("account", "grace").putExtra("username", "ann");
        LoginListActivity activity = Robolectric.buildActivity(LoginListActivity.class, intent).setup().get();
        signIn(activity, "grace", "ann", "not-checked-again");
        // A countdown is queued on the IO executor after the click, and the test blocks until it
        // has run, so the database step of the sign-in has had its turn before the next check.
        CountDownLatch databaseDone = new CountDownLatch(1);
        app.getIOExecutor().execute(databaseDone::countDown);
        databaseDone.await();
        // The database work is done, but the switch of screen is posted to the main thread, which
        // has not run yet.
        assertFalse("the screen changes on the main thread", activity.isFinishing());

        // await lets the posted main-thread work run.
        await(activity::isFinishing);
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A person who is already stored gets no welcome message, unlike a fresh sign-in.
        assertFalse(main.hasExtra("welcome_message"));
        assertEquals(ann.getId(), db(() -> app.getRepository().getPersonDao().getActive()).getId());
        // "Name of ann" is the value storePerson saved, so the stored record was kept and not
        // replaced.
        assertEquals("Name of ann", db(() -> app.getRepository().getPersonDao().getActive()).getName());
    }

    @Test
    public void wrongPasswordShowsErrorDialogAndStoresNothing() {
        LoginListActivity activity = openLoginForm();
        signIn(activity, "grace", "ann", "wrong");

        // The error dialog only comes after the server refuses the password, so it is polled for.
        await(() -> latestDialogMessage() != null);
        assertEquals(activity.getString(R.string.incorrect_login), latestDialogMessage());
        assertEquals(activity.getString(R.string.try_again),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A refused sign-in leaves the person table empty.
        assertEquals(0, (int) db(() -> app.getRepository().getPersonDao().count()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyFieldsStayOnTheFormAndOfferForgottenPassword() {
        LoginListActivity activity = openLoginForm();
        // The username is left empty while the other two fields are filled.
        signIn(activity, "grace", "", "pass-ann-1");

        // An empty field keeps the user on the form: the forgotten-password link is shown, focus
        // moves to the empty field, and no dialog, screen change or stored row follows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginForgottenPass).getVisibility());
        assertTrue(activity.findViewById(R.id.loginUsername).isFocused());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextStartedActivity());
        assertEquals(0, (int) db(() -> app.getRepository().getPersonDao().count()));
    }

    @Test
    public void clientListFeedsAutocompleteAndAccountFieldIsChecked() {
        LoginListActivity activity = openLoginForm();
        AutoCompleteTextView account = activity.findViewById(R.id.loginAccount);
        // The adapter is only set once the client list has arrived from the server.
        await(() -> account.getAdapter() != null);
        ListAdapter clients = account.getAdapter();
        // The test server lists two clients.
        assertEquals(2, clients.getCount());

        ((android.widget.Filterable) clients).getFilter().filter("ho");
        await(() -> clients.getCount() == 1);
        assertEquals("hope", ((com.cydatix.ui.autocomplete.ACItem) clients.getItem(0)).getId());

        account.setText("nowhere");
        // The focus listener is called directly to act as the user leaving the field, which is
        // what starts the account check.
        account.getOnFocusChangeListener().onFocusChange(account, false);
        // The ::account:: placeholder in the message is replaced with the typed value, here
        // "nowhere".
        assertEquals(activity.getString(R.string.account_not_found).replace("::account::", "nowhere"), latestDialogMessage());

        account.setText("grace");
        account.getOnFocusChangeListener().onFocusChange(account, false);
        NetworkImageView emblem = activity.findViewById(R.id.emblemImage);
        // The server's emblem is a 32 x 32 image; the placeholder is the launcher icon.
        await(() -> emblem.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) emblem.getDrawable()).getBitmap().getWidth() == 32);
    }

    @Test
    public void forgottenPasswordOpensTheResetPage() {
        LoginListActivity activity = openLoginForm();
        ((EditText) activity.findViewById(R.id.loginAccount)).setText("grace.staging");
        ((EditText) activity.findViewById(R.id.loginUsername)).setText("ann");
        ((EditText) activity.findViewById(R.id.loginPassword)).setText("x");
        // All three fields are filled before the link is clicked.
        activity.findViewById(R.id.loginForgottenPass).performClick();

        Intent reset = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reset.getAction());
        // Worked example: "grace.staging" with "ann" gives the staging login host with
        // account=grace, so the ".staging" suffix is dropped from the query and moves into the
        // host.
        assertEquals("https://login.staging.service.net.example/forgotten-password?account=grace&u=ann", reset.getDataString());

        ((EditText) activity.findViewById(R.id.loginPassword)).setText("");
        // With the password cleared the URL is the same, so the password plays no part in it.
        activity.findViewById(R.id.loginForgottenPass).performClick();
        assertEquals(reset.getDataString(), nextStartedActivity().getDataString());
    }

    @Test
    public void expiredTokenIsRefreshedFromTheServer() throws Exception {
        // A real token is fetched from the test server so that the refresh request can succeed.
        JSONObject auth = server.authenticate("grace", "ann", "pass-ann-1", false);
        // The old name and URL make it plain when the server's values arrive.
        Account account = storeAccount("grace", "Old Name", "https://old.example");
        // The token expired 1000 ms ago and ann is active, so launching should refresh her.
        Person person = storePerson(account, "ann", true, -1000);
        person.setAuthToken(auth.getJSONObject("auth").getString("token"));
        db(() -> { app.getRepository().getPersonDao().update(person); return null; });

        // Only the launch matters here; the refresh runs as the activity starts.
        launch();
        // The account name changes from "Old Name" to "Grace Church" once the refresh has been
        // stored, so polling on it waits for the refresh to finish.
        await(() -> "Grace Church".equals(db(() -> app.getRepository().getAccountDao().get(account.getId())).getName()));
        Person refreshed = db(() -> app.getRepository().getPersonDao().get(person.getId()));
        assertEquals("Ann Example", refreshed.getName());
        assertEquals("https://grace.cydatix.example/connect/sso?user=ann", refreshed.getRedirectUri());
        assertTrue(refreshed.getAuthTokenExpires().getTime() > System.currentTimeMillis());
        // A refresh that succeeds leaves the person active.
        assertTrue(refreshed.getActive());
    }

    @Test
    public void refusedRefreshSetsThePersonInactive() {
        // Unlike the previous test, no token issued by the test server is stored, so the server
        // refuses the refresh.
        Account account = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        Person person = storePerson(account, "ann", true, -1000);

        launch();
        // A refused refresh clears the active flag, which is polled for because it happens after
        // launch.
        await(() -> !db(() -> app.getRepository().getPersonDao().get(person.getId())).getActive());
        // The account is left as it was, since nothing came back from the server.
        assertEquals("Grace Church", db(() -> app.getRepository().getAccountDao().get(account.getId())).getName());
    }
}
