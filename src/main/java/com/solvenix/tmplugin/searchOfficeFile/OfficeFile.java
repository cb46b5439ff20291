/*
 * Lists files from the MediaStore external files table whose extensions match the requested
 * document groups, and returns them as JSON objects to a uni-app callback. getOfficeFile first
 * sets the five type flags from the request. checkFileType then reads those same flags for every
 * row, so the last getOfficeFile call decides what it accepts. Each accepted entry carries
 * creation time in seconds, size, name, path, parent directory and folder name. officeFileSort
 * orders such a list by timestamp, newest first, and passes it to a callback.
 */
package com.solvenix.tmplugin.searchOfficeFile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OfficeFile {
    private Context context;
    /**
     * Type flags written by getOfficeFile and read by checkFileType.
     */
    private boolean isTXT;
    private boolean isPDF;
    private boolean isWORD;
    private boolean isPPT;
    private boolean isXLS;


    /**
     * Bubble sort in place, descending by timestamp. Each outer pass moves the smallest remaining
     * timestamp to the end; for example, [1, 3, 2] becomes [3, 1, 2] and then [3, 2, 1] within the
     * first pass. Equal timestamps are not swapped, so their order is kept. Entries must be
     * JSONObjects whose timestamp reads as an integer.
     */
    private void officeFileSort(ArrayList array, UniJSCallback uniJSCallback) {
        Lock lock=new ReentrantLock();

        for(int i=0; i < array.size()-1; i ++) {
            for(int j=0; j < array.size() - 1 - i; j++) {
                JSONObject current = (JSONObject) array.get(j);
                JSONObject next = (JSONObject) array.get(j+1);
                int timestamp = current.getInteger("timestamp");
                int nextTimestamp = next.getInteger("timestamp");

                // Swaps adjacent entries by removing and re-inserting both at positions j and j+1.
                if(nextTimestamp > timestamp) {
                    lock.lock();
                    array.remove(j);
                    lock.unlock();
                    array.add(j,next);
                    lock.lock();
                    array.remove(j+1);
                    array.add(j+1,current);
                    lock.unlock();
                }
            }
        }

        if(uniJSCallback!=null){
            uniJSCallback.invoke(array);
        }
    }

    public boolean checkFileType(String filePath){
        String newFilePath;
        // Lower-casing makes the match case-insensitive, so report.PDF counts as a PDF.
        newFilePath = filePath.toLowerCase();
        // Returns true on the first enabled group whose suffixes match; with no flags set, every
        // path is rejected.
        if(isPDF){
            if (newFilePath.endsWith(".pdf")) {
                return true;
            }
        }
        if(isTXT){
            if(newFilePath.endsWith(".txt")) {
                return true;
            }
            if(newFilePath.endsWith(".rtf")) {
                return true;
            }
        }
        if(isWORD){
            if(newFilePath.endsWith(".doc") || newFilePath.endsWith(".docx") || newFilePath.endsWith(".docm")){
                return true;
            }
        }

        if(isPPT){
            if(newFilePath.endsWith(".ppt") || newFilePath.endsWith(".pptx") || newFilePath.endsWith(".pptm") || newFilePath.endsWith(".ppsx") || newFilePath.endsWith(".ppsm")) {
                return true;
            }
        }

        if(isXLS){
            if(newFilePath.endsWith(".xls") || newFilePath.endsWith(".xlsx") || newFilePath.endsWith("xlsm")){
                return true;
            }
        }
        return false;
    }

    /**
     * The request must hold a file_type array. Each call resets all flags, so types from an
     * earlier call do not carry over.
     */
    public void getOfficeFile(JSONObject object, Context _context, UniJSCallback uniJSCallback) {
        String[] FILE_PROJECTION = new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE };
        JSONArray fileType=object.getJSONArray("file_type");
        this.isPDF = false;
        this.isTXT = false;
        this.isWORD = false;
        this.isXLS = false;
        this.isPPT = false;
        for(int i=0; i < fileType.size(); i++){
            String fileType_string=fileType.getString(i);

            // Only the exact strings txt, pdf, xls, world and ppt enable a group; any other value
            // is ignored.
            if(fileType_string.equals("txt")) {
                this.isTXT = true;
                continue;
            }
            if(fileType_string.equals("pdf")) {
                this.isPDF = true;
                continue;
            }
            if(fileType_string.equals("xls")) {
                this.isXLS = true;
                continue;
            }
            if(fileType_string.equals("world")) {
                this.isWORD = true;
                continue;
            }
            if(fileType_string.equals("ppt")) {
                this.isPPT = true;
                continue;
            }
        }

        Uri contentUri = MediaStore.Files.getContentUri("external");
        // Queries all rows with no selection or sort order, so all filtering happens in
        // checkFileType.
        Cursor cursor = _context.getContentResolver().query(contentUri, FILE_PROJECTION, null,null,null);
        int data_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        int size_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
        ArrayList jsonArray = new ArrayList();
        JSONObject temp;
        while(cursor.moveToNext()){
            try{
                String newFilePath = cursor.getString(data_index);
                File file = new File(newFilePath);
                // MediaStore rows include directories, which are skipped.
                if (file.isDirectory()) continue;
                if(checkFileType(newFilePath)) {
                    temp = new JSONObject();
                    Path path = file.toPath();
                    BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                    // Creation time comes from the file system and is converted from milliseconds
                    // to seconds.
                    temp.put("timestamp",attrs.creationTime().toMillis() / 1000);
                    temp.put("size",file.length());
                    temp.put("name",file.getName());// 文件名称
                    temp.put("path",newFilePath);// 文件路径
                    temp.put("parent",file.getParent());//文件所在文件夹
                    String[] split = newFilePath.split("/");
                    // Takes the second-to-last path segment; for example,
                    // /storage/emulated/0/Download/a.pdf gives Download. A path with no slash
                    // throws here, and that row is skipped.
                    temp.put("folder", split[split.length - 2]);
                    jsonArray.add(temp);
                    temp = null;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        cursor.close();

        // Results are returned in MediaStore order; officeFileSort is not called here.
        if(uniJSCallback!=null){
            uniJSCallback.invoke(jsonArray);
        }
        Log.e("documentSize", ""+jsonArray.size());
    }

}
