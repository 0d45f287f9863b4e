package com.cydatix;

import com.cydatix.db.AppDatabase;
import com.cydatix.db.dao.AccountDao;
import com.cydatix.db.dao.PersonDao;
import com.cydatix.db.entity.Person;

/**
 * Access to the DAOs of the app's database. Calls block, so they run on the IO executor.
 */
public class DataRepository {

    private final AppDatabase mDatabase;

    public DataRepository(AppDatabase database) {
        mDatabase = database;
    }

    public AccountDao getAccountDao() {
        return mDatabase.accountDao();
    }

    public PersonDao getPersonDao() {
        return mDatabase.personDao();
    }

    public void deletePerson(Person person) {
        mDatabase.personDao().delete(person);
    }
}
