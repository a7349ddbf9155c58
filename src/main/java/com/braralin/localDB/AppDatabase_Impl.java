/*
 * Concrete AppDatabase for three tables, epg, ads and vod, at schema version 9. createOpenHelper
 * wires a RoomOpenHelper delegate that creates or drops the tables, stores the schema identity
 * hash, checks after a migration that each table has its expected columns, and runs registered
 * callbacks on create and open. The DAO getters build each DAO once on demand and share it
 * afterwards, and clearAllTables empties all three tables in one transaction.
 */
package com.braralin.localDB;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * volatile so the unlocked first check in the getter sees a DAO fully published by another
   * thread.
   */
  private volatile VodDAO _vodDAO;

  private volatile ADsDAO _aDsDAO;

  private volatile EpgDAO _epgDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper compares the identity hash stored in the database with the one passed as the
    // last argument when it opens the database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Tables are created only if absent; ads and epg use AUTOINCREMENT keys while vod takes
        // its id as given.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `epg` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `epgProgram` TEXT, `epgChannelID` INTEGER NOT NULL, `epgStart` TEXT, `epgEnd` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ads` (`adID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `adPosition` TEXT, `adImage` TEXT, `adText` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `vod` (`id` INTEGER NOT NULL, `type` TEXT, `section` TEXT, `title` TEXT, `thumbnail` TEXT, `resumeTime` INTEGER NOT NULL, `watched` INTEGER NOT NULL, `mylist` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The master table keeps one fixed-id row holding the identity hash, and INSERT OR REPLACE
        // keeps it at that single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8b80f051b81ddf85566645cb2bde4d54\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `epg`");
        _db.execSQL("DROP TABLE IF EXISTS `ads`");
        _db.execSQL("DROP TABLE IF EXISTS `vod`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference is stored before internalInitInvalidationTracker and the callbacks, so both
        // can use it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsEpg = new HashMap<String, TableInfo.Column>(5);
        // Arguments are name, SQL type, not-null flag and primary-key position, which is 1 for the
        // key column and 0 for the rest.
        _columnsEpg.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEpg.put("epgProgram", new TableInfo.Column("epgProgram", "TEXT", false, 0));
        _columnsEpg.put("epgChannelID", new TableInfo.Column("epgChannelID", "INTEGER", true, 0));
        _columnsEpg.put("epgStart", new TableInfo.Column("epgStart", "TEXT", false, 0));
        _columnsEpg.put("epgEnd", new TableInfo.Column("epgEnd", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEpg = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEpg = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEpg = new TableInfo("epg", _columnsEpg, _foreignKeysEpg, _indicesEpg);
        final TableInfo _existingEpg = TableInfo.read(_db, "epg");
        if (! _infoEpg.equals(_existingEpg)) {
          throw new IllegalStateException("Migration didn't properly handle epg(com.braralin.localDB.EPG).\n"
                  + " Expected:\n" + _infoEpg + "\n"
                  + " Found:\n" + _existingEpg);
        }
        final HashMap<String, TableInfo.Column> _columnsAds = new HashMap<String, TableInfo.Column>(4);
        _columnsAds.put("adID", new TableInfo.Column("adID", "INTEGER", true, 1));
        _columnsAds.put("adPosition", new TableInfo.Column("adPosition", "TEXT", false, 0));
        _columnsAds.put("adImage", new TableInfo.Column("adImage", "TEXT", false, 0));
        _columnsAds.put("adText", new TableInfo.Column("adText", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAds = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAds = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAds = new TableInfo("ads", _columnsAds, _foreignKeysAds, _indicesAds);
        final TableInfo _existingAds = TableInfo.read(_db, "ads");
        if (! _infoAds.equals(_existingAds)) {
          throw new IllegalStateException("Migration didn't properly handle ads(com.braralin.localDB.ADs).\n"
                  + " Expected:\n" + _infoAds + "\n"
                  + " Found:\n" + _existingAds);
        }
        final HashMap<String, TableInfo.Column> _columnsVod = new HashMap<String, TableInfo.Column>(8);
        _columnsVod.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsVod.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsVod.put("section", new TableInfo.Column("section", "TEXT", false, 0));
        _columnsVod.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsVod.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0));
        _columnsVod.put("resumeTime", new TableInfo.Column("resumeTime", "INTEGER", true, 0));
        _columnsVod.put("watched", new TableInfo.Column("watched", "INTEGER", true, 0));
        _columnsVod.put("mylist", new TableInfo.Column("mylist", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVod = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVod = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVod = new TableInfo("vod", _columnsVod, _foreignKeysVod, _indicesVod);
        final TableInfo _existingVod = TableInfo.read(_db, "vod");
        if (! _infoVod.equals(_existingVod)) {
          throw new IllegalStateException("Migration didn't properly handle vod(com.braralin.localDB.VOD).\n"
                  + " Expected:\n" + _infoVod + "\n"
                  + " Found:\n" + _existingVod);
        }
      }
    }, "8b80f051b81ddf85566645cb2bde4d54");
    // The helper takes its name and factory from the configuration, with the callback above
    // handling create, open and migration checks.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `epg`");
      _db.execSQL("DELETE FROM `ads`");
      _db.execSQL("DELETE FROM `vod`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "epg","ads","vod");
  }

  @Override
  public VodDAO vodDao() {
    if (_vodDAO != null) {
      return _vodDAO;
    } else {
      synchronized(this) {
        if(_vodDAO == null) {
          _vodDAO = new VodDAO_Impl(this);
        }
        return _vodDAO;
      }
    }
  }

  @Override
  public ADsDAO adsDao() {
    if (_aDsDAO != null) {
      return _aDsDAO;
    } else {
      synchronized(this) {
        if(_aDsDAO == null) {
          _aDsDAO = new ADsDAO_Impl(this);
        }
        return _aDsDAO;
      }
    }
  }

  @Override
  public EpgDAO epgDao() {
    if (_epgDAO != null) {
      return _epgDAO;
    } else {
      synchronized(this) {
        if(_epgDAO == null) {
          _epgDAO = new EpgDAO_Impl(this);
        }
        return _epgDAO;
      }
    }
  }
}
