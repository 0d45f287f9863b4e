package com.cydatix.db.dao;

import com.cydatix.db.entity.Account;

import java.util.List;

/**
 * Access to the `account` table; implemented by AccountDao_Impl.
 */
public interface AccountDao {

    Account get(int id);

    /** The account of the active person, or null. */
    Account getActive();

    List<Account> getAll();

    Account getByIdentifier(String identifier);

    long add(Account account);

    void update(Account... accounts);

    void delete(Account... accounts);
}
