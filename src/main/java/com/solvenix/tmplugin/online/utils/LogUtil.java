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
    private static Context con;

    private LogUtil() {

    }

    public static LogUtil getInstance(Context context) {
        if (context != null) {
            con = context;
        }
        return logUtil;
    }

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
        File pushFile;
        StringBuffer content = new StringBuffer();
        String parent = con.getCacheDir().getPath() + "/VPNLog";
        pushFile = new File(parent + "/VPN_log.txt");

        try {
            BufferedReader br = new BufferedReader(new FileReader(pushFile));
            String line = "";
            while ((line = br.readLine()) != null) {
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
        return null;
    }

    public void writeLog(String str1) {
        File pushFile;
        File pushParent;
        // 用来判断自动清理 VPN_log.txt
        String parent = con.getCacheDir().getPath() + "/VPNLog";
        pushParent = new File(parent);
        pushFile = new File(parent + "/VPN_log.txt");
        if (!pushParent.isFile()) {
            pushParent.mkdir();
        }
        try {
            if (pushFile.length() > 1024 * 1024) {
                // 判断是否删除成功
                if (pushFile.delete()) {
                    // 文件删除后并不存在，需要重新创建，才能写入
                    pushFile.createNewFile();
                }
            } else {
                pushFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss");
        String str = str1 + "\r\n" + df.format(new Date(System.currentTimeMillis())) + "\r\n";
        this.addTxtToFileWrite(pushFile, str);
    }
}
