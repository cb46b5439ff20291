/*
 * Lists the device's photos and videos for a uni-app JavaScript callback, either as per-folder
 * album summaries built from MediaStore queries or as a per-file stream read from given
 * directories. In type mode getAllPhoto runs getPhotos on a pool thread, which collects paths,
 * groups them by parent directory in categorizeMediaByDirectory and sorts the albums before one
 * callback. In folder mode a scan thread running getPhotoList appends items to the shared lists
 * buffer, while a one-second timer drains that buffer to the kept-alive callback. Both threads
 * touch lists only under readWriteLock's write lock. The stream ends through stopTask, or by
 * itself after twenty empty timer ticks.
 */
package com.solvenix.tmplugin.getPhoto;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvenix.common.util.CachedThreadPool;
import com.solvenix.common.util.LogUtil;
import com.solvenix.tmplugin.sys.PublicFile;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Used through getSingleton, so one instance holds the albums, buffer, timer and callback, while
 * the thread and task fields are static.
 */
public class GetPhoto {

    /**
     * Volatile so the double-checked lock in getSingleton never hands out a partly built instance.
     */
    private static volatile GetPhoto singleton;
    /**
     * Callback kept alive across timer ticks in folder mode; once stopTask clears it, batches are
     * still drained but not sent.
     */
    private UniJSCallback photoCallback;
    /**
     * Album summaries from the last type-mode run, replaced by categorizeMediaByDirectory and
     * reordered by albumSort.
     */
    private ArrayList<JSONObject> album;
    /**
     * Folder-mode items waiting for the next timer tick; null after stopFetchPhoto, which makes
     * the scan's guarded appends skip.
     */
    private ArrayList<JSONObject> lists;
    /**
     * Guards lists: the timer task's copy-and-replace and getPhotoList's appends both take the write
     * lock, so no item is added between the copy and the replacement.
     */
    static ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    static Runnable getPhotoListsTask = null;
    static Runnable callbackListsTask = null;
    static Thread getPhotoListsThread;
    static Thread callbackThread;
    private Timer timer;
    /**
     * Consecutive timer ticks that found no pending items; reset to zero whenever a batch is
     * found.
     */
    private int emptyTicks = 0;
    /**
     * Every video row seen by getAllVideos; getPhotos recreates it before each query and
     * getPhotoList sets it to null, so getAllVideos needs getPhotos to have run first.
     */
    private ArrayList allVideos = null;
    /**
     * Video paths kept by getAllVideos, each mapped to itself; entries are only ever added.
     */
    private Map<String,String> allVideoMap = new HashMap<>();


    //停止定时器
    private void cancelTimer(){
        // Does nothing when no timer exists; a cancelled Timer can't take new tasks, which is why
        // photoCallbackLists builds a fresh one.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    //把获取到的媒体文件分成一个个文件夹
    private void categorizeMediaByDirectory(ArrayList<String> paths) {
        // Keys are parent directories, values the paths in that directory in input order.
        Map<String, List<String>> directoryMap = new HashMap<>();
        ArrayList<JSONObject> list = new ArrayList<>();
        try {
            for (String path : paths) {
                // The directory is everything before the last slash, e.g. /x/DCIM/a.jpg gives
                // /x/DCIM; a path with no slash makes substring throw, and the catch below ends
                // grouping for the remaining paths.
                String dir = path.substring(0, path.lastIndexOf("/"));
                boolean found = false;
                // Linear search over the keys; it has the same effect as a direct map lookup on
                // dir.
                for (String d : directoryMap.keySet()) {
                    if (TextUtils.equals(d, dir)) {
                        //该目录已存在,直接加入
                        Objects.requireNonNull(directoryMap.get(d)).add(path);
                        found = true;
                        break;
                    }
                }
                //目录不存在时,新建一个列表
                if (!found) {
                    List<String> dirPaths = new ArrayList<>();
                    dirPaths.add(path);
                    directoryMap.put(dir, dirPaths);
                }
            }
        } catch (Exception e) {
            LogUtil.e("categorizeMediaByDirectory", e);
        }
        //把分好的文件夹一个个添加
        try {
            // HashMap key order is arbitrary, so album order means nothing until albumSort runs.
            Set<String> directoryList = directoryMap.keySet();
            for (String name : directoryList) {
                List<String> mediaList = directoryMap.get(name);
                //只取文件夹内第一个文件作为封面
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("image_count", Objects.requireNonNull(mediaList).size());
                jsonObject.put("Parent_path", name);
                // The cover is the first path in the group; inputs arrive in descending _ID order,
                // with images ahead of videos when type is 3, so the cover is the highest-ID image
                // in that folder if it has one.
                File file = new File(mediaList.get(0));
                long coverSize = file.length();
                String coverPath = file.getPath();
                JSONObject object = new JSONObject();
                if (isVideoFile(coverPath)) {
                    object.put("isImage", false);
                } else {
                    object.put("isImage", true);
                }
                object.put("path", coverPath);
                object.put("size", coverSize);
                ArrayList<JSONObject> list_temp = new ArrayList<>();
                list_temp.add(object);
                jsonObject.put("image_paths", list_temp);
                // folder is the second-to-last segment of the cover path, the directory's own
                // name: /x/DCIM/a.jpg gives DCIM.
                String[] split = coverPath.split("/");
                jsonObject.put("folder", split[split.length-2]);
                object.put("assetLocalIdentifier","123456789");
                list.add(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // album is replaced even when building threw part way, so it may hold only the albums made
        // before the error.
        album = list;
        // A single album needs no sorting; two or more are sorted by file count.
        if (album.size() > 1) {
            albumSort();
        }
    }

    //获取多媒体文件路径
    private void getAllPhotos(Context context,ArrayList<String> paths,int isAllowExternal) {

        // Only DATA and SIZE are projected, and rows come highest _ID first.
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        String[] projImage = {MediaStore.Images.Media.DATA,MediaStore.Images.Media.SIZE};
        Cursor mCursor;
        // A setting of 1 limits rows to paths containing the literal prefix in the LIKE pattern;
        // any other value returns every image row.
        if(isAllowExternal == 1){
                mCursor = mContentResolver.query(mImageUri,
                        projImage,
                        MediaStore.Images.Media.DATA + " LIKE ? ",
                        new String[]{"%" + "/storage/emulated/0" + "%"},
                        MediaStore.Images.Media._ID + " DESC");
        }else{
            mCursor = mContentResolver.query(mImageUri,
                    projImage,
                    null,
                    null,
                    MediaStore.Images.Media._ID + " DESC");
        }

        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // The test is on the whole stored path, not the file name, so only paths that
                // begin with a dot are skipped.
                if(path.startsWith(".")){
                    continue;
                }
                try{
                    // Rows of 0 or 1 bytes are dropped; a size that is missing or not a number
                    // throws, and that image is left out.
                    String sizeString = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    long size = Long.parseLong(sizeString);
                    if (size > 1) {
                        paths.add(path);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            mCursor.close();
        }
    }

    /**
     * Same query as getAllPhotos but for videos; it also records paths in allVideos and
     * allVideoMap, and it keeps a video whose size can't be parsed.
     */
    @SuppressLint("Recycle")
    private void getAllVideos(Context context,ArrayList<String> paths,int isAllowExternal) {

        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        String[] projVideo = { MediaStore.Video.Media.DATA,MediaStore.Video.Media.SIZE };
        if(allVideoMap==null){
            allVideoMap = new HashMap<>();
        }
        Cursor mCursor;
        if(isAllowExternal == 1){
                mCursor = mContentResolver.query(mVideoUri,
                        projVideo,
                        MediaStore.Video.Media.DATA + " LIKE ? ",
                        new String[]{"%" + "/storage/emulated/0" + "%"},
                        MediaStore.Video.Media._ID + " DESC");
        }else{
            mCursor = mContentResolver.query(mVideoUri,
                    projVideo,
                    null,
                    null,
                    MediaStore.Video.Media._ID + " DESC");
        }

        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                if(path.startsWith(".")){
                    continue;
                }
                try{
                    String sizeString = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    long size = Long.parseLong(sizeString);
                    if (size > 1) {
                        paths.add(path);
                        allVideoMap.put(path,path);
                    }

                } catch (Exception e){
                    // When the size can't be parsed the video is still kept, and it reaches
                    // allVideos twice, here and after the try.
                    paths.add(path);
                    allVideoMap.put(path,path);
                    allVideos.add(path);
                    e.printStackTrace();
                }

                // Every video row not starting with a dot lands in allVideos whatever its size, so
                // allVideos can hold paths that paths does not.
                allVideos.add(path);
            }
            mCursor.close();
        }
    }

    /**
     * type 1 lists images, 2 videos and 3 both; any other value leaves album empty after grouping.
     */
    private void getPhotos(Context context,int type) {
        allVideos = null;
        allVideos = new ArrayList<>();
        // Defaults to 1; if the stored settings lack isAllowExternal, unboxing the null throws and
        // the default stays.
        int isAllowExternal = 1;
        try{
            // Settings are stored per user: device_user names the key whose value is the JSON
            // settings string.
            SharedPreferences backupSetting = context.getSharedPreferences("backupSetting", Context.MODE_PRIVATE);
            String sp_device_user = backupSetting.getString("device_user", null);
            if(sp_device_user != null){
                String settingsStr = backupSetting.getString(sp_device_user, null);
                if(null != settingsStr){
                    JSONObject settings = JSON.parseObject(settingsStr);
                    isAllowExternal = settings.getInteger("isAllowExternal");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        ArrayList<String> temp = new ArrayList<>();
        if (type == 1) {
            getAllPhotos(context,temp,isAllowExternal);
        } else if (type == 2) {
            getAllVideos(context,temp,isAllowExternal);
        } else if (type == 3) {
            getAllPhotos(context,temp,isAllowExternal);
            getAllVideos(context,temp,isAllowExternal);
        }
        categorizeMediaByDirectory(temp);
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists.
     */
    public static GetPhoto getSingleton()  {
        if (singleton == null) {
            synchronized (GetPhoto.class) {
                if (singleton == null) {
                    singleton = new GetPhoto();
                }
            }
        }
        return singleton;
    }

    /**
     * Matches the end of the lowercased name with no dot required, so a name ending in "ai" or
     * "raw" counts even without an extension.
     */
    public static boolean isImage(String filePath) {
        String[] types = {"tif", "tiff", "pcx", "jpeg", "jpg", "png", "gif", "tga", "exif", "fpx",
                "svg", "psd", "cdr", "pcd", "dxf", "ufo", "eps", "ai", "raw", "wmf","webp","avif","apng","heic","heif",
                "bmp","cr2","arw"};
        File file = new File(filePath);
        for(String type : types) {
            if(file.getName().toLowerCase().endsWith(type)) {
                return true;
            }
        }
        return false;
    }


    //判断文件是否属于图片
    public static boolean isImageFile(String filePath) {
        // inJustDecodeBounds reads only the header, so no pixels are allocated; outWidth stays -1
        // when the file can't be decoded, and then the extension list decides.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth == -1) {
            return isImage(filePath);
        }
        return true;
    }


    //判断文件是否属于视频
    public static boolean isVideoFile(String file) {
        String mimeType = null;

        try {
            String name = (new File(file)).getName();
            if (name != null) {
                // With no dot, lastIndexOf gives -1 and the whole name is taken as the extension.
                String extension = name.substring(name.lastIndexOf(".") + 1, name.length());
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }

            String[] parts;
            // True only for a known extension whose MIME top-level type is video, e.g. mp4 gives
            // video/mp4; unknown extensions return false.
            if (mimeType != null && (parts = mimeType.split("/")).length > 1) {
                return parts[0].equals("video");
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }


    // 循环发送数据给回调
    private void photoCallbackLists(){
        try{
            // Any earlier timer is cancelled first so that only one drain loop runs.
            cancelTimer();
            timer = new Timer();
            emptyTicks = 0;
            // Every second the pending batch is copied out and lists replaced, so each item is
            // sent once. The early return when callbackListsTask is null releases the lock first.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    readWriteLock.writeLock().lock();
                    if (lists != null && lists.size() > 0) {
                        emptyTicks = 0;
                        ArrayList<JSONObject> list = new ArrayList<>();
                        list.addAll(lists);
                        lists = null;
                        lists = new ArrayList<>();
                        // When photoCallback is null the batch is still taken out of lists and
                        // then dropped.
                        if (list.size() > 0) {
                            if(photoCallback != null){
                                if(callbackListsTask == null){
                                    readWriteLock.writeLock().unlock();
                                    return;
                                }
                                LogUtil.d("photoCallbackLists:"+list.toString());
                                photoCallback.invokeAndKeepAlive(list);
                            }
                        }
                    } else {
                        // After 20 empty ticks in a row, about 20 seconds at the 1000 ms period,
                        // stopTask cancels this timer and interrupts the scan thread from inside
                        // the task.
                        emptyTicks += 1;
                        if(emptyTicks >= 20){
                            stopTask();
                            emptyTicks = 0;
                        }
                    }
                    readWriteLock.writeLock().unlock();
                }
            };
            // First run at once, then every 1000 ms on the Timer's own thread.
            timer.schedule(timerTask, 0, 1000);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //把相册的元素个数从大到小排序
    public void albumSort() {
        // Bubble sort, largest image_count first; a swap happens only on a strictly larger count,
        // so equal albums keep their order. Example: counts 2,5,3 become 5,3,2 after the first
        // pass.
        JSONObject temp = new JSONObject();
        Lock lock = new ReentrantLock();
        for (int i = 0; i < album.size() - 1; i++) {
            for (int j = 0; j < album.size() - 1 - i; j++) {
                JSONObject j_1 = album.get(j);
                JSONObject j_2 = album.get(j + 1);
                int image_count_1 = j_1.getInteger("image_count");
                int image_count_2 = j_2.getInteger("image_count");
                if (image_count_2 > image_count_1) {
                    lock.lock();
                    // The swap is done by remove and add, putting j_2 at j and j_1 at j+1; the
                    // lock is local, so no other thread ever contends for it.
                    album.remove(j);
                    lock.unlock();
                    album.add(j, j_2);
                    lock.lock();
                    album.remove((j + 1));
                    album.add((j + 1), j_1);
                    lock.unlock();
                }
            }
        }
    }


    //用户根据路径获取全部相册大概信息
    public void getAllPhoto(Context context,JSONObject data, UniJSCallback callback) {
        // Set in both modes, but only the folder-mode timer uses it; type mode answers through the
        // callback argument.
        photoCallback = callback;
        JSONArray folders;
        try {
            folders = data.getJSONArray("folder");
        } catch (Exception e) {
            folders = null;
            LogUtil.e("folder_error:"+e.getMessage());
        }

        // When folders ends up null, type mode runs instead of the folder stream.
        if (folders != null) {
            getPhotoListsTask = null;
            callbackListsTask = null;
            //获取一个新的相册
            JSONArray finalFolders = folders;
            getPhotoListsTask = new Runnable() {
                @Override
                public void run() {
                    lists = null;
                    lists = new ArrayList<>();
                    getPhotoList(finalFolders);
                }

            };

            //循环发送数据到回调
            callbackListsTask = new Runnable() {
                @Override
                public void run() {
                    photoCallbackLists();
                }
            };
            //存在线程，关闭重来
            if(getPhotoListsThread != null){
                getPhotoListsThread.interrupt();
                getPhotoListsThread = null;
            }
            if(callbackThread!=null){
                callbackThread.interrupt();
                callbackThread = null;
            }
            cancelTimer();
            try{
                Thread.sleep(1);
            }catch (InterruptedException e){
                System.out.println("Thread was interrupted, Failed to complete operation");
            }

            // album is emptied and lists reset under the write lock before the new threads start,
            // so no items from an earlier run are sent.
            album = new ArrayList<>();
            readWriteLock.writeLock().lock();
            lists = null;
            lists = new ArrayList<>();
            readWriteLock.writeLock().unlock();
            // Started itself, not in the pool, so that interrupt reaches the scan.
            getPhotoListsThread = new Thread(getPhotoListsTask);
            getPhotoListsThread.start();

            // The Thread is handed to the pool only as a Runnable; the pool thread runs
            // photoCallbackLists, which schedules the timer and returns.
            callbackThread = new Thread(callbackListsTask);
            CachedThreadPool.getExecutor().execute(callbackThread);

        } else {
            try {
                // Type mode: one pool task builds album and answers once with invoke; an error
                // reading type answers with the current album.
                Integer type = data.getInteger("type");
                CachedThreadPool.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        album = null;
                        album = new ArrayList<>();
                        getPhotos(context,type);
                        LogUtil.d("getAllPhoto album:"+album);
                        callback.invoke(album);
                    }
                });
            }catch (Exception e){
                callback.invoke(album);
                e.printStackTrace();
            }
        }
    }

    // 从路径获取全部文件
    public void getPhotoList(JSONArray list) {
        // allVideos becomes null; getAllVideos needs getPhotos to recreate it before use.
        allVideos = null;
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String path = (String) list.get(i);
                try {
                    // listFiles is not recursive, so only files directly in each folder are read;
                    // a missing or unreadable folder gives null and is skipped.
                    File[] files = new File(path).listFiles();
                    if(files != null){
                        for (File file : files) {
                            // Checked for each file, so an interrupt from getAllPhoto or stopTask
                            // ends the scan without the end marker.
                            if(Thread.currentThread().isInterrupted()){
                                return;
                            }
                            long size = file.length();
                            if (file.isFile()) {
                                String filePath = file.getPath();
                                if(file.getName().startsWith(".")){
                                    continue;
                                }
                                // length is 0 both for empty files and for paths that no longer
                                // exist, so both are skipped.
                                if(size<1){
                                    continue;
                                }
                                // The image test decodes the header first; only files that fail it
                                // are checked as video, and files that are neither are dropped.
                                boolean isImage = isImageFile(filePath);
                                JSONObject jsonObject = new JSONObject();
                                String parent = file.getParent();
                                String[] splits = parent.split("/");
                                // folder is the last segment of the parent, e.g. /x/DCIM gives
                                // DCIM, the same name type mode gives an album.
                                String folder = splits[splits.length - 1];
                                jsonObject.put("parent",parent);
                                jsonObject.put("folder",folder);
                                if(isImage){
                                    jsonObject.put("isImage", true);
                                    jsonObject.put("path", filePath);
                                    jsonObject.put("size", size);
                                    BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                                    // Creation time in whole seconds as a string; the end marker
                                    // uses the number 0 instead.
                                    String s = Long.toString(attr.creationTime().toMillis() / 1000);
                                    jsonObject.put("timestamp", s);
                                    jsonObject.put("assetLocalIdentifier","0123456789");
                                    jsonObject.put("isEnd",false);
                                    Log.v("imageName:::",filePath);
                                    readWriteLock.writeLock().lock();
                                    // A null lists, as after stopFetchPhoto, or an interrupted
                                    // thread discards the item instead of queuing it.
                                    if(lists != null && !Thread.currentThread().isInterrupted()){
                                        lists.add(jsonObject);
                                    }
                                    readWriteLock.writeLock().unlock();

                                }else{
                                    if (isVideoFile(filePath)) {
                                        jsonObject.put("isImage", false);
                                        jsonObject.put("path", filePath);
                                        jsonObject.put("size", size);
                                        BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                                        String s = Long.toString(attr.creationTime().toMillis() / 1000);
                                        jsonObject.put("timestamp", s);
                                        jsonObject.put("assetLocalIdentifier","0123456789");
                                        jsonObject.put("isEnd",false);
                                        readWriteLock.writeLock().lock();
                                        if(lists != null && !Thread.currentThread().isInterrupted()){
                                            lists.add(jsonObject);
                                        }
                                        readWriteLock.writeLock().unlock();

                                    }
                                }
                            }
                        }

                    }

                } catch (Exception e) {
                    // An error stops the rest of that folder only; the loop goes on with the next
                    // folder.
                    String message = e.getMessage();
                    Objects.requireNonNull(message);
                    Log.e("getPhotoList", message);
                }
            }
            //发送完成，添加一个空的
            JSONObject jsonObject = new JSONObject();
            // End marker with isEnd true, an empty path and size 0, added once after all folders;
            // an empty folder array adds none, and the timer then stops after its 20 empty ticks.
            jsonObject.put("isImage", false);
            jsonObject.put("path", "");
            jsonObject.put("size", 0);
            jsonObject.put("timestamp", 0);
            jsonObject.put("assetLocalIdentifier","0123456789");
            jsonObject.put("isEnd",true);
            readWriteLock.writeLock().lock();
            if(lists != null && !Thread.currentThread().isInterrupted()){
                lists.add(jsonObject);
            }
            readWriteLock.writeLock().unlock();
        }
    }

    // 获取视频的第一帧到本地
    public void getVideoFirstFrame(JSONObject data, UniJSCallback callback, Context context){
        // numCode is -6 when the file is missing, 1 with imagePath when PublicFile returns a path,
        // and -1 when it returns null.
        String path = data.getString("path");
        boolean exists = new File(path).exists();
        if(!exists){
            JSONObject result = new JSONObject();
            result.put("numCode", -6);
            result.put("path", "");
            result.put("msg", "Have not such file.");
            callback.invoke(result);
            return;
        }
        String videoToImagePath = PublicFile.getVideoToImagePath(path,context);

        JSONObject result = new JSONObject();
        if(videoToImagePath != null){
            result.put("imagePath", videoToImagePath);
            result.put("path", "");
            result.put("numCode", 1);
        }else{
            result.put("numCode", -1);
            result.put("path", "");
            result.put("msg", "Get stream error");
        }
        callback.invoke(result);
    }

    // 立即停止获取图片
    public void stopFetchPhoto(JSONObject jsonObject, UniJSCallback callback){
        stopTask();
        // lists is nulled after stopTask, so appends from a scan that is still finishing are
        // skipped.
        lists = null;
        photoCallback = null;
        callback.invoke("Stop fetch photos thread success!");
    }

    /**
     * Interrupts the scan and callback threads only when a scan thread exists, relying on
     * getAllPhoto creating both together; the timer is cancelled and the callback cleared in every
     * case.
     */
    public void stopTask(){
        if(getPhotoListsThread != null){
            getPhotoListsThread.interrupt();
            getPhotoListsThread = null;
            callbackThread.interrupt();
            callbackThread = null;
        }
        cancelTimer();
        photoCallback = null;
    }

}
