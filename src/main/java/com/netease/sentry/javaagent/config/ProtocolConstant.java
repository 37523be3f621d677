package com.netease.sentry.javaagent.config;

/**
 * 通信协议常量
 */
public class ProtocolConstant {
	// 消息魔数
	public static final short MAGIC = (short) 0xCADD;
	// 不限制,用于配置
	public static final int UNLIMITED = -1;
	// 消息头固定大小
    public static final int HEADSIZE = 20;
    
	/**==请求消息标识:0代表请求消息,1响应消息**/
	public static final byte TYPE_REQUEST =(byte)0x80;
	/**==消息方式:单项消息/双向消息==**/
    public static final byte TYPE_TWOWAY  = (byte)(1 << 6);
    /**==是否异步消息==**/
    public static final byte TYPE_ASYN    = (byte)(1 << 5);
    
    /**==请求处理正常==**/
	public static final byte STATUS_OK = 20;
	/**==客户端响应超时==**/
	public static final byte STATUS_CLIENT_TIMEOUT = 30;
	/**==服务端响应异常==**/
	public static final byte STATUS_SERVICE_ERROR = 70;
}
