/*
 * Declares the Room operations on the ads table: counting, bulk inserts that replace a row with
 * the same key, listing, clearing, deleting one row by its key, and lookup by adID, which yields
 * null when no row matches.
 */
package com.braralin.localDB;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface ADsDAO {
    @Query("SELECT COUNT(*) from ads")
    int countADs();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ADs... ads);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ADs> ads);

    @Query("SELECT * FROM ads")
    List<ADs> getAll();

    @Query("DELETE FROM ads")
    void clearAll();

    @Delete
    void delete(ADs media);

    @Query("SELECT * FROM ads where adID = :adid")
    ADs findByID(int adid);
}
