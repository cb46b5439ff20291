package com.solvenix.hoststub;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Android system's media provider (authority "media", MediaStore), which the
 * plug-in's host device has and Robolectric lacks. It indexes the files under external storage
 * when it starts, keeps them in an SQLite table, and answers the Files, Images, Video and Audio
 * "external" URIs (and single items ".../<id>", whose bytes openFile gives) with the code's own
 * selections and sort orders. insert adds a row and notifies observers with NOTIFY_INSERT; so does
 * a file named by an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast, as the system's media scanner does.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final List<String> KINDS = List.of("file", "images", "audio", "video");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _size INTEGER,"
                + " _display_name TEXT, title TEXT, date_added INTEGER, date_modified INTEGER, media_type INTEGER, mime_type TEXT)");
        scan(Environment.getExternalStorageDirectory());
        IntentFilter scanFile = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFile.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ContentValues v = new ContentValues();
                v.put("_data", intent.getData().getPath());
                insert(Uri.parse("content://media/external/file"), v);
            }
        }, scanFile, Context.RECEIVER_EXPORTED);
        return true;
    }

    private void scan(File dir) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) scan(f);
            else insertRow(new ContentValues(), f);
        }
    }

    /** Fills what the caller left out from the file itself, as the media scanner does. */
    private long insertRow(ContentValues v, File f) {
        String name = f.getName();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        int type = mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0;
        putIfAbsent(v, "_data", f.getAbsolutePath());
        putIfAbsent(v, "_display_name", name);
        putIfAbsent(v, "title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        putIfAbsent(v, "_size", f.length());
        putIfAbsent(v, "date_added", System.currentTimeMillis() / 1000);
        putIfAbsent(v, "date_modified", f.lastModified() / 1000);
        putIfAbsent(v, "mime_type", mime);
        putIfAbsent(v, "media_type", type);
        return db.insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static void putIfAbsent(ContentValues v, String key, Object value) {
        if (!v.containsKey(key)) v.put(key, value == null ? null : String.valueOf(value));
    }

    /** The media_type a URI's collection holds (0 for Files): content://media/external/{file | images/media | audio/media | video/media}[/<id>]. */
    private static int kind(Uri uri) {
        List<String> p = uri.getPathSegments();
        int kind = p.size() > 1 ? KINDS.indexOf(p.get(1)) : -1;
        if (kind < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return kind;
    }

    /** The rows a URI stands for, within the caller's selection; args gets the values of its "?"s, in order. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> p = uri.getPathSegments();
        int kind = kind(uri);
        int idAt = kind == 0 ? 2 : 3;
        String w = "1";
        if (kind != 0) {
            w += " AND media_type = ?";
            args.add(String.valueOf(kind));
        }
        if (p.size() > idAt) {
            w += " AND _id = ?";
            args.add(String.valueOf(Long.parseLong(p.get(idAt))));
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return selection == null || selection.isEmpty() ? w : w + " AND (" + selection + ")";
    }

    private static Uri collection(int mediaType) {
        String kind = mediaType == 1 ? "images" : mediaType == 2 ? "audio" : mediaType == 3 ? "video" : null;
        return Uri.parse("content://media/external/" + (kind == null ? "file" : kind + "/media"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        Cursor c = db.query("files", projection, where(uri, selection, selectionArgs, args), args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (kind(uri) != 0) putIfAbsent(v, "media_type", kind(uri));
        long id = insertRow(v, new File(v.getAsString("_data")));
        int type = v.getAsInteger("media_type");
        ContentResolver resolver = getContext().getContentResolver();
        Uri item = ContentUris.withAppendedId(collection(type), id);
        resolver.notifyChange(item, null, ContentResolver.NOTIFY_INSERT);
        if (type != 0) resolver.notifyChange(ContentUris.withAppendedId(collection(0), id), null, ContentResolver.NOTIFY_INSERT);
        return item;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.delete("files", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
