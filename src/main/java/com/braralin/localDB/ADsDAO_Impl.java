/*
 * Implements ADsDAO on a RoomDatabase with statement adapters and raw cursors. The constructor
 * prepares three reusable statements: an INSERT OR REPLACE whose bind step writes each ADs field,
 * a DELETE keyed on adID, and a shared DELETE of every row. Writes run inside a transaction that
 * is marked successful only after the statement finishes, so a failure rolls the whole batch back.
 * Reads acquire a RoomSQLiteQuery, map cursor rows into new ADs objects, and close the cursor and
 * release the query in finally.
 */
package com.braralin.localDB;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ADsDAO_Impl implements ADsDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfADs;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfADs;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public ADsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfADs = new EntityInsertionAdapter<ADs>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an adID of 0 into NULL so AUTOINCREMENT assigns a new key, while any
        // other id replaces the row with that key. Example: inserting id 0 twice adds two rows,
        // inserting id 5 twice leaves one.
        return "INSERT OR REPLACE INTO `ads`(`adID`,`adPosition`,`adImage`,`adText`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ADs value) {
        stmt.bindLong(1, value.getAdID());
        if (value.getPosition() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPosition());
        }
        if (value.getImage() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getImage());
        }
        if (value.getText() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getText());
        }
      }
    };
    // Only the primary key is bound, so the row with the same adID is removed whatever its other
    // fields hold; an id with no row changes nothing.
    this.__deletionAdapterOfADs = new EntityDeletionOrUpdateAdapter<ADs>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ads` WHERE `adID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ADs value) {
        stmt.bindLong(1, value.getAdID());
      }
    };
    // Compiled once and handed out through acquire and release.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ads";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(ADs... ads) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfADs.insert(ads);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(List<ADs> ads) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfADs.insert(ads);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ADs media) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfADs.handle(media);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public List<ADs> getAll() {
    final String _sql = "SELECT * FROM ads";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAdID = _cursor.getColumnIndexOrThrow("adID");
      final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("adPosition");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("adImage");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("adText");
      // Sized up front to the cursor's row count.
      final List<ADs> _result = new ArrayList<ADs>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ADs _item;
        final int _tmpAdID;
        _tmpAdID = _cursor.getInt(_cursorIndexOfAdID);
        final String _tmpPosition;
        _tmpPosition = _cursor.getString(_cursorIndexOfPosition);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        _item = new ADs(_tmpAdID,_tmpPosition,_tmpImage,_tmpText);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and query are freed even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countADs() {
    final String _sql = "SELECT COUNT(*) from ads";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ADs findByID(int adid) {
    final String _sql = "SELECT * FROM ads where adID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, adid);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAdID = _cursor.getColumnIndexOrThrow("adID");
      final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("adPosition");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("adImage");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("adText");
      final ADs _result;
      if(_cursor.moveToFirst()) {
        final int _tmpAdID;
        _tmpAdID = _cursor.getInt(_cursorIndexOfAdID);
        final String _tmpPosition;
        _tmpPosition = _cursor.getString(_cursorIndexOfPosition);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        _result = new ADs(_tmpAdID,_tmpPosition,_tmpImage,_tmpText);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
