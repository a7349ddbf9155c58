/*
 * Declares the Room queries and writes for the vod table, and Room supplies the implementation.
 */
package com.braralin.localDB;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface VodDAO {
    @Query("SELECT * FROM vod")
    List<VOD> getAll();

    /**
     * Returns null when no row matches both id and type.
     */
    @Query("SELECT * FROM vod where id = :id AND type = :type")
    VOD select(int id, String type);

    @Query("SELECT * FROM vod where id = :id AND type = :type AND section = :section")
    VOD select(int id, String type, String section);

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT id FROM vod where id = :id AND type = :type AND section = :section)")
    boolean exists(int id, String type, String section);

    @Query("SELECT * FROM vod where mylist = 1 ")
    List<VOD> selectALLinMyList();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<VOD> VODS);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VOD... VODS);

    /**
     * FAIL aborts on a key conflict with an exception. On success it returns the new row ids in
     * argument order.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    long[] insertFail(VOD... VOD);

    @Delete
    void delete(VOD vod);

    /**
     * Rows are matched by primary key id, and the number of rows updated is returned.
     */
    @Update(onConflict = OnConflictStrategy.FAIL)
    int updateFail(VOD... VOD);

    @Query("DELETE FROM vod")
    void clearAll();
}
