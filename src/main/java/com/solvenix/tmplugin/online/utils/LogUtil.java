/*
 * Appends timestamped messages to one text log under the app cache directory and reads it back as
 * a single string. getInstance always returns the same instance and saves the last non-null
 * Context, which getLog and writeLog depend on. Call getInstance with a Context before using
 * either of them. writeLog empties the file once it grows past 1 MiB, then appends.
 */
package com.solvenix.tmplugin.online.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    private static final LogUtil logUtil = new LogUtil();
    /**
     * Because this is static, a Context passed to any getInstance call serves every later read and
     * write; passing null keeps the previous one.
     */
    private static Context context;

    private LogUtil() {

    }

    public static LogUtil getInstance(Context context) {
        if (context != null) {
            LogUtil.context = context;
        }
        return logUtil;
    }

    /**
     * Each call opens the file in append mode and writes CRLF before the text, so the file begins
     * with an empty line.
     */
    public void addTxtToFileWrite(File logFile, String strcontent) {
        Writer writer = null;
        try {
            // 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
            writer = new FileWriter(logFile, true);
            writer.write("\r\n");
            writer.write(strcontent);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The writer is closed in finally even when writing fails; if opening fails, it stays
            // null.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    public String getLog() {
        File logFile;
        StringBuffer content = new StringBuffer();
        String parent = context.getCacheDir().getPath() + "/VPNLog";
        logFile = new File(parent + "/VPN_log.txt");

        try {
            BufferedReader br = new BufferedReader(new FileReader(logFile));
            String line = "";
            while ((line = br.readLine()) != null) {
                // A separator is added before every line once content holds text, so leading empty
                // lines are dropped and later ones kept.
                if (!content.toString().equals("")) {
                    content.append("\r\n");
                }
                content.append(line);
            }
            br.close();
            return content.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing file or a read error returns null instead of an empty string.
        return null;
    }

    public void writeLog(String message) {
        File logFile;
        File logDir;
        // 用来判断自动清理 VPN_log.txt
        String parent = context.getCacheDir().getPath() + "/VPNLog";
        logDir = new File(parent);
        logFile = new File(parent + "/VPN_log.txt");
        // mkdir does nothing when the directory already exists.
        if (!logDir.isFile()) {
            logDir.mkdir();
        }
        try {
            // Above 1 MiB (1048576 bytes) the file is deleted and recreated empty, so older
            // entries are dropped rather than trimmed. createNewFile does nothing when the file
            // already exists.
            if (logFile.length() > 1024 * 1024) {
                // 判断是否删除成功
                if (logFile.delete()) {
                    // 文件删除后并不存在，需要重新创建，才能写入
                    logFile.createNewFile();
                }
            } else {
                logFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss");
        // With the CRLF prefix from addTxtToFileWrite, an entry is written as CRLF, message, CRLF,
        // date, CRLF.
        String str = message + "\r\n" + df.format(new Date(System.currentTimeMillis())) + "\r\n";
        this.addTxtToFileWrite(logFile, str);
    }
}
