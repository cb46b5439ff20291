/*
 * Holds one folder's media entries as JSON objects, with a count that callers keep alongside.
 */
package com.solvenix.tmplugin.getPhoto

import com.alibaba.fastjson.JSONObject

class FileModel (
    // 文件夹路径,应该为绝对路径
    @JvmField
    var folder: String?
){
    @JvmField
    var images:ArrayList<JSONObject> = ArrayList<JSONObject>()


    // 第一级文件夹文件数量
    @JvmField
    var imageCount: Int = 0

}
