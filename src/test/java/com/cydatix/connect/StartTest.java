package com.cydatix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cydatix.AppTestBase;
import com.cydatix.db.entity.Account;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void emptyDatabaseShowsTheLoginForm() {
        LoginListActivity activity = launch();
        await(() -> shown(activity, R.id.fragmentContainer) != null);

        assertEquals(LoginListActivity.FRAG_LOGIN, shown(activity, R.id.fragmentContainer).getTag());
        assertNotNull(activity.findViewById(R.id.loginAccount));
    }

    @Test
    public void offlineShowsNoInternetAndTryAgainRestarts() {
        Account account = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        storePerson(account, "ann", true, 3600000);
        setOnline(false);

        LoginListActivity activity = launch();
        await(() -> shown(activity, R.id.fragmentContainer) != null);
        assertEquals(LoginListActivity.FRAG_ERROR, shown(activity, R.id.fragmentContainer).getTag());
        TextView message = activity.findViewById(R.id.full_screen_msg_text);
        assertEquals(activity.getString(R.string.no_internet_desc), message.getText().toString());

        activity.findViewById(R.id.full_screen_msg_button).performClick();
        assertEquals(LoginListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
