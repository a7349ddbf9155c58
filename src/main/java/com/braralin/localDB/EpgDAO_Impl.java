/*
 * Stores and reads programme-guide rows in the epg table of a Room database, implementing EpgDAO.
 * The constructor builds the insert adapter, the delete adapter and the clear-all statement once,
 * and every write method then uses them inside its own transaction. Each read acquires a
 * RoomSQLiteQuery, runs it on __db and maps rows to EPG objects. Each EPG is built from four
 * column values, and its id is set afterwards. Cursor and statement are freed in finally. Two
 * lookups find the programme spanning a given time on a channel, and the next one starting within
 * a fixed window after it.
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

@SuppressWarnings({"unchecked", "deprecation"})
public class EpgDAO_Impl implements EpgDAO {
  // Every transaction, query and statement in this class runs against this one database.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and binds each EPG's fields into it.
  private final EntityInsertionAdapter __insertionAdapterOfEPG;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfEPG;

  // Reused across clearAll calls, so each acquire must be paired with a release.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public EpgDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEPG = new EntityInsertionAdapter<EPG>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so an EPG whose id was never set is inserted without
        // a fixed key. OR REPLACE makes an existing nonzero id overwrite its row instead of
        // failing.
        return "INSERT OR REPLACE INTO `epg`(`id`,`epgProgram`,`epgChannelID`,`epgStart`,`epgEnd`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EPG value) {
        // Bind positions 1 to 5 follow the column order in the INSERT text. Null strings are bound
        // with bindNull rather than bindString.
        stmt.bindLong(1, value.getId());
        if (value.getProgram() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProgram());
        }
        stmt.bindLong(3, value.getChannelID());
        if (value.getStart() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStart());
        }
        if (value.getEnd() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEnd());
        }
      }
    };
    this.__deletionAdapterOfEPG = new EntityDeletionOrUpdateAdapter<EPG>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id only, so the other fields of the passed EPG are ignored.
        return "DELETE FROM `epg` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EPG value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM epg";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final EPG... epgs) {
    // The whole batch shares one transaction. If any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of the batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEPG.insert(epgs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<EPG> epgs) {
    // Same transactional batch as the varargs overload, taking a List instead.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEPG.insert(epgs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final EPG epg) {
    __db.beginTransaction();
    try {
      // Deletes zero or one row. An id that is not in the table is not an error.
      __deletionAdapterOfEPG.handle(epg);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    // The statement is acquired before the transaction and released after endTransaction in
    // finally. It returns to the pool even when the delete throws.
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
  public List<EPG> getAll() {
    final String _sql = "SELECT * FROM epg";
    // The query has no arguments. It is released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfProgram = _cursor.getColumnIndexOrThrow("epgProgram");
      final int _cursorIndexOfChannelID = _cursor.getColumnIndexOrThrow("epgChannelID");
      final int _cursorIndexOfStart = _cursor.getColumnIndexOrThrow("epgStart");
      final int _cursorIndexOfEnd = _cursor.getColumnIndexOrThrow("epgEnd");
      // Sized to the row count so the list does not grow while rows are added.
      final List<EPG> _result = new ArrayList<EPG>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EPG _item;
        final String _tmpProgram;
        _tmpProgram = _cursor.getString(_cursorIndexOfProgram);
        final int _tmpChannelID;
        _tmpChannelID = _cursor.getInt(_cursorIndexOfChannelID);
        final String _tmpStart;
        _tmpStart = _cursor.getString(_cursorIndexOfStart);
        final String _tmpEnd;
        _tmpEnd = _cursor.getString(_cursorIndexOfEnd);
        // The constructor takes no id, so the id column is read separately and applied with setId.
        _item = new EPG(_tmpProgram,_tmpChannelID,_tmpStart,_tmpEnd);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countEPGs() {
    final String _sql = "SELECT COUNT(*) from epg";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) returns exactly one row. The 0 fallback only covers an empty cursor.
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
  public EPG findNowByChannel(final int channelId, final long currentTime) {
    // Matches a row on channelId whose start is before and whose end is after currentTime, both
    // strictly. If several overlap, the one ending earliest wins.
    final String _sql = "SELECT * FROM epg where epgChannelID = ? AND epgEnd > ? AND epgStart < ? ORDER BY epgEnd ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, channelId);
    _argIndex = 2;
    // Each ? is its own parameter, so currentTime is bound twice, at positions 2 and 3.
    _statement.bindLong(_argIndex, currentTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, currentTime);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfProgram = _cursor.getColumnIndexOrThrow("epgProgram");
      final int _cursorIndexOfChannelID = _cursor.getColumnIndexOrThrow("epgChannelID");
      final int _cursorIndexOfStart = _cursor.getColumnIndexOrThrow("epgStart");
      final int _cursorIndexOfEnd = _cursor.getColumnIndexOrThrow("epgEnd");
      final EPG _result;
      // Only the first row is read, which LIMIT 1 already guarantees.
      if(_cursor.moveToFirst()) {
        final String _tmpProgram;
        _tmpProgram = _cursor.getString(_cursorIndexOfProgram);
        final int _tmpChannelID;
        _tmpChannelID = _cursor.getInt(_cursorIndexOfChannelID);
        final String _tmpStart;
        _tmpStart = _cursor.getString(_cursorIndexOfStart);
        final String _tmpEnd;
        _tmpEnd = _cursor.getString(_cursorIndexOfEnd);
        _result = new EPG(_tmpProgram,_tmpChannelID,_tmpStart,_tmpEnd);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
      } else {
        // No programme spans currentTime on this channel, so callers must handle null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EPG findNextByChannel(final int channelId, final long currentTime) {
    // Selects rows on channelId that start strictly after currentTime and before currentTime plus
    // 43400, in the units of the bound value. For currentTime 1000 the window is 1000 < epgStart <
    // 44400. Among these, the row with the smallest epgEnd is returned.
    final String _sql = "SELECT * FROM epg where epgChannelID = ? AND epgStart > ? AND epgStart < ?+43400 ORDER BY epgEnd ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, channelId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, currentTime);
    _argIndex = 3;
    // The same currentTime fills both the lower bound and the base of the upper bound.
    _statement.bindLong(_argIndex, currentTime);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfProgram = _cursor.getColumnIndexOrThrow("epgProgram");
      final int _cursorIndexOfChannelID = _cursor.getColumnIndexOrThrow("epgChannelID");
      final int _cursorIndexOfStart = _cursor.getColumnIndexOrThrow("epgStart");
      final int _cursorIndexOfEnd = _cursor.getColumnIndexOrThrow("epgEnd");
      final EPG _result;
      if(_cursor.moveToFirst()) {
        final String _tmpProgram;
        _tmpProgram = _cursor.getString(_cursorIndexOfProgram);
        final int _tmpChannelID;
        _tmpChannelID = _cursor.getInt(_cursorIndexOfChannelID);
        final String _tmpStart;
        _tmpStart = _cursor.getString(_cursorIndexOfStart);
        final String _tmpEnd;
        _tmpEnd = _cursor.getString(_cursorIndexOfEnd);
        _result = new EPG(_tmpProgram,_tmpChannelID,_tmpStart,_tmpEnd);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
      } else {
        // Null when nothing on this channel starts inside the window.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
