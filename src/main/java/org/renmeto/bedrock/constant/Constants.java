package org.renmeto.bedrock.constant;

/**
 * 常量
 *
 */
public class Constants {

    /**
     * 空字节数组
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * 读取缓冲区字节数组
     */
    public static final byte[] MAXIMUM_BYTE_ARRAY = new byte[1024];

    private Constants() {

    }
}
