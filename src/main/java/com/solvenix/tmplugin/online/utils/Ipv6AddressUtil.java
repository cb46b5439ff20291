package com.solvenix.tmplugin.online.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 只支持ipv6的地址
 */
public class Ipv6AddressUtil {
    /**
     * @param IP  字符串类型的IP地址
     * @param len IP地址的有效位数
     * @return IP地址
     * @throws UnknownHostException IP地址字符串不合法
     */
    public static String randomString(String IP, int len) throws UnknownHostException {
        byte[] host = Ipv6AddressUtil.string2ByteArray(IP);
        return randomString(host, len);
    }

    /***
     * @param IP  字节类型的IP地址
     * @param len IP地址的有效位数
     * @return IP地址
     * @throws UnknownHostException IP地址字节数组不合法
     */
    public static String randomString(byte[] IP, int len) throws UnknownHostException {
        // InetAddress.toString gives "host/addr"; with no hostname this is "/addr", so the leading
        // slash is removed.
        return (InetAddress.getByAddress(Ipv6AddressUtil.random(IP, len)).toString().replaceFirst("/", ""));
    }


    /**
     * @param IP  字节类型的IP地址
     * @param len IP地址的有效位数
     * @return IP地址
     */
    public static byte[] random(byte[] IP, int len) {
        // ORs random bits into the low 128 - len bits; the high len bits are kept. Example: len 64
        // randomises the last 8 bytes. IP is modified in place.
        return ByteArrayUtil.or(IP, ByteArrayUtil.nextBits(128 - len));
    }

    /**
     * 把字符串类型的IP地址解析为字节数组
     */

    public static byte[] string2ByteArray(String IP) throws UnknownHostException {
        return InetAddress.getByName(IP).getAddress();
    }
}
