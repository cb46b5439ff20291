/*
 * Holds one device's network settings, which are read from JSON and written back to JSON under
 * partly different keys.
 */
package com.solvenix.tmplugin.search.device

import com.alibaba.fastjson.JSONObject

import kotlin.jvm.JvmField

data class NetBean(
    var network: String? = null,
    @JvmField var ip: String? = null,
    var mask: String? = null,
    var ip6: String? = null,
    @JvmField var mac: String? = null,
    var dhcp: String? = null,
    var wol: Boolean? = null
) {

    /**
     * Null data leaves every field null. A missing ip becomes "" rather than null, and wol stays
     * null unless its key is present.
     */
    constructor(data: JSONObject?) : this() {
        data?.let {
            mac = it.getString("mac")
            network = it.getString("network")
            ip = it.getString("ip") ?: ""
            ip6 = it.getString("ip6")
            dhcp = it.getString("dhcp")
            if (it.containsKey("wol")) {
                wol = it.getBoolean("wol")
            }
            mask = it.getString("mask")
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("network", network)
        // The output keys differ from the input: `ip` is written as `ipv4` and `ip6` as `ipv6`.
        put("ipv4", ip)
        put("ipv6", ip6)
        put("mask", mask)
        put("mac", mac)
        put("dhcp", dhcp)
        put("wol", wol)
    }
}
