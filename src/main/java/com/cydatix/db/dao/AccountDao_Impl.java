/*
 * Maps Account objects to and from rows of the account table. Reads acquire a pooled
 * RoomSQLiteQuery and pass it to __query, which converts each cursor row into an Account.
 * Single-row reads take the first item, or null. Writes go through three adapters that hold their
 * SQL and binding. Insert and update share __bindAccount for positions 1 to 12.
 */
package com.cydatix.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.cydatix.db.entity.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Room-style DAO over the `account` table, in the same form as PersonDao_Impl: every call opens
 * and closes its own cursor or transaction, and every value is bound as a parameter.
 */
public final class AccountDao_Impl implements AccountDao {
  private final RoomDatabase __db;

  /**
   * Each adapter prepares its statement from createQuery once and reuses it for later calls.
   */
  private final EntityInsertionAdapter<Account> __insertionAdapterOfAccount;

  private final EntityDeletionOrUpdateAdapter<Account> __deletionAdapterOfAccount;

  private final EntityDeletionOrUpdateAdapter<Account> __updateAdapterOfAccount;

  public AccountDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccount = new EntityInsertionAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so an account not yet stored gets a key from the
        // database. OR REPLACE overwrites a row that clashes on a key, such as one with the same
        // nonzero id.
        return "INSERT OR REPLACE INTO `account` (`id`,`identifier`,`name`,`url`,`emblem`,`primary_color`,`secondary_color`,`tertiary_color`,`foreground_color`,`navigation_bar_color`,`status_bar_color`,`theme_name`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        __bindAccount(stmt, value);
      }
    };
    this.__deletionAdapterOfAccount = new EntityDeletionOrUpdateAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `account` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        // Deletion matches on id alone, so only getId matters on the passed account.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfAccount = new EntityDeletionOrUpdateAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint clash throws before update marks its transaction successful,
        // so the whole call is rolled back.
        return "UPDATE OR ABORT `account` SET `id` = ?,`identifier` = ?,`name` = ?,`url` = ?,`emblem` = ?,`primary_color` = ?,`secondary_color` = ?,`tertiary_color` = ?,`foreground_color` = ?,`navigation_bar_color` = ?,`status_bar_color` = ?,`theme_name` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        __bindAccount(stmt, value);
        // Position 13 feeds the WHERE clause.
        stmt.bindLong(13, value.getId());
      }
    };
  }

  // Positions 1 to 12 follow the column order of the INSERT and UPDATE texts above.
  private static void __bindAccount(SupportSQLiteStatement stmt, Account value) {
    stmt.bindLong(1, value.getId());
    final String[] _values = {value.getIdentifier(), value.getName(), value.getUrl(), value.getEmblem(),
        value.getPrimaryColor(), value.getSecondaryColor(), value.getTertiaryColor(), value.getForegroundColor(),
        value.getNavigationBarColor(), value.getStatusBarColor(), value.getThemeName()};
    // Example: index 0, the identifier, goes to position 2, and index 10, the theme name, goes to
    // position 12. A null value is bound as SQL NULL rather than skipped.
    for (int _i = 0; _i < _values.length; _i++) {
      if (_values[_i] == null) {
        stmt.bindNull(_i + 2);
      } else {
        stmt.bindString(_i + 2, _values[_i]);
      }
    }
  }

  private static Account __entityCursorConverter_comCydatixDbEntityAccount(Cursor _cursor) {
    final Account _item = new Account();
    // Columns are found by name, so this serves SELECT * and getActive's account.* alike. A
    // missing column throws, and a NULL text column gives a null field.
    _item.setId(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "id")));
    _item.setIdentifier(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "identifier")));
    _item.setName(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name")));
    _item.setUrl(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "url")));
    _item.setEmblem(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "emblem")));
    _item.setPrimaryColor(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "primary_color")));
    _item.setSecondaryColor(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "secondary_color")));
    _item.setTertiaryColor(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "tertiary_color")));
    _item.setForegroundColor(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "foreground_color")));
    _item.setNavigationBarColor(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "navigation_bar_color")));
    _item.setStatusBarColor(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "status_bar_color")));
    _item.setThemeName(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "theme_name")));
    return _item;
  }

  /**
   * Runs a query and returns its rows as accounts; an empty result gives an empty list.
   */
  private List<Account> __query(RoomSQLiteQuery _statement) {
    // Room's check that no suspending transaction is open on the calling thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count. No rows gives an empty list, never null.
      final List<Account> _result = new ArrayList<Account>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_comCydatixDbEntityAccount(_cursor));
      }
      return _result;
    } finally {
      // Closed and released even when conversion throws. The released query returns to Room's pool
      // and must not be used again.
      _cursor.close();
      _statement.release();
    }
  }

  private Account __queryFirst(RoomSQLiteQuery _statement) {
    final List<Account> _result = __query(_statement);
    // Every caller's SQL has LIMIT 1, so the list holds zero or one account.
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public Account get(int id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM account WHERE id=? LIMIT 1", 1);
    _statement.bindLong(1, id);
    return __queryFirst(_statement);
  }

  @Override
  public Account getActive() {
    // With no active person, or an active person whose account_id matches no account, the join is
    // empty and the result is null.
    final String _sql = "SELECT account.* FROM account, person WHERE person.account_id=account.id AND person.active=1 LIMIT 1";
    return __queryFirst(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public List<Account> getAll() {
    // In ascending order, SQLite puts accounts with a NULL name first.
    return __query(RoomSQLiteQuery.acquire("SELECT * FROM account ORDER BY name", 0));
  }

  @Override
  public Account getByIdentifier(String identifier) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM account WHERE identifier=? LIMIT 1", 1);
    // A null identifier is bound as NULL. In SQL, identifier=NULL is never true, so the lookup
    // then returns null.
    if (identifier == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, identifier);
    }
    return __queryFirst(_statement);
  }

  @Override
  public long add(Account account) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row's id.
      long _result = __insertionAdapterOfAccount.insertAndReturnId(account);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction commits only if setTransactionSuccessful was reached, so an exception
      // before that rolls the insert back.
      __db.endTransaction();
    }
  }

  @Override
  public void update(Account... accounts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All accounts go into one transaction, so a failure on any of them undoes the earlier ones
      // in the same call. An empty array changes nothing.
      __updateAdapterOfAccount.handleMultiple(accounts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Account... accounts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Accounts whose rows are already gone simply match nothing. As with update, all deletes of
      // one call commit or roll back together.
      __deletionAdapterOfAccount.handleMultiple(accounts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
