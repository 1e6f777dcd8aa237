package com.galsavo.config.core;

import java.util.HashMap;

public final class SdkConfig
{
	private static HashMap messages = new HashMap();
	private static String appId = "";
	private static String cpId = "";
	private static String imsi = "";
	private static String fid = "";

	public static void setAppId(String value) {
		appId = value;
	}

	public static void setCpId(String value) {
		cpId = value;
	}

	public static void setFid(String value) {
		fid = value;
	}

	public static void setImsi(String value) {
		imsi = value;
	}

	public static void initMessages() {
		messages.put(new Integer(0), "版权校验成功");
		messages.put(new Integer(101), "请配置cpId");
		messages.put(new Integer(102), "请配置AppId");
		messages.put(new Integer(103), "请配置fid");
		messages.put(new Integer(104), "计费点ID为空");
		messages.put(new Integer(105), "未获取到IMSI");
		messages.put(new Integer(106), "参数异常");

		messages.put(new Integer(201), "需要配置应用ID");
		messages.put(new Integer(202), "需要配置android.permission.READ_PHONE_STATE权限");
		messages.put(new Integer(203), "需要配置android.permission.INTERNET权限");
		messages.put(new Integer(204), "需要配置android.permission.ACCESS_NETWORK_STATE权限");

		messages.put(new Integer(301), "网络超时");
		messages.put(new Integer(302), "联网成功，但版权校验非法");

		messages.put(new Integer(999), "服务端校验失败");
		messages.put(new Integer(303), "网络异常,请检查网络");
		messages.put(new Integer(304), "空异常");
		messages.put(new Integer(305), "网络连接超时");

		messages.put(new Integer(401), "沃帐号登录失败");
		messages.put(new Integer(402), "支付宝验签失败");

		messages.put(new Integer(502), "发送指令过长");
	}

	public static String getAppId() {
		return appId;
	}

	public static String getCpId() {
		return cpId;
	}

	public static String getFid() {
		return fid;
	}

	public static String getImsi() {
		return imsi;
	}
}
