/*
 * Holds compile-time constants shared across the app: connection defaults, integer codes for VPN
 * and backup states, string tags for backup server and file types, a retry delay and a byte size.
 * Because they are const vals in an object, the values are inlined where they are used, so
 * changing one means recompiling every user. The states are plain Ints, so only convention keeps
 * callers within these ranges: VPN states run from 0 to 5 and backup states from 0 to 8.
 */
package com.solvenix.common.bean

object Constants {
    const val APP_NAME: String = "TNASmobile3"
    const val PAGE_SIZE: Int = 500
    const val BTN_ACTION_CONNECT: String = "connect"
    const val BTN_ACTION_DISCONNECT: String = "disconnect"

    const val DEFAULT_IP: String = "203.0.113.26"
    const val DEFAULT_SERVER_PORT: Int = 443
    const val DEFAULT_PATH: String = "/freedom"
    const val DEFAULT_DNS: String = "8.8.8.8"
    const val DEFAULT_ROUTE4: String = "203.0.113.2"
    const val DEFAULT_KEY: String = "<default-key>"

    const val VPN_STATUS_INVALID: Int = 0      // 初始状态（未配置）

    const val VPN_STATUS_DISCONNECTED: Int = 1 // 断开连接
    const val VPN_STATUS_CONNECTING: Int = 2   // 连接中

    const val VPN_STATUS_CONNECTED: Int = 3    // 已连接（连接成功）

    const val VPN_STATUS_REASSERTING: Int = 4  // 重连中

    const val VPN_STATUS_DISCONNECTING: Int = 5 // 断开中

    /**
     * The backup codes reuse the numbers 0 to 5 from the VPN codes with unrelated meanings, so a
     * bare Int cannot tell which set it belongs to.
     */
    const val BACKUP_STATUS_DEFAULT: Int = 0              // 初始状态

    const val BACKUP_STATUS_READYING: Int = 1             // 准备中

    const val BACKUP_STATUS_GETTING_PICTURE: Int = 2      // 获取图片中

    const val BACKUP_STATUS_FILE_COMPARISON: Int = 3      // 文件比对中

    const val BACKUP_STATUS_BACKING_UP: Int = 4           // 备份中

    const val BACKUP_STATUS_ERROR_STOP: Int = 5           // 异常停止

    const val BACKUP_STATUS_VERIFICATION_NOTHING: Int = 6 // 校验结束但无结果

    const val BACKUP_STATUS_FINISH_BACKUP: Int = 7        // 结束备份

    const val BACKUP_STATUS_STOP_BACKUP: Int = 8          // app停止了

    const val BACKUP_SERVER_TYPE_ALBUM: String = "album"

    /**
     * This holds the same string as BACKUP_FILE_TYPE_FILE, so a raw "file" value alone does not
     * show whether it is a server type or a file type.
     */
    const val BACKUP_SERVER_TYPE_FILE: String = "file"
    const val BACKUP_SERVER_TYPE_WECHAT: String = "wechat"

    const val BACKUP_FILE_TYPE_PICTURE: String = "photo"
    const val BACKUP_FILE_TYPE_VIDEO: String = "video"
    const val BACKUP_FILE_TYPE_FILE: String = "file"

    const val RETRY_DELAY_MS: Long = 5000 // 每次重试间隔

    /**
     * The L on the first factor makes the product a Long, so sizes built from it also stay Long:
     * 3000 * ONE_MB = 3145728000, which is past the Int maximum.
     */
    const val ONE_MB: Long = 1024L * 1024 // 1MB = 1048576 bytes
}
