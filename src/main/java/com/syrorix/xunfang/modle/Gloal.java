/*
 * Holds app-wide static values: string constants used as keys or action names, and mutable shared
 * state such as the device token, the latest update response and status, and the current user.
 * None of the fields is final, so any code can reassign them.
 */
package com.syrorix.xunfang.modle;

import com.umeng.update.UpdateResponse;

public class Gloal {
	public static  String about_us = "http://info.example/aboutus.html";
	
	public static String UPDATE_LOC_RECORD = "updateLocRecord";
	public static String FINISH_MAIN = "finishMain";
	
	public static String IS_EXIST_MAIN = "IS_EXIST_MAIN";
	public static String EXIST_MAIN = "EXIST_MAIN";
	
	//设备注册token
	public static String device_token ;
	
	//升级
	public static UpdateResponse updateInfo;
	public static int updateStatus = -11;
	
	public static String upLoadBefore = "uploadBeforeData";
	
	/**
	 * Stays null until some code assigns it, so readers must handle null.
	 */
	public static  UserModle userModle;
	
	public static String send_uuid = "sendUUID"; //传输的分类值
	public static String send_departid = "departId"; //传输的分类值
	public static String send_departName = "departName"; //传输的分类值
	public static String send_tag = "sendTag"; //传输的分类值
	public static String send_from = "from"; //传输的分类值
	public static String send_requestCode = "requestCode"; //传输的分类值
	public static String send_jsonStr = "jsonStr"; //传输的分类值
	
	public static String action_renyuan_select= "actionRenyuanSelect";
	
}
