package com.cydatix.db.dao;

import androidx.lifecycle.LiveData;

import com.cydatix.db.entity.Person;

import java.util.List;

/**
 * Access to the `person` table; implemented by PersonDao_Impl.
 */
public interface PersonDao {

    long add(Person person);

    void delete(Person... people);

    int count();

    void unsetActive(int id);

    void setActive(int id);

    void unsetAllActive();

    void update(Person... people);

    Person getActive();

    Person get(int id);

    /** The live (non-staging) person with this username under the account identifier. */
    Person get(String username, String subdomain);

    /** The staging person with this username under the account identifier. */
    Person getStaging(String username, String subdomain);

    List<Person> getAll();

    List<Person> getByAccount(int id);

    LiveData<Person> getObservableActive();
}
