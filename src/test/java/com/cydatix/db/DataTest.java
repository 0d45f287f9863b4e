/*
 * Tests of the app's stored data: how person and account lookups separate live accounts from
 * ".staging" ones and follow the single active person, how a version-1 database file is upgraded,
 * and how the device record kept by DeviceManager saves and clears its fields. They read and write
 * through the repository DAOs wrapped in db(), and the helpers from AppTestBase seed the rows.
 */
package com.cydatix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.cydatix.AppTestBase;
import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;

import org.junit.Test;

public class DataTest extends AppTestBase {

    @Test
    public void lookupsTellLiveFromStagingAndFollowTheActivePerson() {
        Account live = storeAccount("grace", "Grace Church", "https://grace.cydatix.example");
        Account staging = storeAccount("grace.staging", "Grace Staging", "https://grace.staging.cydatix.example");
        // The same username is stored under a live account and a staging account; the third
        // argument of storePerson is the active flag.
        Person ann = storePerson(live, "ann", false, 1000);
        Person annStaging = storePerson(staging, "ann", true, 1000);

        // get finds only the person under the live identifier, and getStaging only the one under
        // the ".staging" identifier; each gives null for the other.
        assertEquals(ann.getId(), db(() -> app.getRepository().getPersonDao().get("ann", "grace")).getId());
        assertNull(db(() -> app.getRepository().getPersonDao().getStaging("ann", "grace")));
        assertEquals(annStaging.getId(), db(() -> app.getRepository().getPersonDao().getStaging("ann", "grace.staging")).getId());
        assertNull(db(() -> app.getRepository().getPersonDao().get("ann", "grace.staging")));
        assertTrue(annStaging.isStaging());
        // The active account is the staging one, because annStaging was the person stored as
        // active.
        assertEquals("Grace Staging", db(() -> app.getRepository().getAccountDao().getActive()).getName());

        db(() -> {
            app.getRepository().getPersonDao().unsetAllActive();
            // All active flags are cleared before one is set, so only ann is active afterwards.
            app.getRepository().getPersonDao().setActive(ann.getId());
            return null;
        });
        assertEquals(ann.getId(), db(() -> app.getRepository().getPersonDao().getActive()).getId());
        assertEquals("grace", db(() -> app.getRepository().getAccountDao().getActive()).getIdentifier());
        // The token expiry survives the round trip through the database unchanged.
        assertEquals(ann.getAuthTokenExpires(), db(() -> app.getRepository().getPersonDao().getActive()).getAuthTokenExpires());

        db(() -> {
            app.getRepository().getPersonDao().unsetAllActive();
            return null;
        });
        // With no active person there is no active account either, so the active account follows
        // the active person.
        assertNull(db(() -> app.getRepository().getPersonDao().getActive()));
        assertNull(db(() -> app.getRepository().getAccountDao().getActive()));
    }

    @Test
    public void versionOneDatabaseMigratesAndTakesOneUsernameUnderTwoAccounts() {
        // A version-1 database is built by hand under the app's database name before the
        // repository first opens it.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("cydatix-connect-db"), null);
        v1.execSQL("CREATE TABLE `account` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `identifier` TEXT, `name` TEXT, `url` TEXT, `emblem` TEXT, `primary_color` TEXT, `secondary_color` TEXT, `tertiary_color` TEXT, `foreground_color` TEXT, `navigation_bar_color` TEXT, `status_bar_color` TEXT, `theme_name` TEXT)");
        v1.execSQL("CREATE UNIQUE INDEX `index_account_identifier` ON `account` (`identifier`)");
        v1.execSQL("CREATE TABLE `person` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account_id` INTEGER NOT NULL, `username` TEXT, `active` INTEGER NOT NULL, `auth_token` TEXT, `auth_token_expires` INTEGER, `image` TEXT, `name` TEXT, `redirect_uri` TEXT, `refresh_token` TEXT, FOREIGN KEY(`account_id`) REFERENCES `account`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        v1.execSQL("CREATE INDEX `index_person_account_id` ON `person` (`account_id`)");
        // In version 1 the username alone is unique, which would stop ann from being stored under
        // two accounts.
        v1.execSQL("CREATE UNIQUE INDEX `index_person_username` ON `person` (`username`)");
        v1.execSQL("INSERT INTO account (id, identifier, name) VALUES (1, 'grace', 'Grace Church')");
        v1.execSQL("INSERT INTO person (account_id, username, active) VALUES (1, 'ann', 1)");
        // Marking the file as version 1 makes the repository upgrade it when it opens.
        v1.setVersion(1);
        v1.close();

        // The first lookup opens and upgrades the file; ann's row and her active flag come
        // through.
        assertEquals("ann", db(() -> app.getRepository().getPersonDao().getActive()).getUsername());
        Account hope = storeAccount("hope", "Hope Chapel", "https://hope.cydatix.example");
        // A second ann under "hope" is accepted, and the count of 2 shows the unique index on
        // username alone no longer applies.
        storePerson(hope, "ann", false, 1000);
        assertEquals(2, (int) db(() -> app.getRepository().getPersonDao().count()));
    }

    @Test
    public void deviceRecordKeepsWhatWasSavedAndClearsItsUrl() {
        // A record that has never been saved has the title "Connect".
        Device device = DeviceManager.get(app);
        assertEquals("Connect", device.getCurrentTitle());
        device.setCurrentTitle("Rota");
        device.setCurrentUrl("https://grace.cydatix.example/rota");
        device.setNavigation("{\"navigation\":{}}");
        device.saveChanges(app);

        // A fresh get reads back what saveChanges stored.
        Device saved = DeviceManager.get(app);
        assertEquals("Rota", saved.getCurrentTitle());
        assertEquals("https://grace.cydatix.example/rota", saved.getCurrentUrl());
        assertEquals("{\"navigation\":{}}", saved.getNavigation());

        // clearCurrentUrl sets the URL to the empty string and leaves the title and navigation as
        // they were.
        DeviceManager.clearCurrentUrl(app);
        assertEquals("", DeviceManager.get(app).getCurrentUrl());
        assertEquals("Rota", DeviceManager.get(app).getCurrentTitle());
        assertFalse(DeviceManager.get(app).getNavigation().isEmpty());
    }
}
