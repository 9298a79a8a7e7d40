/*
 * Builds every backend request by putting the server address in front of a path constant, then
 * hands it to one shared AsyncHttpClient. The interface_* constants are the paths and the
 * parameter_* constants are the RequestParams keys. A caller picks one of each and passes its own
 * response handler, which the library calls back asynchronously. getServer reads the system
 * property on every request, so changing it takes effect on the next call without rebuilding
 * anything. AppHarness relies on this to point the app at a server on a free port.
 */
package com.syrorix.xunfang.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.entity.StringEntity;

/**
 * The app's client of its backend. The server's address is the setting "xunfang.server" (a
 * system property, by default this machine); every interface below is a path under it. What each
 * interface takes and answers is written once, at the top of stubs/stubserver/BackendServer.java.
 */
public class NetRestClient {

	public static final String SERVER_SETTING = "xunfang.server";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8080/";

	/** Preference key of the saved session: the user JSON of the last login, with "pwd". */
	public static final String location_session_json = "location_session_json";

	public static final int pageSize = 10;

	public static final String interface_login = "user/login";
	public static final String interface_getSmsCode = "user/smscode";
	public static final String interface_getVCode = "user/checkcode";
	public static final String interface_user_changepasswd = "user/changepasswd";
	public static final String interface_user_findbygw = "user/findbygw";
	public static final String interface_findxs = "user/findxs";
	public static final String interface_getdepart = "depart/list";
	public static final String interface_jobs = "job/list";
	public static final String interface_xgpoint = "xgpoint/list";
	public static final String interface_schedulereal = "schedule/list";
	public static final String interface_schedulelog = "schedulelog/list";
	public static final String interface_miss = "schedulelog/miss";
	public static final String interface_xglog = "xglog/list";
	public static final String interface_xglog_add = "xglog/add";
	public static final String interface_commonPhone = "phone/list";
	public static final String interface_feedback = "feedback/add";

	public static final String parameter_access_token = "access_token";
	public static final String parameter_Account = "account";
	public static final String parameter_Passwords = "passwords";
	public static final String parameter_device_token = "device_token";
	public static final String parameter_mobile = "mobile";
	public static final String parameter_code = "code";
	public static final String parameter_page = "page";
	public static final String parameter_perpage = "perpage";
	public static final String parameter_communityid = "communityid";
	public static final String parameter_objectid = "objectid";
	public static final String parameter_Stafflist = "stafflist";
	public static final String parameter_xgpointlist = "xgpointlist";
	public static final String parameter_begintime = "begintime";
	public static final String parameter_endtime = "endtime";
	public static final String parameter_days = "days";
	public static final String parameter_departid = "departid";
	public static final String parameter_parentid = "parentid";
	public static final String parameter_isboss = "isboss";
	public static final String parameter_jobid = "jobid";
	public static final String parameter_xgpointid = "xgpointid";
	public static final String parameter_xgpointname = "xgpointname";
	public static final String parameter_position = "position";
	public static final String parameter_xgtime = "xgtime";
	public static final String parameter_isok = "isok";
	public static final String parameter_statename = "statename";
	public static final String parameter_remark = "remark";
	public static final String parameter_pic = "picbase64";
	public static final String parameter_content = "content";

	/**
	 * One client serves every static method below, so all requests share its settings; each call
	 * returns at once and reports only through the handler passed in.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Read fresh on each call, so a setting changed at runtime applies to the next request;
	 * DEFAULT_SERVER is returned while the property is unset.
	 */
	public static String getServer() {
		return System.getProperty(SERVER_SETTING, DEFAULT_SERVER);
	}

	/** A picture path that the server answered, as the address the picture is fetched from. */
	public static String buildImgUrl(String path) {
		return getServer() + path;
	}

	public static void get(Context context, String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// For a GET the library sends params as the query string; the context lets the library tie
		// the request to it.
		client.get(context, getServer() + url, params, responseHandler);
	}

	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// Unlike get and postJson, no context is passed here; params go as a form body.
		client.post(getServer() + url, params, responseHandler);
	}

	public static void postJson(Context context, String url, String json,
			AsyncHttpResponseHandler responseHandler) {
		// The JSON text is encoded as UTF-8 and sent as the body with content type
		// application/json, instead of as form fields.
		client.post(context, getServer() + url, new StringEntity(json, "UTF-8"),
				"application/json", responseHandler);
	}
}
