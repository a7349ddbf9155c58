/*
 * Room access to the epg table: the programme on air at a timestamp, the next one starting soon
 * after, REPLACE inserts, and the full clear that updateEPG runs before each refresh.
 */
package com.braralin.localDB;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface EpgDAO {
    @Query("SELECT * FROM epg")
    List<EPG> getAll();

    @Query("SELECT COUNT(*) from epg")
    int countEPGs();

    /**
     * Both bounds are strict: at timestamp 150, a row running from 100 to 200 matches, but one
     * starting at exactly 150 does not. Overlaps resolve to the row that ends first.
     */
    @Query("SELECT * FROM epg where epgChannelID = :channelid AND epgEnd > :timestamp AND epgStart < :timestamp ORDER BY epgEnd ASC LIMIT 1")
    EPG findNowByChannel(int channelid, long timestamp);

    /**
     * Only starts strictly after timestamp and before timestamp+43400 count; for timestamp 1000
     * that is between 1000 and 44400, earliest-ending first.
     */
    @Query("SELECT * FROM epg where epgChannelID = :channelid AND epgStart > :timestamp AND epgStart < :timestamp+43400 ORDER BY epgEnd ASC LIMIT 1")
    EPG findNextByChannel(int channelid, long timestamp);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(EPG... epgs);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<EPG> epgs);

    @Query("DELETE FROM epg")
    void clearAll();

    @Delete
    void delete(EPG epg);
}
