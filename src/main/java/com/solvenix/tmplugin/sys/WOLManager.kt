package com.solvenix.tmplugin.sys

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Arrays

object WOLManager {
    /**
     * UDP port 9 (discard) is the usual Wake-on-LAN target; the system property tmplugin.wol.port
     * sets another.
     */
    private const val WOL_PORT = 9 // 标准唤醒端口，可根据需要更换

    /**
     * 将 MAC 地址字符串转换为 6 字节的数组。
     */
    @Throws(IllegalArgumentException::class)
    private fun convertMacAddressToBytes(macAddress: String): ByteArray {
        // Uppercasing lets the regex accept lowercase hex such as "aa:bb:cc:dd:ee:ff".
        val cleanedMac = macAddress.trim().uppercase()
        // 校验 MAC 地址格式：6 组两位十六进制字符，用 : 或 - 分隔
        if (!cleanedMac.matches("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$".toRegex())) {
            throw IllegalArgumentException(
                "Invalid MAC address format: " + macAddress
                        + ". Expected format: XX:XX:XX:XX:XX:XX or XX-XX-XX-XX-XX-XX"
            )
        }

        // After the regex check this split always yields exactly six two-digit parts, so the size
        // check and parse errors cannot trigger in practice.
        val hex: Array<String?> =
            cleanedMac.split("[:-]".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        if (hex.size != 6) {
            throw IllegalArgumentException("MAC address must have 6 parts, got: " + hex.size)
        }

        val bytes = ByteArray(6)
        for (i in 0..5) {
            // 转换为 byte（0-255）
            try {
                val value = hex[i]!!.toInt(16) // 十六进制字符串 → 整数（如 "04"→4, "FF"→255）
                // Values above 127 wrap to negative bytes, e.g. "FF" becomes -1, which is still
                // 0xFF on the wire.
                bytes[i] = (value and 0xFF).toByte() // 整数（0-255）→ byte
            } catch (e: NumberFormatException) {
                throw IllegalArgumentException("Invalid hexadecimal value at position $i: " + hex[i], e)
            }
        }
        return bytes
    }

    /**
     * 发送 Wake-on-LAN 魔术包。
     *
     * @param macAddress 目标设备的 MAC 地址 (例如: "00:1A:2B:3C:4D:5E")
     * @param broadcastIp 广播 IP 地址 (通常是本地子网的广播地址，例如: "192.168.1.255")
     */
    @JvmStatic
    @Throws(IOException::class)
    fun sendMagicPacket(macAddress: String, broadcastIp: String?) {
        // 魔术包结构：6 个 0xFF + 目标 MAC 地址重复 16 次
        val magicPacket = ByteArray(6 + 16 * 6)

        // 1. 构造前 6 个字节 (0xFF)
        Arrays.fill(magicPacket, 0, 6, 255.toByte())

        // 2. 构造后面 MAC 地址重复 16 次
        val macBytes = convertMacAddressToBytes(macAddress)
        // Copy i lands at offset 6 + i*6, so the last ends at 6 + 15*6 + 6 = 102, the full packet
        // length.
        for (i in 0..15) {
            System.arraycopy(macBytes, 0, magicPacket, 6 + i * 6, 6)
        }

        // 3. 创建 UDP 数据包并发送
        DatagramSocket().use { socket ->
            // 设置广播标志
            socket.broadcast = true

            // 解析广播地址
            val broadcastAddress = InetAddress.getByName(broadcastIp)

            // No reply is awaited; sending succeeds whether or not any host wakes.
            val packet = DatagramPacket(
                magicPacket,
                magicPacket.size,
                broadcastAddress,
                Integer.getInteger("tmplugin.wol.port", WOL_PORT)
            )

            // 发送魔术包
            socket.send(packet)
        }
    }
}
