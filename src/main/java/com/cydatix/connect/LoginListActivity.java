/*
 * Picks the first screen of the login flow and sets the action bar to match it. When the launching
 * intent carries both an account and an email or username, a login fragment opens at once with
 * them. Otherwise the person count and the active person and account are read on the IO executor,
 * and the result is routed back on the main executor. A single account with an active person goes
 * to attemptLogin, which either starts MainActivity or, when offline, shows a retry screen that
 * restarts the activity. initNavigationBar reads the tag of whichever fragment fills the
 * container, so every fragment added here carries one of the tag constants.
 */
package com.cydatix.connect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydatix.App;
import com.cydatix.DataRepository;
import com.cydatix.connect.fragments.FullScreenMsgFragment;
import com.cydatix.connect.fragments.LoginFragment;
import com.cydatix.connect.fragments.LoginListFragment;
import com.cydatix.db.AccountPersonManager;
import com.cydatix.db.dao.PersonDao;
import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;
import com.cydatix.helpers.Helper_Firebase;
import com.cydatix.helpers.Helper_Util;
import com.cydatix.ui.BaseActivity;

import org.apache.commons.lang3.StringUtils;

public class LoginListActivity extends BaseActivity {

    /**
     * These tags are the keys initNavigationBar switches on for title, up arrow and add button;
     * FRAG_ERROR also lets onCreate find a restored no-internet message.
     */
    public static final String FRAG_LOGINLIST = "login_list";
    public static final String FRAG_LOGIN = "login";
    public static final String FRAG_ERROR = "error";
    public static final String FRAG_ADD_ACCOUNT = "add_account";

    /**
     * Stays null until onCreateOptionsMenu runs, and initNavigationBar skips the add button while
     * it is null.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        getWindow().setBackgroundDrawable(null);

        // A recreated activity keeps the fragment restored in its container, so routing is not run
        // again. A restored no-internet message gets its restart listener back.
        if (savedInstanceState != null && getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag(FRAG_ERROR);
            if (restored instanceof FullScreenMsgFragment) {
                ((FullScreenMsgFragment) restored).setOnClickListener(this::restartActivity);
            }
            return;
        }

        String account = "";
        String email = "";
        Intent intent = getIntent();
        // The extra counts as absent when empty; StringUtils.isEmpty also treats a null extra as
        // empty, so a null value falls through to stored-account routing.
        if(intent.hasExtra("account")) {
            account = intent.getStringExtra("account");
        }

        // An "email" extra takes precedence over "username"; with both present, the email value is
        // used.
        if (intent.hasExtra("email")) {
            email = intent.getStringExtra("email");
        }
        else if(intent.hasExtra("username")) {
            email = intent.getStringExtra("username");
        }

        // When neither value is empty, the login fragment opens with them as arguments.
        // Otherwise the stored accounts decide the first screen.
        if(!StringUtils.isEmpty(account) && !StringUtils.isEmpty(email)) {
            Bundle bundle = new Bundle();
            bundle.putString("account", account);
            bundle.putString("username", email);

            Fragment fragment = new LoginFragment();
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragmentContainer, fragment, FRAG_LOGIN);
            fragmentTransaction.commit();
        } else {
            App app = (App) getApplication();
            // The database reads below must not run on the main thread, so routing happens later,
            // inside a callback.
            app.getIOExecutor().execute(() -> this.loadActiveAccountState(app));
        }
    }

    // Helper Routing Method
    private void loadActiveAccountState(final App app) {
        DataRepository repository = app.getRepository();
        PersonDao personDao = repository.getPersonDao();
        // The count and both active records are read in one background pass, so routing sees a
        // single snapshot.
        long countAccounts = personDao.count();

        final Person activePerson = personDao.getActive();
        final Account activeAccount = repository.getAccountDao().getActive();

        app.getMainExecutor().execute(() -> routeByAccountCount(countAccounts, activePerson, activeAccount, app, personDao));
    }

    // Router for DB Load Result
    private void routeByAccountCount(long countAccounts, Person activePerson, Account activeAccount, App app, PersonDao personDao) {
        FragmentTransaction fragmentTransaction;
        Fragment fragment;
        // Count 1 with an active person tries to log in, count 1 without one shows the list, count
        // 0 or less shows the login form, and any larger count, e.g. 3, clears the active flags
        // and shows the list.
        if (countAccounts == 1) {
            if (activePerson != null) {
                attemptLogin(activePerson, activeAccount);
                return;
            } else {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragment = new LoginListFragment();
                fragmentTransaction.add(R.id.fragmentContainer, fragment, FRAG_LOGINLIST);
            }
        } else if (countAccounts <= 1) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragmentContainer, new LoginFragment(), FRAG_LOGIN);
        } else {
            Helper_Util.log("LoginListActivity::onCreate -> PersonDao::unsetAllActive - Unsetting all active people intentionally if there's multiple accounts in DB");

            // The clearing runs on the IO executor and is not awaited; the list fragment is added
            // right away.
            app.getIOExecutor().execute(personDao::unsetAllActive);

            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragment = new LoginListFragment();
            fragmentTransaction.add(R.id.fragmentContainer, fragment, FRAG_LOGINLIST);
        }

        // Every branch that does not return has assigned fragmentTransaction, so it is committed
        // here exactly once. The routing arrives after the background read, possibly once the
        // activity has saved its state, so the commit allows state loss.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Starts a new instance with no extras, so routing from stored accounts runs again, and
     * finishes this one so it leaves no duplicate behind.
     */
    private void restartActivity(View v) {
        startActivity(new Intent(getApplicationContext(), LoginListActivity.class));
        finish();
    }

    /**
     * Online with an active person leads to MainActivity; online without one shows a snackbar and
     * falls back to a stored-account screen; offline replaces the container with a retry message.
     */
    private void attemptLogin(Person activePerson, Account activeAccount) {
        Context applicationContext = getApplicationContext();
        App app = (App) getApplication();
        DataRepository repository = app.getRepository();


        if(Helper_Util.deviceIsOnline(applicationContext)) {
            if(activePerson != null) {
                if (activeAccount != null) {
                    // A token refresh is requested only when there is an active account;
                    // MainActivity is started right after the call in either case.
                    final AccountPersonManager accountsManager = new AccountPersonManager(this, applicationContext);

                    accountsManager.refreshToken(activePerson, activeAccount, false);
                }

                startActivity(new Intent(applicationContext, MainActivity.class));
                finish();
            } else {
                super.snackbar(R.string.error_accessing_details, R.string.ok, v -> {});

                app.getIOExecutor().execute(() -> unsetActiveAndCountPeople(repository, app));
            }
        }
        else {
            // The retry button restarts the activity, and onCreate reattaches this listener if the
            // fragment is restored after recreation.
            FullScreenMsgFragment noInternetFragment = new FullScreenMsgFragment(R.string.error_icon, R.string.no_internet_desc, R.string.try_again);
            noInternetFragment.setOnClickListener(this::restartActivity);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainer, noInternetFragment, FRAG_ERROR);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    // Helper Method for attemptLogin
    private void unsetActiveAndCountPeople(DataRepository repository, App app) {
        // Runs on the IO executor; the count is read after the flags are cleared, then handed back
        // to the main executor.
        PersonDao personDao = repository.getPersonDao();

        Helper_Util.log("LoginListActivity::attemptLogin -> PersonDao::unsetAllActive - Unsetting all active people");

        personDao.unsetAllActive();

        long countAccounts = personDao.count();

        app.getMainExecutor().execute(() -> showInitialFragment(countAccounts));
    }

    // Helper Method for attemptLogin
    private void showInitialFragment(long countAccounts) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        String tag;
        // With any stored person the account list is shown, and with none an empty login form.
        if (countAccounts > 0) {
            fragment = new LoginListFragment();
            tag = FRAG_LOGINLIST;
        } else {
            fragment = new LoginFragment();
            tag = FRAG_LOGIN;
        }

        fragmentTransaction.add(R.id.fragmentContainer, fragment, tag);
        fragmentTransaction.commitAllowingStateLoss();
        initNavigationBar();
    }

    @Override
    protected int getActionBarColor() {
        return Helper_Util.getColor(getResources(), R.color.blue, null);
    }

    @Override
    public void onBackPressed() {
        // A back stack entry exists after the add-account screen opens, so back returns to the
        // previous fragment rather than closing the activity.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else { //if the back stack contains fragments, pop from that. Otherwise treat as a normal back pressed.
            getSupportFragmentManager().popBackStack();
        }

        // The action bar is shown after any back press, since the error screen is the one that
        // hides it.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.show();
        }
    }

    public void initNavigationBar() {
        Fragment fragmentInView = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        String fromFragment = fragmentInView != null && fragmentInView.getTag() != null ? fragmentInView.getTag() : "Unknown";
        int titleResource = R.string.log_in;
        boolean showActionBar = true;
        boolean isChild = false;
        boolean setAddButtonVisible = false;
        // The element at index 3 is logged as the method name of the caller, to trace which path
        // triggered the refresh.
        StackTraceElement[] ste =Thread.currentThread().getStackTrace();
        Helper_Util.log("came from fragment " + fromFragment+" => "+ ste[3].getMethodName());

        // A tag outside these cases, including "Unknown" when the container is empty, keeps the
        // defaults: log-in title, bar shown, no up arrow, add button hidden.
        switch (fromFragment) {
            case FRAG_LOGINLIST:
                titleResource = R.string.accounts;
                setAddButtonVisible = true;
                break;
            case FRAG_LOGIN:
                titleResource = R.string.log_in;
                break;
            case FRAG_ADD_ACCOUNT:
                titleResource = R.string.add_account;
                isChild = true;
                break;
            case FRAG_ERROR:
                titleResource = R.string.error_login_title;
                showActionBar = false;
                break;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (showActionBar) {
                actionBar.show();
            } else {
                actionBar.hide();
            }

            actionBar.setDisplayHomeAsUpEnabled(isChild);
            actionBar.setTitle(mTranslator.getTranslation(titleResource));
        }

        if (mMenu != null) {
            mMenu.findItem(R.id.add_btn).setVisible(setAddButtonVisible);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.loginlist_menu, menu);

        // The menu is stored before initNavigationBar runs, so the add button visibility can be
        // applied on this first pass.
        mMenu = menu;

        initNavigationBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) { //if the user clicks the actionBar 'back' button (the '<'-type back, not the hardware back)
            try {
                // The up arrow pops the back stack, e.g. from the add-account screen back to the
                // account list.
                getSupportFragmentManager().popBackStack();
                return true;
            } catch (IllegalStateException exception) {
                Helper_Firebase.log_e(exception);
                Helper_Util.log("Unexpected IllegalStateException hit", exception);
            }
        } else if (item.getItemId() == R.id.add_btn) {
            try {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = new LoginFragment();
                // Adding an account reuses LoginFragment under FRAG_ADD_ACCOUNT, which gives it
                // the add-account title and an up arrow; the back stack entry lets back and up
                // return.
                fragmentTransaction.replace(R.id.fragmentContainer, fragment, FRAG_ADD_ACCOUNT);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                // The fragment commit is asynchronous, so the bar update is posted 100 ms later,
                // giving the new fragment time to fill the container before its tag is read.
                new Handler(Looper.myLooper()).postDelayed(this::initNavigationBar, 100);
            } catch (IllegalStateException exception) {
                Helper_Firebase.log_e(exception);
                Helper_Util.log("Unexpected IllegalStateException hit", exception);
            }
        }

        // Reached when the up arrow fails, when the add button is handled, and for any other item,
        // so the base class always gets the event last.
        return super.onOptionsItemSelected(item);
    }

}
