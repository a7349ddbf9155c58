/*
 * Reads and writes rows of the vod table through one RoomDatabase handle, mapping each row to a
 * VOD of eight columns: id, type, section, title, thumbnail, resumeTime, and the flags watched and
 * mylist stored as 0 or 1. Writes go through statement adapters built once in the constructor.
 * Each write method wraps its work in a transaction, so a throw before setTransactionSuccessful
 * rolls back everything done in that call. Reads acquire a pooled query, bind arguments from index
 * 1, walk the cursor, and close the cursor and release the query in finally. Lookups match on id
 * and type, optionally narrowed by section.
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

/**
 * Room implementation of VodDAO, as Room 1.1.1's annotation processor writes it.
 */
public class VodDAO_Impl implements VodDAO {
  /**
   * The database every statement and query runs against; it also owns the transactions each write
   * method opens.
   */
  private final RoomDatabase __db;

  /**
   * Upsert adapter: under INSERT OR REPLACE a row that clashes on a unique key is removed and the
   * new one takes its place, so insert and insertAll do not fail on a clash.
   */
  private final EntityInsertionAdapter __insertionAdapterOfVOD;

  /**
   * Same columns and bind order as the upsert adapter, but with INSERT OR FAIL a clash throws;
   * only insertFail uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfVOD_1;

  /**
   * Matches rows on id only; type and section are not bound.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfVOD;

  /**
   * Rewrites all eight columns of the row whose id equals the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfVOD;

  /**
   * A shared statement, so repeated clearAll calls can reuse one prepared DELETE.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public VodDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVOD = new EntityInsertionAdapter<VOD>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes the parameter indexes used in bind below, 1 through 8.
        return "INSERT OR REPLACE INTO `vod`(`id`,`type`,`section`,`title`,`thumbnail`,`resumeTime`,`watched`,`mylist`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VOD value) {
        // A null string field is written as SQL NULL through bindNull, while the id and resumeTime
        // are bound directly as longs.
        stmt.bindLong(1, value.getId());
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
        }
        if (value.getSection() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSection());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getThumbnail() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getThumbnail());
        }
        stmt.bindLong(6, value.getResumeTime());
        final int _tmp_6;
        // Booleans are stored as integers, true as 1 and false as 0, which is what
        // selectALLinMyList's mylist = 1 relies on.
        _tmp_6 = value.isWatched() ? 1 : 0;
        stmt.bindLong(7, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isMylist() ? 1 : 0;
        stmt.bindLong(8, _tmp_7);
      }
    };
    this.__insertionAdapterOfVOD_1 = new EntityInsertionAdapter<VOD>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR FAIL INTO `vod`(`id`,`type`,`section`,`title`,`thumbnail`,`resumeTime`,`watched`,`mylist`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Binds exactly like the upsert adapter; only the conflict clause of the query differs.
      @Override
      public void bind(SupportSQLiteStatement stmt, VOD value) {
        stmt.bindLong(1, value.getId());
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
        }
        if (value.getSection() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSection());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getThumbnail() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getThumbnail());
        }
        stmt.bindLong(6, value.getResumeTime());
        final int _tmp_6;
        _tmp_6 = value.isWatched() ? 1 : 0;
        stmt.bindLong(7, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isMylist() ? 1 : 0;
        stmt.bindLong(8, _tmp_7);
      }
    };
    this.__deletionAdapterOfVOD = new EntityDeletionOrUpdateAdapter<VOD>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `vod` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VOD value) {
        // Only the id is bound, so the other fields of the passed VOD do not affect which rows are
        // removed.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfVOD = new EntityDeletionOrUpdateAdapter<VOD>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR FAIL: if the new values clash with another row's unique key, the statement
        // throws instead of replacing that row.
        return "UPDATE OR FAIL `vod` SET `id` = ?,`type` = ?,`section` = ?,`title` = ?,`thumbnail` = ?,`resumeTime` = ?,`watched` = ?,`mylist` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VOD value) {
        stmt.bindLong(1, value.getId());
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
        }
        if (value.getSection() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSection());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getThumbnail() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getThumbnail());
        }
        stmt.bindLong(6, value.getResumeTime());
        final int _tmp_6;
        _tmp_6 = value.isWatched() ? 1 : 0;
        stmt.bindLong(7, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isMylist() ? 1 : 0;
        stmt.bindLong(8, _tmp_7);
        // The ninth parameter is the WHERE key; because it equals parameter 1, the update never
        // changes a row's id.
        stmt.bindLong(9, value.getId());
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vod";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<VOD> VODS) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back, so
    // the list is written whole or not at all.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVOD.insert(VODS);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(VOD... VODS) {
    __db.beginTransaction();
    try {
      // Varargs: with zero arguments nothing is written, though an empty transaction is still
      // opened and committed.
      __insertionAdapterOfVOD.insert(VODS);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertFail(VOD... VOD) {
    __db.beginTransaction();
    try {
      // Returns the new row ids in argument order; on the first clash the throw leaves the method
      // and rolls back the rows already inserted in this call.
      long[] _result = __insertionAdapterOfVOD_1.insertAndReturnIdsArray(VOD);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(VOD vod) {
    __db.beginTransaction();
    try {
      // handle returns the affected count, but it is dropped here; deleting an absent row changes
      // nothing and does not throw.
      __deletionAdapterOfVOD.handle(vod);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateFail(VOD... VOD) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple sums the rows changed across all arguments. An entity whose id has no row
      // adds 0, so a total below the argument count means some were absent.
      _total +=__updateAdapterOfVOD.handleMultiple(VOD);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    // The statement is acquired before the transaction and released after endTransaction in
    // finally, so it goes back to the shared holder even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      // A DELETE with no WHERE empties the whole table: resume times, watched flags and My List
      // entries together.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public List<VOD> getAll() {
    final String _sql = "SELECT * FROM vod";
    // Zero bound arguments; the pooled query is released in finally, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once by name; a schema missing any of these columns throws
      // IllegalArgumentException here.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSection = _cursor.getColumnIndexOrThrow("section");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumbnail = _cursor.getColumnIndexOrThrow("thumbnail");
      final int _cursorIndexOfResumeTime = _cursor.getColumnIndexOrThrow("resumeTime");
      final int _cursorIndexOfWatched = _cursor.getColumnIndexOrThrow("watched");
      final int _cursorIndexOfMylist = _cursor.getColumnIndexOrThrow("mylist");
      // Capacity is set to the row count up front; an empty table returns an empty list, never
      // null.
      final List<VOD> _result = new ArrayList<VOD>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VOD _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpSection;
        _tmpSection = _cursor.getString(_cursorIndexOfSection);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpThumbnail;
        _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
        final long _tmpResumeTime;
        _tmpResumeTime = _cursor.getLong(_cursorIndexOfResumeTime);
        final boolean _tmpWatched;
        final int _tmp_watched;
        _tmp_watched = _cursor.getInt(_cursorIndexOfWatched);
        // Any non-zero stored integer reads as true, not only 1.
        _tmpWatched = _tmp_watched != 0;
        final boolean _tmpMylist;
        final int _tmp_mylist;
        _tmp_mylist = _cursor.getInt(_cursorIndexOfMylist);
        _tmpMylist = _tmp_mylist != 0;
        _item = new VOD(_tmpId,_tmpType,_tmpSection,_tmpTitle,_tmpThumbnail,_tmpResumeTime,_tmpWatched,_tmpMylist);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public VOD select(int id, String type) {
    // A null type is bound as NULL, and type = NULL is never true in SQL, so such a lookup finds
    // no row and returns null.
    final String _sql = "SELECT * FROM vod where id = ? AND type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSection = _cursor.getColumnIndexOrThrow("section");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumbnail = _cursor.getColumnIndexOrThrow("thumbnail");
      final int _cursorIndexOfResumeTime = _cursor.getColumnIndexOrThrow("resumeTime");
      final int _cursorIndexOfWatched = _cursor.getColumnIndexOrThrow("watched");
      final int _cursorIndexOfMylist = _cursor.getColumnIndexOrThrow("mylist");
      final VOD _result;
      // Only the first row is read; with no ORDER BY, which row comes first when several match is
      // not fixed.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpSection;
        _tmpSection = _cursor.getString(_cursorIndexOfSection);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpThumbnail;
        _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
        final long _tmpResumeTime;
        _tmpResumeTime = _cursor.getLong(_cursorIndexOfResumeTime);
        final boolean _tmpWatched;
        final int _tmp_watched;
        _tmp_watched = _cursor.getInt(_cursorIndexOfWatched);
        _tmpWatched = _tmp_watched != 0;
        final boolean _tmpMylist;
        final int _tmp_mylist;
        _tmp_mylist = _cursor.getInt(_cursorIndexOfMylist);
        _tmpMylist = _tmp_mylist != 0;
        _result = new VOD(_tmpId,_tmpType,_tmpSection,_tmpTitle,_tmpThumbnail,_tmpResumeTime,_tmpWatched,_tmpMylist);
      } else {
        // No match yields null, so callers must check for it before use.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public VOD select(int id, String type, String section) {
    // The extra section condition lets rows with the same id and type be told apart by section.
    final String _sql = "SELECT * FROM vod where id = ? AND type = ? AND section = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    _argIndex = 3;
    if (section == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, section);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSection = _cursor.getColumnIndexOrThrow("section");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumbnail = _cursor.getColumnIndexOrThrow("thumbnail");
      final int _cursorIndexOfResumeTime = _cursor.getColumnIndexOrThrow("resumeTime");
      final int _cursorIndexOfWatched = _cursor.getColumnIndexOrThrow("watched");
      final int _cursorIndexOfMylist = _cursor.getColumnIndexOrThrow("mylist");
      final VOD _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpSection;
        _tmpSection = _cursor.getString(_cursorIndexOfSection);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpThumbnail;
        _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
        final long _tmpResumeTime;
        _tmpResumeTime = _cursor.getLong(_cursorIndexOfResumeTime);
        final boolean _tmpWatched;
        final int _tmp_watched;
        _tmp_watched = _cursor.getInt(_cursorIndexOfWatched);
        _tmpWatched = _tmp_watched != 0;
        final boolean _tmpMylist;
        final int _tmp_mylist;
        _tmp_mylist = _cursor.getInt(_cursorIndexOfMylist);
        _tmpMylist = _tmp_mylist != 0;
        _result = new VOD(_tmpId,_tmpType,_tmpSection,_tmpTitle,_tmpThumbnail,_tmpResumeTime,_tmpWatched,_tmpMylist);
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
  public boolean exists(int id, String type, String section) {
    // The EXISTS form always yields exactly one row holding 0 or 1, so no VOD is built and no
    // columns beyond the first are read.
    final String _sql = "SELECT EXISTS(SELECT id FROM vod where id = ? AND type = ? AND section = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    _argIndex = 3;
    if (section == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, section);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // Reached only if the cursor is empty, which the EXISTS query does not produce.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<VOD> selectALLinMyList() {
    // Matches the rows whose mylist was written as true, since the binders store true as 1.
    final String _sql = "SELECT * FROM vod where mylist = 1 ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSection = _cursor.getColumnIndexOrThrow("section");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumbnail = _cursor.getColumnIndexOrThrow("thumbnail");
      final int _cursorIndexOfResumeTime = _cursor.getColumnIndexOrThrow("resumeTime");
      final int _cursorIndexOfWatched = _cursor.getColumnIndexOrThrow("watched");
      final int _cursorIndexOfMylist = _cursor.getColumnIndexOrThrow("mylist");
      final List<VOD> _result = new ArrayList<VOD>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VOD _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpSection;
        _tmpSection = _cursor.getString(_cursorIndexOfSection);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpThumbnail;
        _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
        final long _tmpResumeTime;
        _tmpResumeTime = _cursor.getLong(_cursorIndexOfResumeTime);
        final boolean _tmpWatched;
        final int _tmp_watched;
        _tmp_watched = _cursor.getInt(_cursorIndexOfWatched);
        _tmpWatched = _tmp_watched != 0;
        final boolean _tmpMylist;
        final int _tmp_mylist;
        _tmp_mylist = _cursor.getInt(_cursorIndexOfMylist);
        _tmpMylist = _tmp_mylist != 0;
        _item = new VOD(_tmpId,_tmpType,_tmpSection,_tmpTitle,_tmpThumbnail,_tmpResumeTime,_tmpWatched,_tmpMylist);
        _result.add(_item);
      }
      // Rows come back in table scan order; nothing sorts them.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
