/*
 * Reads and writes backup records and per-user playback positions through the shared
 * DatabaseHelper handle, with one read-write lock around every operation. Inserts and deletes hold
 * the write lock and queries hold the read lock, so queries may overlap each other but never a
 * write made through this object. Backup methods take the user as an argument, while play-history
 * methods read the current user id from SPUtil on each call. Insert and delete methods log
 * failures and carry on, whereas the two query methods let exceptions reach the caller after
 * closing the cursor and releasing the lock.
 */
package com.solvenix.common.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.SPUtil
import java.util.concurrent.locks.ReentrantReadWriteLock

class FileDao private constructor(private val appContext: Context) {
    private val databaseHelper = DatabaseHelper.getInstance(appContext)
    private val readWriteLock = ReentrantReadWriteLock()
    private val readLock = readWriteLock.readLock()
    private val writeLock = readWriteLock.writeLock()

    fun closeDatabase() {
        databaseHelper.closeDatabase()
    }

    companion object {
        @Volatile
        private var instance: FileDao? = null

        @JvmStatic
        fun getIns(context: Context): FileDao {
            // Same double-checked pattern as DatabaseHelper, written with the elvis operator: only
            // the first caller that finds no instance builds one, and it builds it from the
            // application context.
            return instance ?: synchronized(this) {
                instance ?: FileDao(context.applicationContext).also { instance = it }
            }
        }
    }

    fun insertBackupFile(user: String, path: String, modifiedTime: Long) {
        writeLock.lock()
        try {
            val db = databaseHelper.getDataBase()
            // The insert runs inside a transaction; if anything throws before
            // setTransactionSuccessful, endTransaction rolls it back.
            db.beginTransaction()
            try {
                val values = ContentValues().apply {
                    put(DatabaseHelper.BackupTable.COLUMN_USER, user)
                    put(DatabaseHelper.BackupTable.COLUMN_PATH, path)
                    put(DatabaseHelper.BackupTable.COLUMN_MODIFIED_TIME, modifiedTime)
                }
                // CONFLICT_REPLACE replaces the row for the same user and path, so only the newest
                // modified time is kept for each file.
                db.insertWithOnConflict(
                    DatabaseHelper.BackupTable.TABLE_NAME,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            // Failures are only logged, and the caller gets no sign that the record was not
            // written.
            LogUtil.e("insertBackupFile error", e)
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Returns true only when user, path and modified time all match, so a file changed since its
     * recorded backup (stored 1000, asked 2000) reports false.
     */
    fun isBackupFileExist(user: String, path: String, modifiedTime: Long): Boolean {
        var exist = false
        readLock.lock()
        var cursor: Cursor? = null
        try {
            val db = databaseHelper.getDataBase()
            cursor = db.query(
                DatabaseHelper.BackupTable.TABLE_NAME,
                null,
                DatabaseHelper.BackupTable.COLUMN_USER + " = ? AND " + DatabaseHelper.BackupTable.COLUMN_PATH + " = ? AND " + DatabaseHelper.BackupTable.COLUMN_MODIFIED_TIME + " = ?",
                arrayOf(user, path, modifiedTime.toString()),
                null, null, null
            )
            exist = cursor.count > 0
        } finally {
            cursor?.close()
            readLock.unlock()
        }
        return exist
    }

    fun insertPlayPosition(url: String, positionMs: Long) {
        writeLock.lock()
        try {
            val db = databaseHelper.getDataBase()
            db.beginTransaction()
            try {
                // The user comes from SPUtil at call time, so positions saved and read under
                // different users stay separate.
                val user = SPUtil.getIns(appContext).getUserId()
                val whereClause = "${DatabaseHelper.PlayHistoryTable.COLUMN_USER} = ?"
                val whereArgs = arrayOf(user)

                val values = ContentValues().apply {
                    put(DatabaseHelper.PlayHistoryTable.COLUMN_USER, user)
                    put(DatabaseHelper.PlayHistoryTable.COLUMN_URL, url)
                    put(DatabaseHelper.PlayHistoryTable.COLUMN_POSITION, positionMs)
                    put(DatabaseHelper.PlayHistoryTable.COLUMN_TIME_MILLIS, System.currentTimeMillis())
                }

                // Replaces any earlier row for this user and URL and stamps it with the current
                // time, so it counts as the newest row.
                db.insertWithOnConflict(
                    DatabaseHelper.PlayHistoryTable.TABLE_NAME, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )

                // Keep at most 100 entries per user, dropping the oldest ones
                val cursor = db.rawQuery("SELECT COUNT(*) FROM ${DatabaseHelper.PlayHistoryTable.TABLE_NAME} WHERE $whereClause", whereArgs)
                cursor.use {
                    if (it.moveToFirst()) {
                        val totalCount = it.getLong(0)
                        if (totalCount > 100) {
                            val deleteCount = totalCount - 100
                            // Example: 103 rows for the user give deleteCount 3, which removes the
                            // three rows with the smallest time_millis.
                            val subQuery = """
                                ${DatabaseHelper.PlayHistoryTable.COLUMN_ID} IN (
                                    SELECT ${DatabaseHelper.PlayHistoryTable.COLUMN_ID} FROM ${DatabaseHelper.PlayHistoryTable.TABLE_NAME}
                                    WHERE $whereClause
                                    ORDER BY ${DatabaseHelper.PlayHistoryTable.COLUMN_TIME_MILLIS} ASC
                                    LIMIT $deleteCount
                                )
                            """.trimIndent()
                            // whereArgs is passed again because the user filter inside the
                            // subquery holds the only ? placeholder.
                            db.delete(DatabaseHelper.PlayHistoryTable.TABLE_NAME, subQuery, whereArgs)
                        }
                    }
                }
                // The insert and the trim commit together, and an exception in either rolls both
                // back.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            LogUtil.e("insertPlayHistory error", e)
        } finally {
            writeLock.unlock()
        }
    }

    fun getPlayPosition(url: String): Long {
        readLock.lock()
        var cursor: Cursor? = null
        // Returns 0 when no position is stored for this user and URL.
        return try {
            val db = databaseHelper.getDataBase()
            val user = SPUtil.getIns(appContext).getUserId()
            // The unique user and URL pair leaves at most one row, so the newest-first order and
            // the limit of 1 simply pick that row.
            cursor = db.query(
                DatabaseHelper.PlayHistoryTable.TABLE_NAME,
                arrayOf(DatabaseHelper.PlayHistoryTable.COLUMN_POSITION),
                "${DatabaseHelper.PlayHistoryTable.COLUMN_USER} = ? AND ${DatabaseHelper.PlayHistoryTable.COLUMN_URL} = ?",
                arrayOf(user, url),
                null, null,
                "${DatabaseHelper.PlayHistoryTable.COLUMN_TIME_MILLIS} DESC",
                "1"
            )
            if (cursor.moveToFirst()) {
                cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.PlayHistoryTable.COLUMN_POSITION))
            } else {
                0L
            }
        } finally {
            cursor?.close()
            readLock.unlock()
        }
    }

    /**
     * Returns the number of rows deleted for the current user, or 0 if none matched or the delete
     * threw.
     */
    fun deletePlayPosition(url: String): Int {
        writeLock.lock()
        return try {
            val db = databaseHelper.getDataBase()
            val user = SPUtil.getIns(appContext).getUserId()
            db.delete(
                DatabaseHelper.PlayHistoryTable.TABLE_NAME,
                "${DatabaseHelper.PlayHistoryTable.COLUMN_USER} = ? AND ${DatabaseHelper.PlayHistoryTable.COLUMN_URL} = ?",
                arrayOf(user, url)
            )
        } catch (e: Exception) {
            LogUtil.e("deletePlayHistory error", e)
            0
        } finally {
            writeLock.unlock()
        }
    }
}
