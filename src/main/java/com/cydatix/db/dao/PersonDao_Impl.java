/*
 * Stores and reads Person rows in the person table of a RoomDatabase, copying each row's ten
 * columns to and from Person setters and getters. Writes go through three entity adapters
 * (insert-or-replace, delete by id, full-row update by id) and three shared statements that change
 * the integer active flag. Each write runs in its own transaction, so a failure rolls back
 * everything that call did. Reads bind their arguments into a pooled RoomSQLiteQuery, map the
 * cursor to Person objects, then close the cursor and release the query in finally.
 * getObservableActive instead returns LiveData that reruns the active-row query whenever the
 * person table changes.
 */
package com.cydatix.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.cydatix.db.converter.DateConverter;
import com.cydatix.db.entity.Person;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements PersonDao against one RoomDatabase. Every adapter and shared statement is built once
 * in the constructor and reused for the life of this object, so callers should keep a single
 * instance per database rather than create one per call.
 */
public final class PersonDao_Impl implements PersonDao {
  /**
   * Database that every statement runs against. It also supplies the begin, mark-successful and
   * end transaction calls that each write method wraps around its work.
   */
  private final RoomDatabase __db;

  /**
   * Compiles and binds the INSERT OR REPLACE statement used by add. Its bind method fills all ten
   * columns from one Person.
   */
  private final EntityInsertionAdapter<Person> __insertionAdapterOfPerson;

  /**
   * Deletes rows matched by id only. No other field of the passed Person affects which row is
   * removed.
   */
  private final EntityDeletionOrUpdateAdapter<Person> __deletionAdapterOfPerson;

  /**
   * Overwrites all ten columns of the row whose id equals the Person's id, so every field must be
   * current before update is called.
   */
  private final EntityDeletionOrUpdateAdapter<Person> __updateAdapterOfPerson;

  /**
   * Sets active to 1 on one row, chosen by id. It leaves every other row's flag unchanged.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetActive;

  /**
   * Sets active to 0 on one row, chosen by id.
   */
  private final SharedSQLiteStatement __preparedStmtOfUnsetActive;

  /**
   * Sets active to 0 on every row of the table. It has no WHERE clause and binds nothing.
   */
  private final SharedSQLiteStatement __preparedStmtOfUnsetAllActive;

  /**
   * The anonymous subclasses below only supply SQL text and binding code; the adapters and
   * statements compile that SQL when they are first used.
   */
  public PersonDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPerson = new EntityInsertionAdapter<Person>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL. When id is an INTEGER PRIMARY KEY, SQLite then
        // assigns a fresh rowid, so a Person whose id is still 0 is added as a new row. A nonzero
        // id that already exists makes REPLACE delete the old row and insert this one, for example
        // id 7 overwrites row 7.
        return "INSERT OR REPLACE INTO `person` (`id`,`account_id`,`username`,`active`,`auth_token`,`auth_token_expires`,`image`,`name`,`redirect_uri`,`refresh_token`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Person value) {
        // Parameter positions 1 to 10 must follow the column order in createQuery exactly. If a
        // column is added or reordered, both the SQL and these indexes have to change together.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAccountId());
        // Nullable strings need bindNull, because the statement cannot bind a null String as text.
        // The same check is repeated for every string column below.
        if (value.getUsername() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUsername());
        }
        final int _tmp;
        // The boolean is stored as the integer 1 or 0, which is the form the setActive and
        // unsetActive SQL and the active=1 queries compare against.
        _tmp = value.getActive() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getAuthToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAuthToken());
        }
        final Long _tmp_1;
        // The expiry Date is converted to a Long by DateConverter. A null result is bound as SQL
        // NULL so that an absent expiry stays absent rather than becoming a number.
        _tmp_1 = DateConverter.dateToTimestamp(value.getAuthTokenExpires());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        if (value.getImage() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getImage());
        }
        if (value.getName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getName());
        }
        if (value.getRedirectUri() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRedirectUri());
        }
        if (value.getRefreshToken() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRefreshToken());
        }
      }
    };
    this.__deletionAdapterOfPerson = new EntityDeletionOrUpdateAdapter<Person>(__db) {
      @Override
      public String createQuery() {
        // Only the primary key is bound. Deleting a Person whose id has no row changes nothing and
        // raises no error.
        return "DELETE FROM `person` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Person value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfPerson = new EntityDeletionOrUpdateAdapter<Person>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw. Because update wraps the whole batch in one
        // transaction, the rows already updated in that call are rolled back as well.
        return "UPDATE OR ABORT `person` SET `id` = ?,`account_id` = ?,`username` = ?,`active` = ?,`auth_token` = ?,`auth_token_expires` = ?,`image` = ?,`name` = ?,`redirect_uri` = ?,`refresh_token` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Person value) {
        // Parameter 1 writes the id column back to the same value that the WHERE clause matches in
        // parameter 11, so the key never changes through this path.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAccountId());
        if (value.getUsername() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUsername());
        }
        final int _tmp;
        _tmp = value.getActive() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getAuthToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAuthToken());
        }
        final Long _tmp_1;
        _tmp_1 = DateConverter.dateToTimestamp(value.getAuthTokenExpires());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        if (value.getImage() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getImage());
        }
        if (value.getName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getName());
        }
        if (value.getRedirectUri() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRedirectUri());
        }
        if (value.getRefreshToken() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRefreshToken());
        }
        // Parameter 11 fills the WHERE id placeholder. A Person with no matching row updates
        // nothing and causes no error.
        stmt.bindLong(11, value.getId());
      }
    };
    this.__preparedStmtOfSetActive = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // active=1 here is the value that getActive and getObservableActive search for.
        final String _query = "UPDATE person SET active=1 WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUnsetActive = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE person SET active=0 WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUnsetAllActive = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No placeholder exists, so callers of this statement never bind any argument.
        final String _query = "UPDATE person SET active=0";
        return _query;
      }
    };
  }

  @Override
  public long add(Person person) {
    // Guards against running this blocking write from inside a suspending transaction on the same
    // database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the rowid of the inserted row. After nullif, that is the id
      // SQLite chose, or the caller's own id when a row was replaced.
      long _result = __insertionAdapterOfPerson.insertAndReturnId(person);
      // Without this mark, endTransaction in finally rolls the insert back. An exception from the
      // insert skips this line, so the failed write is discarded.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Person... people) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete statement once for each element, all inside this one transaction. An empty
      // array deletes nothing and still commits.
      __deletionAdapterOfPerson.handleMultiple(people);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int count() {
    // COUNT(*) always yields exactly one row, so the zero branch below only covers a cursor that
    // unexpectedly has no rows.
    final String _sql = "SELECT COUNT(*) FROM person";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Passing false means the cursor is not copied into memory, and null means no cancellation
    // signal. The cursor must be closed in finally, which the code does.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Closing the cursor before release returns the query object to the shared pool, where it
      // may be reused by another query.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void unsetActive(int id) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. The id is bound to it fresh on each call,
    // so the value from a previous call never carries over.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUnsetActive.acquire();
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      // An id with no matching row updates zero rows without error. The row count returned here is
      // discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // release hands the statement back for reuse instead of recompiling it. It sits in finally
      // so the statement is returned even when the update throws.
      __preparedStmtOfUnsetActive.release(_stmt);
    }
  }

  @Override
  public void setActive(int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetActive.acquire();
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      // Only the chosen row gains active=1. Rows that were already active keep the flag, so more
      // than one row can be active unless unsetAllActive or unsetActive runs first.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetActive.release(_stmt);
    }
  }

  @Override
  public void unsetAllActive() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUnsetAllActive.acquire();
    __db.beginTransaction();
    try {
      // Clears the flag on every row in one statement. The effect is atomic because of the
      // surrounding transaction.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUnsetAllActive.release(_stmt);
    }
  }

  @Override
  public void update(Person... people) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each Person is matched by its id. If one of them hits a constraint, the exception leaves
      // the transaction unmarked, and the earlier rows are undone too.
      __updateAdapterOfPerson.handleMultiple(people);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Person getActive() {
    // LIMIT 1 with no ORDER BY means that, when several rows have active=1, which one is returned
    // is left to SQLite.
    final String _sql = "SELECT * FROM person WHERE active=1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name. A missing column throws, so renaming a column
      // means changing these strings and the SQL together.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfAuthToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token");
      final int _cursorIndexOfAuthTokenExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token_expires");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRedirectUri = CursorUtil.getColumnIndexOrThrow(_cursor, "redirect_uri");
      final int _cursorIndexOfRefreshToken = CursorUtil.getColumnIndexOrThrow(_cursor, "refresh_token");
      final Person _result;
      // An empty result makes the method return null rather than throw, so callers must check for
      // null when no row is active.
      if (_cursor.moveToFirst()) {
        _result = new Person();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        _result.setUsername(_tmpUsername);
        final boolean _tmpActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        // Any nonzero value counts as true, so a stored 2 reads back as active, just as 1 does.
        _tmpActive = _tmp != 0;
        _result.setActive(_tmpActive);
        final String _tmpAuthToken;
        _tmpAuthToken = _cursor.getString(_cursorIndexOfAuthToken);
        _result.setAuthToken(_tmpAuthToken);
        final Date _tmpAuthTokenExpires;
        final Long _tmp_1;
        // The isNull check is needed because getLong cannot show absence. Without it, a NULL
        // expiry would reach DateConverter as a number instead of null.
        if (_cursor.isNull(_cursorIndexOfAuthTokenExpires)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfAuthTokenExpires);
        }
        _tmpAuthTokenExpires = DateConverter.fromTimestamp(_tmp_1);
        _result.setAuthTokenExpires(_tmpAuthTokenExpires);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _result.setImage(_tmpImage);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpRedirectUri;
        _tmpRedirectUri = _cursor.getString(_cursorIndexOfRedirectUri);
        _result.setRedirectUri(_tmpRedirectUri);
        final String _tmpRefreshToken;
        _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
        _result.setRefreshToken(_tmpRefreshToken);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Person get(int id) {
    // The id is bound as a parameter, and LIMIT 1 stops after the first match. An unknown id
    // returns null.
    final String _sql = "SELECT * FROM person WHERE id=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfAuthToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token");
      final int _cursorIndexOfAuthTokenExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token_expires");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRedirectUri = CursorUtil.getColumnIndexOrThrow(_cursor, "redirect_uri");
      final int _cursorIndexOfRefreshToken = CursorUtil.getColumnIndexOrThrow(_cursor, "refresh_token");
      final Person _result;
      if (_cursor.moveToFirst()) {
        _result = new Person();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        _result.setUsername(_tmpUsername);
        final boolean _tmpActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        _tmpActive = _tmp != 0;
        _result.setActive(_tmpActive);
        final String _tmpAuthToken;
        _tmpAuthToken = _cursor.getString(_cursorIndexOfAuthToken);
        _result.setAuthToken(_tmpAuthToken);
        final Date _tmpAuthTokenExpires;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAuthTokenExpires)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfAuthTokenExpires);
        }
        _tmpAuthTokenExpires = DateConverter.fromTimestamp(_tmp_1);
        _result.setAuthTokenExpires(_tmpAuthTokenExpires);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _result.setImage(_tmpImage);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpRedirectUri;
        _tmpRedirectUri = _cursor.getString(_cursorIndexOfRedirectUri);
        _result.setRedirectUri(_tmpRedirectUri);
        final String _tmpRefreshToken;
        _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
        _result.setRefreshToken(_tmpRefreshToken);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Person get(String username, String subdomain) {
    // The comma join keeps only the person rows whose account row has the given identifier. NOT
    // LIKE drops any redirect_uri containing ".staging." anywhere, and SQLite's LIKE ignores ASCII
    // case. A NULL redirect_uri makes NOT LIKE evaluate to NULL, so such rows are excluded here
    // and also from getStaging.
    final String _sql = "SELECT person.* FROM person, account WHERE person.username=? AND person.account_id=account.id AND account.identifier=? AND person.redirect_uri NOT LIKE '%.staging.%' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null username is bound as NULL, and username=NULL is never true in SQL. Passing null for
    // either argument therefore always returns null.
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    _argIndex = 2;
    if (subdomain == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, subdomain);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The SQL selects person.* only, so these lookups never meet the account table's own id
      // column. With SELECT *, both tables would supply an id column and the lookup by name could
      // pick the wrong one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfAuthToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token");
      final int _cursorIndexOfAuthTokenExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token_expires");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRedirectUri = CursorUtil.getColumnIndexOrThrow(_cursor, "redirect_uri");
      final int _cursorIndexOfRefreshToken = CursorUtil.getColumnIndexOrThrow(_cursor, "refresh_token");
      final Person _result;
      // Only the first matching row is mapped; LIMIT 1 already guarantees at most one.
      if (_cursor.moveToFirst()) {
        _result = new Person();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        _result.setUsername(_tmpUsername);
        final boolean _tmpActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        _tmpActive = _tmp != 0;
        _result.setActive(_tmpActive);
        final String _tmpAuthToken;
        _tmpAuthToken = _cursor.getString(_cursorIndexOfAuthToken);
        _result.setAuthToken(_tmpAuthToken);
        final Date _tmpAuthTokenExpires;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAuthTokenExpires)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfAuthTokenExpires);
        }
        _tmpAuthTokenExpires = DateConverter.fromTimestamp(_tmp_1);
        _result.setAuthTokenExpires(_tmpAuthTokenExpires);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _result.setImage(_tmpImage);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpRedirectUri;
        _tmpRedirectUri = _cursor.getString(_cursorIndexOfRedirectUri);
        _result.setRedirectUri(_tmpRedirectUri);
        final String _tmpRefreshToken;
        _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
        _result.setRefreshToken(_tmpRefreshToken);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Person getStaging(String username, String subdomain) {
    // This is the same join as get(username, subdomain) with the filter reversed. Only a
    // redirect_uri containing ".staging." matches, so the two methods never return the same row.
    final String _sql = "SELECT person.* FROM person, account WHERE person.username=? AND person.account_id=account.id AND account.identifier=? AND person.redirect_uri LIKE '%.staging.%' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    _argIndex = 2;
    if (subdomain == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, subdomain);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The person.* projection keeps every column name unique, as in the method above.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfAuthToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token");
      final int _cursorIndexOfAuthTokenExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token_expires");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRedirectUri = CursorUtil.getColumnIndexOrThrow(_cursor, "redirect_uri");
      final int _cursorIndexOfRefreshToken = CursorUtil.getColumnIndexOrThrow(_cursor, "refresh_token");
      final Person _result;
      if (_cursor.moveToFirst()) {
        _result = new Person();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        _result.setUsername(_tmpUsername);
        final boolean _tmpActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        _tmpActive = _tmp != 0;
        _result.setActive(_tmpActive);
        final String _tmpAuthToken;
        _tmpAuthToken = _cursor.getString(_cursorIndexOfAuthToken);
        _result.setAuthToken(_tmpAuthToken);
        final Date _tmpAuthTokenExpires;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAuthTokenExpires)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfAuthTokenExpires);
        }
        _tmpAuthTokenExpires = DateConverter.fromTimestamp(_tmp_1);
        _result.setAuthTokenExpires(_tmpAuthTokenExpires);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _result.setImage(_tmpImage);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpRedirectUri;
        _tmpRedirectUri = _cursor.getString(_cursorIndexOfRedirectUri);
        _result.setRedirectUri(_tmpRedirectUri);
        final String _tmpRefreshToken;
        _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
        _result.setRefreshToken(_tmpRefreshToken);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Person> getAll() {
    // In SQLite, NULL usernames sort before every non-NULL value in this ascending order, so such
    // rows come first in the list.
    final String _sql = "SELECT * FROM person ORDER BY username";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfAuthToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token");
      final int _cursorIndexOfAuthTokenExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token_expires");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRedirectUri = CursorUtil.getColumnIndexOrThrow(_cursor, "redirect_uri");
      final int _cursorIndexOfRefreshToken = CursorUtil.getColumnIndexOrThrow(_cursor, "refresh_token");
      // The list is presized to the row count. An empty table yields an empty list, never null.
      final List<Person> _result = new ArrayList<Person>(_cursor.getCount());
      // A new cursor is positioned before the first row, so moveToNext visits every row, including
      // the first, and stops when the rows run out.
      while(_cursor.moveToNext()) {
        final Person _item;
        _item = new Person();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _item.setAccountId(_tmpAccountId);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        _item.setUsername(_tmpUsername);
        final boolean _tmpActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        _tmpActive = _tmp != 0;
        _item.setActive(_tmpActive);
        final String _tmpAuthToken;
        _tmpAuthToken = _cursor.getString(_cursorIndexOfAuthToken);
        _item.setAuthToken(_tmpAuthToken);
        final Date _tmpAuthTokenExpires;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAuthTokenExpires)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfAuthTokenExpires);
        }
        _tmpAuthTokenExpires = DateConverter.fromTimestamp(_tmp_1);
        _item.setAuthTokenExpires(_tmpAuthTokenExpires);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _item.setImage(_tmpImage);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpRedirectUri;
        _tmpRedirectUri = _cursor.getString(_cursorIndexOfRedirectUri);
        _item.setRedirectUri(_tmpRedirectUri);
        final String _tmpRefreshToken;
        _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
        _item.setRefreshToken(_tmpRefreshToken);
        // Each row gets its own new Person, so changing one list element never affects another.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Person> getByAccount(int id) {
    // Rows belonging to one account, ordered by username. An account with no people gives an empty
    // list, not null.
    final String _sql = "SELECT * FROM person WHERE account_id=? ORDER BY username";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfAuthToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token");
      final int _cursorIndexOfAuthTokenExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token_expires");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRedirectUri = CursorUtil.getColumnIndexOrThrow(_cursor, "redirect_uri");
      final int _cursorIndexOfRefreshToken = CursorUtil.getColumnIndexOrThrow(_cursor, "refresh_token");
      final List<Person> _result = new ArrayList<Person>(_cursor.getCount());
      // The mapping below repeats getAll's, field by field. Any change to one mapping has to be
      // made in every copy.
      while(_cursor.moveToNext()) {
        final Person _item;
        _item = new Person();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _item.setAccountId(_tmpAccountId);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        _item.setUsername(_tmpUsername);
        final boolean _tmpActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        _tmpActive = _tmp != 0;
        _item.setActive(_tmpActive);
        final String _tmpAuthToken;
        _tmpAuthToken = _cursor.getString(_cursorIndexOfAuthToken);
        _item.setAuthToken(_tmpAuthToken);
        final Date _tmpAuthTokenExpires;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAuthTokenExpires)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfAuthTokenExpires);
        }
        _tmpAuthTokenExpires = DateConverter.fromTimestamp(_tmp_1);
        _item.setAuthTokenExpires(_tmpAuthTokenExpires);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _item.setImage(_tmpImage);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpRedirectUri;
        _tmpRedirectUri = _cursor.getString(_cursorIndexOfRedirectUri);
        _item.setRedirectUri(_tmpRedirectUri);
        final String _tmpRefreshToken;
        _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
        _item.setRefreshToken(_tmpRefreshToken);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Person> getObservableActive() {
    // The query is acquired once here and reused every time the callable reruns. For that reason
    // it is not released after each run.
    final String _sql = "SELECT * FROM person WHERE active=1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // LiveData recomputes by calling call again whenever the person table is invalidated while it
    // is observed. The false argument means each run does not open a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"person"}, false, new Callable<Person>() {
      @Override
      public Person call() throws Exception {
        // Each rerun opens a new cursor on the same bound query, so observers always see the
        // current active row, or null when no row is active.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final int _cursorIndexOfAuthToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token");
          final int _cursorIndexOfAuthTokenExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token_expires");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRedirectUri = CursorUtil.getColumnIndexOrThrow(_cursor, "redirect_uri");
          final int _cursorIndexOfRefreshToken = CursorUtil.getColumnIndexOrThrow(_cursor, "refresh_token");
          final Person _result;
          // Because of LIMIT 1, observers get at most one Person per emission. With several active
          // rows, which row is emitted is left to SQLite.
          if (_cursor.moveToFirst()) {
            _result = new Person();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
            final int _tmpAccountId;
            _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
            _result.setAccountId(_tmpAccountId);
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            _result.setUsername(_tmpUsername);
            final boolean _tmpActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActive);
            _tmpActive = _tmp != 0;
            _result.setActive(_tmpActive);
            final String _tmpAuthToken;
            _tmpAuthToken = _cursor.getString(_cursorIndexOfAuthToken);
            _result.setAuthToken(_tmpAuthToken);
            final Date _tmpAuthTokenExpires;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfAuthTokenExpires)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfAuthTokenExpires);
            }
            _tmpAuthTokenExpires = DateConverter.fromTimestamp(_tmp_1);
            _result.setAuthTokenExpires(_tmpAuthTokenExpires);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            _result.setImage(_tmpImage);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpRedirectUri;
            _tmpRedirectUri = _cursor.getString(_cursorIndexOfRedirectUri);
            _result.setRedirectUri(_tmpRedirectUri);
            final String _tmpRefreshToken;
            _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
            _result.setRefreshToken(_tmpRefreshToken);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The query must survive until the next invalidation
          // reruns this callable.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
