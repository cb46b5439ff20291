/*
 * Opens and creates a SQLite database file in the app's cache directory with two tables,
 * backup-file records and play history, each unique per user plus path or URL so that a repeated
 * insert replaces the old row. getInstance hands out one shared helper, and getDataBase opens a
 * writable handle once and returns that same handle until closeDatabase drops it. onConfigure
 * turns on foreign keys and write-ahead logging before onCreate builds both tables. An upgrade
 * from version 1 drops and rebuilds the tables, which discards every stored row.
 */
package com.solvenix.common.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * The name is a full path under cacheDir, so the file sits with cached data, which Android may
 * clear when storage runs low.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "${context.cacheDir.absolutePath}${File.separator}$DATABASE_NAME", null, DATABASE_VERSION) {

    companion object {
        /**
         * Volatile so that a thread which skips the lock in getInstance sees a fully built helper.
         */
        @Volatile
        private var instance: DatabaseHelper? = null
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "sqlite.db"

        /**
         * Double-checked locking: the outer check avoids taking the lock once the helper exists,
         * and the inner check stops two threads that both saw null from building two helpers.
         */
        fun getInstance(context: Context): DatabaseHelper {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = DatabaseHelper(context.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }

    object BackupTable {
        const val TABLE_NAME = "table_backup_files"
        const val COLUMN_ID = "_id"
        const val COLUMN_USER = "user"
        const val COLUMN_PATH = "path"
        const val COLUMN_MODIFIED_TIME = "modified_time"

        /**
         * When a new row has the same user and path as an existing one, ON CONFLICT REPLACE
         * deletes the old row and inserts the new one, so the new row gets a new _id.
         */
        const val SQL_CREATE_TABLE = """
            CREATE TABLE $TABLE_NAME (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_USER TEXT NOT NULL,
                $COLUMN_PATH TEXT NOT NULL,
                $COLUMN_MODIFIED_TIME LONG NOT NULL,
                UNIQUE($COLUMN_USER, $COLUMN_PATH) ON CONFLICT REPLACE
            )
        """
    }

    object PlayHistoryTable {
        const val TABLE_NAME = "table_play_history"
        const val COLUMN_ID = "_id"
        const val COLUMN_USER = "user"
        const val COLUMN_URL = "url"
        const val COLUMN_POSITION = "position"
        const val COLUMN_TIME_MILLIS = "time_millis"

        const val SQL_CREATE_TABLE = """
        CREATE TABLE $TABLE_NAME (
            $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
            $COLUMN_USER TEXT NOT NULL,
            $COLUMN_URL TEXT NOT NULL,
            $COLUMN_POSITION LONG NOT NULL,
            $COLUMN_TIME_MILLIS LONG NOT NULL,
            UNIQUE($COLUMN_USER, $COLUMN_URL) ON CONFLICT REPLACE
        )
    """
    }

    @Volatile
    private var database: SQLiteDatabase? = null

    @Synchronized
    fun closeDatabase() {
        if (database != null) {
            database!!.close()
            database = null
        }
    }

    @Synchronized
    fun getDataBase(): SQLiteDatabase {
        return if (database != null) {
            database!!
        } else {
            database = super.getWritableDatabase()
            database!!
        }
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(BackupTable.SQL_CREATE_TABLE)
        db.execSQL(PlayHistoryTable.SQL_CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS ${BackupTable.TABLE_NAME}")
            db.execSQL("DROP TABLE IF EXISTS ${PlayHistoryTable.TABLE_NAME}")
            onCreate(db)
        }
    }
}
