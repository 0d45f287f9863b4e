/*
 * Robolectric tests of where LoginListActivity sends a user at start, judged by the tag of the
 * fragment shown in fragmentContainer. An empty database gives the login form; an active person
 * while offline gives a full-screen error whose button restarts the activity. Other tests check
 * that recreating the activity keeps a single screen, and that routing which completes after the
 * activity has stopped still shows a screen.
 */
package com.cydatix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.widget.TextView;

import com.cydatix.AppTestBase;
import com.cydatix.connect.fragments.LoginListFragment;
import com.cydatix.db.entity.Account;
import com.cydatix.ui.style.TypefaceSpan;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    @Test
    public void emptyDatabaseShowsTheLoginForm() {
        LoginListActivity activity = launch();
        // Choosing the first screen waits on the database, so the test polls until a fragment is
        // shown.
        await(() -> shown(activity, R.id.fragmentContainer) != null);

        assertEquals(LoginListActivity.FRAG_LOGIN, shown(activity, R.id.fragmentContainer).getTag());
        assertNotNull(activity.findViewById(R.id.loginAccount));
    }

    @Test
    public void offlineShowsNoInternetAndTryAgainRestarts() {
        Account account = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        storePerson(account, "ann", true, 3600000);
        // Being offline while a person is active is what leads to the error screen rather than the
        // login form.
        setOnline(false);

        LoginListActivity activity = launch();
        await(() -> shown(activity, R.id.fragmentContainer) != null);
        assertEquals(LoginListActivity.FRAG_ERROR, shown(activity, R.id.fragmentContainer).getTag());
        TextView message = activity.findViewById(R.id.full_screen_msg_text);
        assertEquals(activity.getString(R.string.no_internet_desc), message.getText().toString());
        TextView icon = activity.findViewById(R.id.full_screen_msg_icon);
        // The icon text carries exactly one TypefaceSpan.
        assertEquals(1, ((Spanned) icon.getText()).getSpans(0, icon.length(), TypefaceSpan.class).length);

        // Try again starts LoginListActivity afresh and finishes this one.
        activity.findViewById(R.id.full_screen_msg_button).performClick();
        assertEquals(LoginListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheRestoredScreenAndItsButton() {
        Account account = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        // ann is stored inactive, so the first launch routes to the login list.
        int ann = storePerson(account, "ann", false, 3600000).getId();
        ActivityController<LoginListActivity> list = launchController();
        await(() -> shown(list.get(), R.id.fragmentContainer) != null);
        LoginListActivity recreated = list.recreate().get();
        awaitDatabase();
        // After recreation exactly one LoginListFragment exists, so the restored fragment is not
        // joined by a second one.
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LoginListFragment).count());

        db(() -> {
            // Making ann active and going offline sends the next launch to the error screen.
            app.getRepository().getPersonDao().setActive(ann);
            return null;
        });
        setOnline(false);
        ActivityController<LoginListActivity> offline = launchController();
        await(() -> shown(offline.get(), R.id.fragmentContainer) != null);
        LoginListActivity restored = offline.recreate().get();
        // The error screen survives recreation, and its button still restarts the activity.
        assertEquals(LoginListActivity.FRAG_ERROR, shown(restored, R.id.fragmentContainer).getTag());
        restored.findViewById(R.id.full_screen_msg_button).performClick();
        assertEquals(LoginListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(restored.isFinishing());
    }

    @Test
    public void routingThatArrivesAfterTheActivityStoppedStillShowsTheScreen() {
        // holdDatabase returns a latch that keeps database work from finishing until it is counted
        // down.
        CountDownLatch databaseHeld = holdDatabase();
        ActivityController<LoginListActivity> controller = launchController();
        // The activity is stopped before the routing result can arrive.
        controller.pause().stop();

        databaseHeld.countDown();
        // The fragment is shown even though the activity was stopped when the database was
        // released.
        await(() -> shown(controller.get(), R.id.fragmentContainer) != null);
        controller.start().resume();
        assertEquals(LoginListActivity.FRAG_LOGIN, shown(controller.get(), R.id.fragmentContainer).getTag());
    }
}
