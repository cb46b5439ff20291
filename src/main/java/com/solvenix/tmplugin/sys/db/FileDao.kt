/*
 * Records and checks which files a user has backed up, through the shared DatabaseHelper
 * connection. A read-write lock lets existence checks run together while each insert runs alone.
 * Insert failures are logged and swallowed, but errors from isFileExist reach the caller.
 */
package com.solvenix.tmplugin.sys.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.solvenix.common.util.LogUtil
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * 描    述：记录本地备份文件数据库操作
 */

class FileDao private constructor(context: Context) {
    private val databaseHelper: DatabaseHelper = DatabaseHelper.getInstance(context)
    private val readWriteLock: ReentrantReadWriteLock = ReentrantReadWriteLock()
    private val readLock: ReentrantReadWriteLock.ReadLock = readWriteLock.readLock()
    private val writeLock: ReentrantReadWriteLock.WriteLock = readWriteLock.writeLock()

    //回收方法，此方法可能导致异常
    fun closeDatabase() {
        databaseHelper.closeDatabase()
    }

    // 插入文件记录
    fun insertFile(user: String, path: String, modifiedTime: Long) {
        writeLock.lock()
        try {
            val db: SQLiteDatabase = databaseHelper.getDataBase()
            db.beginTransaction()
            try {
                val values = ContentValues()
                values.put(DatabaseHelper.FileTable.COLUMN_USER, user)
                values.put(DatabaseHelper.FileTable.COLUMN_PATH, path)
                values.put(DatabaseHelper.FileTable.COLUMN_MODIFIED_TIME, modifiedTime)
                // Replace on the UNIQUE(user, path) pair keeps one row per file, so inserting (u1,
                // /a, 200) over (u1, /a, 100) leaves only the 200 row.
                db.insertWithOnConflict(
                    DatabaseHelper.FileTable.TABLE_NAME, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            // The caller gets no signal that the record was not written.
            LogUtil.e("insertFile error", e)
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * True only when user, path and modifiedTime all match; a stored time of 100 queried with 200
     * gives false, so a modified file reads as not backed up. The time is bound as text and
     * compared through the column's numeric affinity.
     */
    fun isFileExist(user: String, path: String, modifiedTime: Long): Boolean {
        readLock.lock()
        var cursor: Cursor? = null
        return try {
            val db: SQLiteDatabase = databaseHelper.getDataBase()
            cursor = db.query(
                DatabaseHelper.FileTable.TABLE_NAME, null,
                "${DatabaseHelper.FileTable.COLUMN_USER} = ? AND ${DatabaseHelper.FileTable.COLUMN_PATH} = ? AND ${DatabaseHelper.FileTable.COLUMN_MODIFIED_TIME} = ?",
                arrayOf(user, path, modifiedTime.toString()), null, null, null
            )
            cursor.count > 0
        } finally {
            cursor?.close()
            readLock.unlock()
        }
    }


    companion object {
        @Volatile
        private var instance: FileDao? = null

        @JvmStatic
        fun getInstance(context: Context): FileDao {
            return instance ?: synchronized(this) {
                // Uses the application context so the singleton holds no Activity; with a single
                // FileDao, its lock covers every caller that goes through it.
                instance ?: FileDao(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
