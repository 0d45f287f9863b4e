/*
 * Keeps one process-wide Room database over the account and person tables and exposes their DAOs.
 * getInstance builds it lazily from the application context, adding the 1-to-2 migration and a
 * creation callback. mIsDatabaseCreated turns true right away when the database file already
 * exists. On a fresh install it turns true only when onCreate fires and the callback posts the
 * flag from the disk IO executor. Observers of getDatabaseCreated can wait on that flag before
 * reading.
 */
package com.cydatix.db;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.cydatix.AppExecutors;
import com.cydatix.db.dao.AccountDao;
import com.cydatix.db.dao.PersonDao;

public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "cydatix-connect-db";
    private static AppDatabase mDbInstance;

    // Set to true once the database file exists
    private final MutableLiveData<Boolean> mIsDatabaseCreated = new MutableLiveData<>();

    /**
     * Version 2 swaps the username-only index for a unique index on username plus account_id, so a
     * username may appear once per account. Creating the index fails if existing rows already
     * repeat a pair.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("DROP INDEX IF EXISTS `index_person_username`;");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_person_username_account_id` ON `person` (`username`, `account_id`);");
        }
    };

    private static AppDatabase buildDatabase(final Context context, final AppExecutors appExecutors) {
        final RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(context, AppDatabase.class, DATABASE_NAME);
        builder.addMigrations(MIGRATION_1_2);
        builder.addCallback(new RoomDatabase.Callback() {
            @Override
            public void onCreate(SupportSQLiteDatabase database) {
                super.onCreate(database);
                // when the database is created, update the database created to be true.
                appExecutors.diskIO().execute(() -> {
                    // The callback holds no reference to the database being built, so it reaches
                    // it through getInstance.
                    AppDatabase.getInstance(context, appExecutors).setDatabaseCreated();
                });
            }
        });
        return builder.build();
    }

    public abstract AccountDao accountDao();
    public abstract PersonDao personDao();

    /**
     * Only clears the static reference; the next getInstance builds a new database object.
     */
    public static void destroyInstance() {
        mDbInstance = null;
    }

    public static AppDatabase getInstance(final Context context, final AppExecutors appExecutors) {
        // The whole body runs under the class lock, so concurrent first calls build just one
        // instance.
        synchronized (AppDatabase.class) {
            if (mDbInstance == null) {
                synchronized (AppDatabase.class) {
                    if (mDbInstance == null) {
                        mDbInstance = buildDatabase(context.getApplicationContext(), appExecutors);
                        mDbInstance.updateDatabaseCreated(context.getApplicationContext());
                    }
                }
            }
            return mDbInstance;
        }
    }

    private void setDatabaseCreated(){
        mIsDatabaseCreated.postValue(true);
    }

    private void updateDatabaseCreated(final Context context) {
        // The file exists only after an earlier open created it, so on a fresh install the flag is
        // left to the onCreate callback.
        if (context.getDatabasePath(DATABASE_NAME).exists()) {
            setDatabaseCreated();
        }
    }

    public LiveData<Boolean> getDatabaseCreated() {
        return mIsDatabaseCreated;
    }
}
