/*
 * Manages an SQLite database with a single table named user, whose rows record a file path,
 * folder, upload and image flags, timestamps and size. Android calls onCreate once, when the
 * database file is first made, and onCreate builds the table through createTable. Each data method
 * opens its own helper on mobile_upload.db at version 1 and asks for a writable handle, so the
 * table exists before any query runs. insertData adds ten sample rows and then logs every stored
 * path through searchData. delete removes rows by exact path, and upData marks a matching path as
 * uploaded.
 */
package com.solvenix.tmplugin.sys;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Kept so that each data method can open a new helper on the same database file.
     */
    private Context con ;

    public DBHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.con = context;
    }

    /**
     * 创建表
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.isOpen();
        createTable(null, sqLiteDatabase);
        Log.d("", "数据库创建了");


    }

    public void createTable(JSONObject args, SQLiteDatabase sqLiteDatabase) {


        sqLiteDatabase.isOpen();
        //获取表名
        String tab = "user";
        //创建user表

        String sql ;
        // The table name is filled in through %s; SQLite stores the boolean columns as 0 or 1.
        sql = String.format("create table %s(" +
                "id integer primary key autoincrement," +
                "isUpload boolean," +
                "isImage boolean," +
                "create_timestamp integer," +
                "path text," +
                "timestamp long," +
                "size long," +
                "folder text" +
                ")",tab);

        // Running this on a database that already has the table throws an SQLException.
        sqLiteDatabase.execSQL(sql);
        Log.e("table",sql);
    }


    /**
     * Only logs a message; the schema stays unchanged on a version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.d("","数据库upData");

    }


    public void updatePhotoDataBase(JSONObject args, SQLiteDatabase db) {

    }

    public void selectApi() {
            SQLiteDatabase sqLiteDatabase = new DBHelper(con, "mobile_upload.db", null, 1).getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                "user", null,
                null, null,
                null, null, null, null
        );
        while(cursor.moveToNext()) {
            // The query selects all columns, so getColumnIndex finds both path and folder.
            String path = cursor.getString(cursor.getColumnIndex("path"));
            String folder =  cursor.getString(cursor.getColumnIndex("folder"));
            Log.d("查询path的值：",path + " folder: "+folder);
        }

    }

    @SuppressLint("DefaultLocale")
    public void insertData(JSONObject args) {
        SQLiteDatabase sqLiteDatabase = new DBHelper(con, "mobile_upload.db", null, 1).getWritableDatabase();
        sqLiteDatabase.isOpen();
        String tab = "user";
        ContentValues values = new ContentValues();
        // Each pass adds one, so the ten rows get create_timestamp 1658622019 through 1658622028.
        long timeP = 1658622018;
        for (int j = 0; j < 10; j++) {
            // The same ContentValues is reused, and each put replaces the previous value for its
            // key.
            values.put("isUpload", false);
            timeP = timeP + 1;
            values.put("create_timestamp", timeP);
            // j+1 gives the names abc1.jpeg through abc10.jpeg.
            values.put("path", String.format("/ab/db/0/download/abc%d.jpeg",j+1));
            sqLiteDatabase.insert(tab,null, values);

        }

        searchData(null);
    }

    public void delete(String path) {
        SQLiteDatabase sqLiteDatabase = new DBHelper(con, "mobile_upload.db", null, 1).getWritableDatabase();
        // Removes every row whose path equals the argument; the value is bound to the ?
        // placeholder rather than joined into the SQL text.
        sqLiteDatabase.delete(
                "user","path = ?",
                new String[]{path}
        );
        sqLiteDatabase.close();
    }

    private void delete1() {
        SQLiteDatabase sqLiteDatabase = new DBHelper(con, "mobile_upload.db", null, 1).getWritableDatabase();
        String sql = "delete from user where path = ?";
        sqLiteDatabase.execSQL(sql,new Object[]{"A三"});
        sqLiteDatabase.close();
    }

    public void searchData(JSONObject args) {

        SQLiteDatabase sqLiteDatabase = new DBHelper(con, "mobile_upload.db", null, 1).getWritableDatabase();
        sqLiteDatabase.isOpen();
        String sql = "select path from user";
        Cursor cursor = sqLiteDatabase.rawQuery(sql,null);
        ArrayList<String> p = new ArrayList();
        while(cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex("path"));
            p.add(path);
            Log.d("查询path的值：",path);
        }


    }

    public void upData(JSONObject args) {
        SQLiteDatabase sqLiteDatabase = new DBHelper(con, "mobile_upload.db", null, 1).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isUpload", true);
        // The table name comes from the args key "user" and the path from the key "path"; every
        // row with that path gets isUpload set to true.
        String tab = args.getString("user");
        sqLiteDatabase.update(
                tab,values,
                "path = ?",
                new String[]{args.getString("path")}
        );

    }
}
