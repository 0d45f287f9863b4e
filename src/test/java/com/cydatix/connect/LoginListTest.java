/*
 * Exercises LoginListActivity's routing between the stored people list, the login form, the
 * add-account form and the error screen, with accounts and people seeded in the database
 * beforehand. Each test launches the activity, waits either for the fragment in fragmentContainer
 * to carry an expected tag or for the activity to finish, and then checks the next started
 * activity, the action bar or the database.
 */
package com.cydatix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.cydatix.ApiTestBase;
import com.cydatix.connect.fragments.ErrorFragment;
import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginListTest extends ApiTestBase {

    private String shownTag(LoginListActivity activity) {
        // Tag of the fragment in fragmentContainer, or null while the container is empty.
        return shown(activity, R.id.fragmentContainer) == null ? null : shown(activity, R.id.fragmentContainer).getTag();
    }

    @Test
    public void oneActivePersonGoesStraightToMain() {
        Account grace = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        storePerson(grace, "ann", true, 3600000);

        // A single active person skips the list: the activity finishes and starts MainActivity.
        LoginListActivity activity = launch();
        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneInactivePersonShowsTheList() {
        Account grace = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        storePerson(grace, "ann", false, 3600000);

        LoginListActivity activity = launch();
        // A single inactive person gets the list instead, titled with the accounts string.
        await(() -> LoginListActivity.FRAG_LOGINLIST.equals(shownTag(activity)));
        assertEquals(activity.getString(R.string.accounts), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void severalPeopleAreAllSetInactiveAndTheListShown() {
        Account grace = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        storePerson(grace, "ann", true, 3600000);
        storePerson(grace, "ben", true, 3600000);

        // With two active people, the list is shown and neither stays active.
        LoginListActivity activity = launch();
        await(() -> LoginListActivity.FRAG_LOGINLIST.equals(shownTag(activity)));
        // getActive returning null proves both were set inactive.
        await(() -> db(() -> app.getRepository().getPersonDao().getActive()) == null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void accountAndUsernameExtrasPrefillTheLoginForm() {
        Intent intent = new Intent(app, LoginListActivity.class).putExtra("account", "hope").putExtra("email", "ann");
        // The account and email extras open the login form directly instead of the list.
        LoginListActivity activity = Robolectric.buildActivity(LoginListActivity.class, intent).setup().get();

        assertEquals(LoginListActivity.FRAG_LOGIN, shownTag(activity));
        EditText username = activity.findViewById(R.id.loginUsername);
        // The username is filled in after setup, hence the wait; focus goes to the password field.
        await(() -> "ann".equals(username.getText().toString()));
        assertEquals("hope", ((EditText) activity.findViewById(R.id.loginAccount)).getText().toString());
        assertTrue(activity.findViewById(R.id.loginPassword).isFocused());
    }

    @Test
    public void listShowsPeopleWithAccountsAndTapMakesThatPersonActive() {
        Account grace = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        Account hope = storeAccount("hope", "Hope Chapel", "https://hope.cydatix.example");
        storePerson(grace, "ann", false, 3600000);
        // ann is under Grace Church and ben under Hope Chapel, so the two rows show both accounts.
        Person ben = storePerson(hope, "ben", false, 3600000);

        LoginListActivity activity = launch();
        // The recycler view may not exist yet, so it is null-checked before its two rows are
        // counted.
        await(() -> activity.findViewById(R.id.rvLoginItems) != null
                && ((RecyclerView) activity.findViewById(R.id.rvLoginItems)).getChildCount() == 2);
        RecyclerView people = activity.findViewById(R.id.rvLoginItems);
        assertTrue(showsText(people, "Grace Church"));
        assertTrue(showsText(people, "Hope Chapel"));
        assertTrue(showsText(people, "Name of ben"));

        // Row 1 is ben's; tapping it makes him the active person and opens MainActivity.
        people.getChildAt(1).performClick();
        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(ben.getId(), db(() -> app.getRepository().getPersonDao().getActive()).getId());
    }

    @Test
    public void addAccountOpensTheFormWithUpArrowAndBackReturns() {
        Account grace = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        storePerson(grace, "ann", false, 3600000);
        LoginListActivity activity = launch();
        await(() -> LoginListActivity.FRAG_LOGINLIST.equals(shownTag(activity)));

        // The add button switches to the add-account form.
        shadowOf(activity).clickMenuItem(R.id.add_btn);
        await(() -> LoginListActivity.FRAG_ADD_ACCOUNT.equals(shownTag(activity)));
        ActionBar bar = activity.getSupportActionBar();
        await(() -> activity.getString(R.string.add_account).equals(bar.getTitle().toString()));
        // The form shows an up arrow and the add-account title.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Back returns to the list and restores the accounts title.
        activity.onBackPressed();
        await(() -> LoginListActivity.FRAG_LOGINLIST.equals(shownTag(activity)));
        assertEquals(activity.getString(R.string.accounts), bar.getTitle().toString());
    }

    @Test
    public void errorScreenShowsUnknownErrorAndTryAgainOpensTheList() {
        Account grace = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        storePerson(grace, "ann", false, 3600000);
        LoginListActivity activity = launch();
        await(() -> LoginListActivity.FRAG_LOGINLIST.equals(shownTag(activity)));
        // The error screen is placed by hand with commitNow so its views exist for the next
        // assertion.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new ErrorFragment(), LoginListActivity.FRAG_ERROR).commitNow();

        assertTrue(showsText(activity.findViewById(R.id.fragmentContainer), activity.getString(R.string.error_unknown_text)));
        // Try again starts a fresh LoginListActivity and finishes this one.
        activity.findViewById(R.id.full_screen_msg_button).performClick();
        assertEquals(LoginListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
