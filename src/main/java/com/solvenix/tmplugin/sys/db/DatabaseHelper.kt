/*
 * Opens the SQLite database that records backed-up files as user, path and modified time. One
 * helper per process, built from the application context, caches a writable connection that
 * getDataBase opens on demand and closeDatabase drops until the next call. The table and its three
 * indexes are built on first creation.
 */
package com.solvenix.tmplugin.sys.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 描    述：文件备份用的数据库
 */
class DatabaseHelper private constructor(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "sqlite.db"
        private const val DATABASE_VERSION = 1

        @Volatile
        private var instance: DatabaseHelper? = null

        fun getInstance(context: Context): DatabaseHelper {
            return instance ?: synchronized(this) {
                instance ?: DatabaseHelper(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    @Volatile
    private var database: SQLiteDatabase? = null

    @Synchronized
    fun closeDatabase() {
        if (database != null) {
            database?.close()
            database = null
        }
    }

    @Synchronized
    fun getDataBase(): SQLiteDatabase {
        // Synchronized with closeDatabase on this helper, so a close cannot interleave with this
        // open.
        if (database == null) {
            database = super.getWritableDatabase()
        }
        return database!!
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLiteOpenHelper calls onConfigure before onCreate or onUpgrade, so these settings hold
        // while the schema is built.
        db.setForeignKeyConstraintsEnabled(true)
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        try {
            // 创建文件表
            db.execSQL(FileTable.SQL_CREATE_TABLE)
            db.execSQL(FileTable.SQL_CREATE_USER_INDEX)
            db.execSQL(FileTable.SQL_CREATE_PATH_INDEX)
            db.execSQL(FileTable.SQL_CREATE_MODIFIED_TIME_INDEX)
        } catch (e: Exception) {
            // Rethrowing makes the open fail and rolls back the transaction onCreate runs in, so
            // no partial schema is kept.
            throw RuntimeException("创建数据库表失败", e)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    object FileTable {
        const val TABLE_NAME = "table_backup_files"
        const val COLUMN_ID = "_id"
        const val COLUMN_USER = "user"
        const val COLUMN_PATH = "path"
        const val COLUMN_MODIFIED_TIME = "modified_time"

        /**
         * A row with the same user and path replaces the old one: inserting (u1, /a, 200) deletes
         * the (u1, /a, 100) row and gets a new _id. The LONG type gives the time column NUMERIC
         * affinity in SQLite.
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

        const val SQL_CREATE_USER_INDEX = "CREATE INDEX idx_user ON $TABLE_NAME($COLUMN_USER)"
        const val SQL_CREATE_PATH_INDEX = "CREATE INDEX idx_path ON $TABLE_NAME($COLUMN_PATH)"
        const val SQL_CREATE_MODIFIED_TIME_INDEX = "CREATE INDEX idx_modified_time ON $TABLE_NAME($COLUMN_MODIFIED_TIME)"
    }
}
