/*
 * Pairs one Person with one Account and forwards id, name and staging queries to them. Both
 * references are stored as given, so a null argument only fails later, when a forwarding getter is
 * called.
 */
package com.cydatix.db.entity;

public class PersonAccount {

    private final Account mAccount;
    private final Person mPerson;

    public PersonAccount(Person person, Account account) {
        mPerson = person;
        mAccount = account;
    }

    public Account getAccount() {
        return mAccount;
    }

    public int getAccountId() {
        return mAccount.getId();
    }

    public String getAccountName() {
        return mAccount.getName();
    }

    public Person getPerson() {
        return mPerson;
    }

    public int getPersonId() {
        return mPerson.getId();
    }

    public boolean isStaging() {
        return mPerson.isStaging();
    }

}
