package com.solvenix.tmplugin.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/*|--------------------------------------------------------*|
  |                   Ipv6AddressUtil                      |
  |--------------------------------------------------------|
  |     ipv6地址操作                                        |
  |--------------------------------------------------------*/
public class Ipv6AddressUtil {


    /**
     * 在地址末尾的128-addressPrefixCount位上填充随机数据
     *
     * @param address            原地址的字节数组
     * @param addressPrefixCount 保留的前缀长度(bits)
     * @return 末尾位被随机数据按位或后的地址字节数组
     */
    public static byte[] random(byte[] address, int addressPrefixCount) {
        // The random bits are ORed into the tail of the address; bits that are already set in the
        // prefix part stay set.
        return ByteArrayUtil.or(address, ByteArrayUtil.nextBits(128 - addressPrefixCount));
    }

    /**
     * 随机生成一个IP地址
     *
     * @param prefixAddress      要作为子网前缀的ip
     * @param addressPrefixCount 子网前缀bits长度
     */
    public static String randomString(String prefixAddress, int addressPrefixCount) throws UnknownHostException {
        return randomString(string2ByteArray(prefixAddress), addressPrefixCount);
    }

    /**
     * 将String类型IP地址转化为byte数组形式
     *
     * @return 子网前缀的ip字节数组形式
     */
    public static byte[] string2ByteArray(String address) throws UnknownHostException {
        // A hostname instead of a literal may trigger a DNS lookup.
        return InetAddress.getByName(address).getAddress();
    }


    /**
     * 创建随机的ip地址
     * @param prefixAddress 作为子网部分使用的
     */
    public static String randomString(byte[] prefixAddress, int addressPrefixCount) throws UnknownHostException {
        // InetAddress.toString prints "hostname/address" with an empty hostname here, so removing
        // the first "/" leaves just the address.
        return InetAddress.getByAddress(random(prefixAddress, addressPrefixCount)).toString().replaceFirst("/", "");
    }


}
