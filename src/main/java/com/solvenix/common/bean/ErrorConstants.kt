/*
 * Maps integer error codes to Chinese descriptions, with getErrorDescByCode as the single lookup.
 * Each failure kind has a _DESC text and one or more _CODE values, and a kind with several numeric
 * variants shares one description. The codes mix positive values (40, 90, 120) with negative ones.
 * ONLINE_ERROR_CODE has no branch in the lookup, so -1 gets the unknown-error fallback.
 */
package com.solvenix.common.bean

object ErrorConstants {
    // 错误码定义
    /**
     * 在线的情况下返回错误码-1
     */
    const val ONLINE_ERROR_CODE: Int = -1

    /**
     * 空间不足
     */
    const val INSUFFICIENT_SPACE_CODE: Int = 40
    const val INSUFFICIENT_SPACE_DESC: String = "目的地空间不足"

    /**
     * 无权限
     */
    const val NO_PERMISSION_CODE: Int = 90
    const val NO_PERMISSION_DESC: String = "权限不足"

    /**
     * 上传失败
     */
    const val UPLOAD_FAILED_CODE: Int = 120
    const val UPLOAD_FAILED_DESC: String = "上传失败"

    /**
     * 网络中断
     */
    const val NETWORK_INTERRUPTED_CODE: Int = -1000
    const val NETWORK_INTERRUPTED_DESC: String = "切后台网络中断"

    /**
     * 上传取消
     */
    const val UPLOAD_CANCELLED_CODE: Int = -999
    const val UPLOAD_CANCELLED_DESC: String = "取消上传"

    /**
     * 电量低于20%
     */
    const val LOW_BATTERY_CODE: Int = -997
    const val LOW_BATTERY_DESC: String = "电量低于20%"

    /**
     * 仅wifi情况下没wifi
     */
    const val NO_WIFI_IN_WIFI_MODE_CODE: Int = -996
    const val NO_WIFI_IN_WIFI_MODE_DESC: String = "仅wifi情况下没wifi"

    /**
     * 该文件被过滤
     */
    const val FILE_FILTERED_CODE: Int = -2
    const val FILE_FILTERED_DESC: String = "该文件被过滤"

    /**
     * 与iOS当前备份重复
     */
    const val IOS_BACKUP_DUPLICATE_CODE: Int = -4
    const val IOS_BACKUP_DUPLICATE_DESC: String = "与iOS当前备份重复"

    /**
     * 文件上传失败
     */
    const val FILE_UPLOAD_FAILED_1006_CODE: Int = -1006
    /**
     * This is a second code for the same failure, and getErrorDescByCode maps both -1006 and -1007
     * to FILE_UPLOAD_FAILED_DESC.
     */
    const val FILE_UPLOAD_FAILED_1007_CODE: Int = -1007
    const val FILE_UPLOAD_FAILED_DESC: String = "文件上传失败"

    /**
     * 文件不可读或不存在
     */
    const val FILE_UNREADABLE_OR_MISSING_2004_CODE: Int = -2004
    /**
     * Only -2004 and -2009 belong here. The codes in between, -2005, -2007 and -2008, map to the
     * verify-failed text instead.
     */
    const val FILE_UNREADABLE_OR_MISSING_2009_CODE: Int = -2009
    const val FILE_UNREADABLE_OR_MISSING_DESC: String = "文件不可读或不存在"

    /**
     * 文件校验失败
     */
    const val FILE_VERIFY_FAILED_1008_CODE: Int = -1008
    /**
     * The verify codes come from two ranges, -1008 and -1107, then -2005, -2007 and -2008. -2006
     * is not listed, so it falls through to the unknown-error text.
     */
    const val FILE_VERIFY_FAILED_2005_CODE: Int = -2005
    const val FILE_VERIFY_FAILED_2007_CODE: Int = -2007
    const val FILE_VERIFY_FAILED_2008_CODE: Int = -2008
    const val FILE_VERIFY_FAILED_1107_CODE: Int = -1107
    const val FILE_VERIFY_FAILED_DESC: String = "文件校验失败"

    /**
     * 创建文件夹失败
     */
    const val FOLDER_CREATE_FAILED_1201_CODE: Int = -1201
    /**
     * -1204 is skipped here even though it lies within -1201 to -1206; it is
     * FILE_COMPARE_FAILED_CODE and has its own description.
     */
    const val FOLDER_CREATE_FAILED_1202_CODE: Int = -1202
    const val FOLDER_CREATE_FAILED_1203_CODE: Int = -1203
    const val FOLDER_CREATE_FAILED_1205_CODE: Int = -1205
    const val FOLDER_CREATE_FAILED_1206_CODE: Int = -1206
    const val FOLDER_CREATE_FAILED_DESC: String = "创建文件夹失败"

    /**
     * 对比文件失败
     */
    const val FILE_COMPARE_FAILED_CODE: Int = -1204
    const val FILE_COMPARE_FAILED_DESC: String = "对比文件失败"

    /**
     * 网络异常
     */
    const val NETWORK_EXCEPTION_CODE: Int = -1005
    const val NETWORK_EXCEPTION_DESC: String = "网络异常"

    /**
     * 根据错误码获取描述
     *
     * @param errCode 错误码
     * @return 错误描述
     */
    fun getErrorDescByCode(errCode: Int): String {
        // The when compares errCode by equality against each constant, and no code appears in more
        // than one branch, so the branch order does not change the result. For example, -2007
        // gives FILE_VERIFY_FAILED_DESC, while 0 or -1 reach else and give the unknown-error text.
        return when (errCode) {
            INSUFFICIENT_SPACE_CODE -> INSUFFICIENT_SPACE_DESC
            NO_PERMISSION_CODE -> NO_PERMISSION_DESC
            UPLOAD_FAILED_CODE -> UPLOAD_FAILED_DESC
            // NETWORK_INTERRUPTED_CODE (-1000) and NETWORK_EXCEPTION_CODE (-1005) are separate
            // codes with different texts, so callers must pass the exact code.
            NETWORK_INTERRUPTED_CODE -> NETWORK_INTERRUPTED_DESC
            UPLOAD_CANCELLED_CODE -> UPLOAD_CANCELLED_DESC
            LOW_BATTERY_CODE -> LOW_BATTERY_DESC
            NO_WIFI_IN_WIFI_MODE_CODE -> NO_WIFI_IN_WIFI_MODE_DESC
            FILE_FILTERED_CODE -> FILE_FILTERED_DESC
            IOS_BACKUP_DUPLICATE_CODE -> IOS_BACKUP_DUPLICATE_DESC
            FILE_UPLOAD_FAILED_1006_CODE, FILE_UPLOAD_FAILED_1007_CODE -> FILE_UPLOAD_FAILED_DESC
            FILE_UNREADABLE_OR_MISSING_2004_CODE, FILE_UNREADABLE_OR_MISSING_2009_CODE -> FILE_UNREADABLE_OR_MISSING_DESC
            FILE_VERIFY_FAILED_1008_CODE, FILE_VERIFY_FAILED_2005_CODE, FILE_VERIFY_FAILED_2007_CODE, FILE_VERIFY_FAILED_2008_CODE, FILE_VERIFY_FAILED_1107_CODE -> FILE_VERIFY_FAILED_DESC
            FOLDER_CREATE_FAILED_1201_CODE, FOLDER_CREATE_FAILED_1202_CODE, FOLDER_CREATE_FAILED_1203_CODE, FOLDER_CREATE_FAILED_1205_CODE, FOLDER_CREATE_FAILED_1206_CODE -> FOLDER_CREATE_FAILED_DESC
            FILE_COMPARE_FAILED_CODE -> FILE_COMPARE_FAILED_DESC
            NETWORK_EXCEPTION_CODE -> NETWORK_EXCEPTION_DESC
            else -> "未知错误"
        }
    }
}
