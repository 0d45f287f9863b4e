/*
 * Each test starts from the Robolectric application with the database singleton dropped and the
 * network faked online. Database work either runs directly on a pool thread through db, or is
 * observed on the app's single IO thread, which holdDatabase can block and awaitDatabase can
 * drain. await advances the paused main looper, so results posted back to the main thread run.
 * Other helpers launch the manifest's launcher activity, inspect views, and store accounts and
 * people, copying the new ids back.
 */
package com.cydatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydatix.connect.LoginListActivity;
import com.cydatix.db.AppDatabase;
import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Runs the app in Robolectric: a fresh database per test, the network reported online, and helpers
 * that wait for the app's background and main-thread work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected App app;

    @Before
    public void startApp() {
        // AppDatabase keeps a static instance, which would otherwise carry one test's rows into
        // the next.
        AppDatabase.destroyInstance();
        app = (App) RuntimeEnvironment.getApplication();
        setOnline(true);
    }

    protected void setOnline(boolean online) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Offline means an inactive default network and capabilities without any transport. Online
        // adds Wi-Fi as the transport.
        shadowOf(manager).setDefaultNetworkActive(online);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs database work off the main thread, as Room requires, and returns its result. */
    protected <T> T db(Callable<T> work) {
        try {
            // Runs on the common fork-join pool, not the app's IO thread, so it is not ordered
            // after work queued there. awaitDatabase gives that ordering.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return work.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).get();
        } catch (Exception e) {
            // A failure in the work arrives wrapped, first in RuntimeException and then in
            // ExecutionException. It is rethrown as an AssertionError, which fails the test.
            throw new AssertionError(e);
        }
    }

    /** Keeps the app's database thread busy until the returned latch is counted down. */
    protected CountDownLatch holdDatabase() {
        CountDownLatch held = new CountDownLatch(1);
        // The database executor has a single thread, so every task queued after this one waits
        // until the latch is counted down.
        app.getIOExecutor().execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return held;
    }

    /** Lets the database work queued so far run, then what it posted to the main thread. */
    protected void awaitDatabase() {
        CountDownLatch done = new CountDownLatch(1);
        // This marker runs only after every task queued before it on the single database thread.
        app.getIOExecutor().execute(done::countDown);
        await(() -> done.getCount() == 0);
        // One more main-looper pass, so work those tasks posted to the main executor also runs
        // before returning.
        await(() -> true);
    }

    /** Lets the main looper and the app's threads run until the condition holds (10 s at most). */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Under Robolectric the main looper is paused, so queued main-thread tasks run only
            // when idled here. Each pass moves its clock on by 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                // Real sleep, so the app's background threads can progress between checks. The 10
                // s limit is measured on this real clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity that the manifest names, as the host does. */
    protected LoginListActivity launch() {
        return launchController().get();
    }

    protected ActivityController<LoginListActivity> launchController() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails the test if the manifest stops naming LoginListActivity as the launcher.
        assertEquals(LoginListActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() drives the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(LoginListActivity.class, launcher).setup();
    }

    protected static Fragment shown(FragmentActivity activity, int containerId) {
        // Null when the container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** Whether a TextView under the root shows exactly this text. */
    protected static boolean showsText(View root, String text) {
        // Compares the whole text, so "Ann" does not match "Ann Lee". The search goes depth first
        // and stops at the first match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected Intent nextStartedActivity() {
        // Takes the next recorded activity start, or null once none remain.
        return shadowOf(app).getNextStartedActivity();
    }

    protected Account storeAccount(String identifier, String name, String url) {
        Account account = new Account();
        account.setIdentifier(identifier);
        account.setName(name);
        account.setUrl(url);
        account.setPrimaryColor("1e6fb8");
        account.setThemeName("LIGHT");
        // add returns a boxed Long. The cast first unboxes it, then narrows it to the int id the
        // entity holds.
        int id = (int) (long) db(() -> app.getRepository().getAccountDao().add(account));
        account.setId(id);
        return account;
    }

    protected Person storePerson(Account account, String username, boolean active, long expiresInMillis) {
        Person person = new Person();
        person.setAccountId(account.getId());
        person.setUsername(username);
        person.setName("Name of " + username);
        person.setActive(active);
        person.setAuthToken("token-" + username);
        // A negative offset gives an already expired token. For example, 3600000 makes the token
        // expire one hour from now.
        person.setAuthTokenExpires(new Date(System.currentTimeMillis() + expiresInMillis));
        // For an identifier containing ".staging", the replace drops that part from the host's
        // first label and the staging suffix is appended. Person.isStaging is then true for such
        // accounts' people, and other identifiers get the plain suffix.
        person.setRedirectUri("https://" + account.getIdentifier().replace(".staging", "") + (account.getIdentifier().contains(".staging") ? ".staging.cydatix.example" : ".cydatix.example") + "/connect");
        int id = (int) (long) db(() -> app.getRepository().getPersonDao().add(person));
        // The returned id is copied back so later updates and deletes match the stored row.
        person.setId(id);
        return person;
    }
}
