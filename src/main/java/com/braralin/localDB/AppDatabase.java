package com.braralin.localDB;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * The app's local database: the programme guide, the ads and the VOD rows (resume time, watched,
 * My List). One instance for the process; queries may run on the main thread.
 */
@Database(entities = {EPG.class, ADs.class, VOD.class}, version = 9)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase INSTANCE;

    public abstract VodDAO vodDao();

    public abstract ADsDAO adsDao();

    public abstract EpgDAO epgDao();

    // The method is synchronized so that concurrent first calls build only one instance. The
    // application context is used so the singleton holds no activity.
    public static synchronized AppDatabase getAppDatabase(Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "braralin-database")
                    .allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }
}
