package com.cydatix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydatix.AppTestBase;
import com.cydatix.db.entity.Account;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    private ActivityController<LoginListActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginListActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginListActivity.class, launcher).setup();
    }

    private Fragment shown(LoginListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void emptyDatabaseShowsTheLoginForm() {
        LoginListActivity activity = launch().get();
        await(() -> shown(activity) != null);

        assertEquals(LoginListActivity.FRAG_LOGIN, shown(activity).getTag());
        assertNotNull(activity.findViewById(R.id.loginAccount));
    }

    @Test
    public void offlineShowsNoInternetAndTryAgainRestarts() {
        Account account = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        storePerson(account, "ann", true, 3600000);
        setOnline(false);

        LoginListActivity activity = launch().get();
        await(() -> shown(activity) != null);
        assertEquals(LoginListActivity.FRAG_ERROR, shown(activity).getTag());
        TextView message = activity.findViewById(R.id.full_screen_msg_text);
        assertEquals(activity.getString(R.string.no_internet_desc), message.getText().toString());

        activity.findViewById(R.id.full_screen_msg_button).performClick();
        assertEquals(LoginListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
