/*
 * Shared network constants: four int codes for network classes and eight lowercase access point
 * names. getNetworkType returns one of these names, and the four WAP names (cmwap, uniwap, ctwap,
 * 3gwap) are the ones that make CustomerHttpClient and BaseOperate use the system proxy.
 */
package com.tencent.android.talk.net;

public class GenericConstant {

	/** 网络类型无效 ***/
	public static final int NETWORKTYPE_INVALID = 0;
	/** wifi ***/
	public static final int NETWORKTYPE_WIFI = 1;
	/** 2G网络 **/
	public static final int NETWORKTYPE_2G = 2;
	/** 3G网络 **/
	public static final int NETWORKTYPE_3G = 3;

	/** 移动网络wap ***/
	public static final String NETWORK_TYPE_CMWAP = "cmwap";
	/** 移动网络cmnet */
	public static final String NETWORK_TYPE_CMNET = "cmnet";
	/** 联通网络wap */
	public static final String NETWORK_TYPE_UNIWAP = "uniwap";
	/** 联通网络uninet */
	public static final String NETWORK_TYPE_UNINET = "uninet";
	/** 电信网络wap */
	public static final String NETWORK_TYPE_CTWAP = "ctwap";
	/** 电信网络ctnet */
	public static final String NETWORK_TYPE_CTNET = "ctnet";
	/** 3G网络wap */
	public static final String NETWORK_TYPE_GWAP_3 = "3gwap";
	/** 3G网络net */
	public static final String NETWORK_TYPE_GNET_3 = "3gnet";
}
