/*
 * Implements the schema handling behind AppDatabase at version 2. It creates the account and
 * person tables with their indexes, stores the schema identity hash, and checks an opened database
 * against the expected columns, keys and indexes. It also wipes both tables on request.
 * createOpenHelper plugs these steps into a RoomOpenHelper delegate, and createInvalidationTracker
 * registers both tables for change tracking. The DAO getters each create one DAO per database
 * instance on first use.
 */
package com.cydatix.db;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.cydatix.db.dao.AccountDao;
import com.cydatix.db.dao.AccountDao_Impl;
import com.cydatix.db.dao.PersonDao;
import com.cydatix.db.dao.PersonDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * volatile so the unlocked null check in the getters sees a DAO fully built by another thread.
     */
    private volatile AccountDao _accountDao;

    private volatile PersonDao _personDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 2 must match the target of AppDatabase.MIGRATION_1_2; the first hash passed here
        // is the one written into room_master_table by createAllTables.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `account` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `identifier` TEXT, `name` TEXT, `url` TEXT, `emblem` TEXT, `primary_color` TEXT, `secondary_color` TEXT, `tertiary_color` TEXT, `foreground_color` TEXT, `navigation_bar_color` TEXT, `status_bar_color` TEXT, `theme_name` TEXT)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_account_identifier` ON `account` (`identifier`)");
                // account_id references account.id with NO ACTION, so once foreign keys are on,
                // deleting an account that persons still point to fails.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `person` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account_id` INTEGER NOT NULL, `username` TEXT, `active` INTEGER NOT NULL, `auth_token` TEXT, `auth_token_expires` INTEGER, `image` TEXT, `name` TEXT, `redirect_uri` TEXT, `refresh_token` TEXT, FOREIGN KEY(`account_id`) REFERENCES `account`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_person_account_id` ON `person` (`account_id`)");
                // Same unique index that MIGRATION_1_2 creates, so fresh and migrated databases
                // end up identical and both pass onValidateSchema.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_person_username_account_id` ON `person` (`username`, `account_id`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the identity hash that later opens compare against this code's schema.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '82c739ea098c50298e26b5becda6a74a')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Destructive path: both tables are dropped and every registered callback is told.
                _db.execSQL("DROP TABLE IF EXISTS `account`");
                _db.execSQL("DROP TABLE IF EXISTS `person`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Here the callback added in AppDatabase.buildDatabase runs and marks the database
                // as created.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                // SQLite leaves foreign key enforcement off by default, so it is turned on for
                // each opened connection before callbacks run.
                _db.execSQL("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each Column gives name, type, not-null flag and primary-key position, and must
                // equal what TableInfo.read finds in the file.
                final HashMap<String, TableInfo.Column> _columnsAccount = new HashMap<String, TableInfo.Column>(12);
                _columnsAccount.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsAccount.put("identifier", new TableInfo.Column("identifier", "TEXT", false, 0, null, 1));
                _columnsAccount.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsAccount.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
                _columnsAccount.put("emblem", new TableInfo.Column("emblem", "TEXT", false, 0, null, 1));
                _columnsAccount.put("primary_color", new TableInfo.Column("primary_color", "TEXT", false, 0, null, 1));
                _columnsAccount.put("secondary_color", new TableInfo.Column("secondary_color", "TEXT", false, 0, null, 1));
                _columnsAccount.put("tertiary_color", new TableInfo.Column("tertiary_color", "TEXT", false, 0, null, 1));
                _columnsAccount.put("foreground_color", new TableInfo.Column("foreground_color", "TEXT", false, 0, null, 1));
                _columnsAccount.put("navigation_bar_color", new TableInfo.Column("navigation_bar_color", "TEXT", false, 0, null, 1));
                _columnsAccount.put("status_bar_color", new TableInfo.Column("status_bar_color", "TEXT", false, 0, null, 1));
                _columnsAccount.put("theme_name", new TableInfo.Column("theme_name", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAccount = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAccount = new HashSet<TableInfo.Index>(1);
                _indicesAccount.add(new TableInfo.Index("index_account_identifier", true, Arrays.asList("identifier")));
                final TableInfo _infoAccount = new TableInfo("account", _columnsAccount, _foreignKeysAccount, _indicesAccount);
                final TableInfo _existingAccount = TableInfo.read(_db, "account");
                // A mismatch returns a failed result that carries both descriptions, and the open
                // is rejected.
                if (!_infoAccount.equals(_existingAccount)) {
                    return new RoomOpenHelper.ValidationResult(false, "account(com.cydatix.db.entity.Account).\n"
                            + " Expected:\n" + _infoAccount + "\n"
                            + " Found:\n" + _existingAccount);
                }
                final HashMap<String, TableInfo.Column> _columnsPerson = new HashMap<String, TableInfo.Column>(10);
                _columnsPerson.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsPerson.put("account_id", new TableInfo.Column("account_id", "INTEGER", true, 0, null, 1));
                _columnsPerson.put("username", new TableInfo.Column("username", "TEXT", false, 0, null, 1));
                _columnsPerson.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, 1));
                _columnsPerson.put("auth_token", new TableInfo.Column("auth_token", "TEXT", false, 0, null, 1));
                _columnsPerson.put("auth_token_expires", new TableInfo.Column("auth_token_expires", "INTEGER", false, 0, null, 1));
                _columnsPerson.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, 1));
                _columnsPerson.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsPerson.put("redirect_uri", new TableInfo.Column("redirect_uri", "TEXT", false, 0, null, 1));
                _columnsPerson.put("refresh_token", new TableInfo.Column("refresh_token", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPerson = new HashSet<TableInfo.ForeignKey>(1);
                // Matches the FOREIGN KEY clause in createAllTables.
                _foreignKeysPerson.add(new TableInfo.ForeignKey("account", "NO ACTION", "NO ACTION", Arrays.asList("account_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesPerson = new HashSet<TableInfo.Index>(2);
                _indicesPerson.add(new TableInfo.Index("index_person_account_id", false, Arrays.asList("account_id")));
                _indicesPerson.add(new TableInfo.Index("index_person_username_account_id", true, Arrays.asList("username", "account_id")));
                final TableInfo _infoPerson = new TableInfo("person", _columnsPerson, _foreignKeysPerson, _indicesPerson);
                final TableInfo _existingPerson = TableInfo.read(_db, "person");
                if (!_infoPerson.equals(_existingPerson)) {
                    return new RoomOpenHelper.ValidationResult(false, "person(com.cydatix.db.entity.Person).\n"
                            + " Expected:\n" + _infoPerson + "\n"
                            + " Found:\n" + _existingPerson);
                }
                // Reached only when both tables match exactly.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "82c739ea098c50298e26b5becda6a74a", "a3fd8fa71e91b6c931fddaa5d36e0f8f");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only these two tables are tracked; no views or shadow tables are mapped.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "account","person");
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // From Lollipop on, foreign key checks are deferred to commit inside the transaction.
        // Older versions switch foreign keys off for the whole wipe and back on afterwards.
        final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // person rows, which reference account, are deleted before the account rows.
            _db.execSQL("DELETE FROM `person`");
            _db.execSQL("DELETE FROM `account`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            // After the transaction a full WAL checkpoint and VACUUM shrink the file; VACUUM is
            // skipped while a transaction is open, since SQLite cannot vacuum inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public AccountDao accountDao() {
        // Fast path without a lock; the locked block checks again, so only one AccountDao_Impl is
        // created per database instance.
        if (_accountDao != null) {
            return _accountDao;
        } else {
            synchronized(this) {
                if(_accountDao == null) {
                    _accountDao = new AccountDao_Impl(this);
                }
                return _accountDao;
            }
        }
    }

    @Override
    public PersonDao personDao() {
        // Same double check as accountDao, creating one PersonDao_Impl per database instance.
        if (_personDao != null) {
            return _personDao;
        } else {
            synchronized(this) {
                if(_personDao == null) {
                    _personDao = new PersonDao_Impl(this);
                }
                return _personDao;
            }
        }
    }
}
