package com.solvenix.tmplugin.online.model

/** The tunnel's settings, read from preferences by TMVPNService; [ip] and [route4] come from the start intent. */
data class Config(
    val uuid: String?,
    val port: Int,
    val path: String,
    val dns: String,
    var ip: String?,
    var route4: String?,
    val key: String,
    val obfuscation: String,
    val protocol: String,
    val selectedApps: String
)
