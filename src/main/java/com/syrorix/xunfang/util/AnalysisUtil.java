/*
 * Turns the server's JSON answers into model objects and lists. Most fields are read with
 * optString, so a missing field becomes "" and never stops the parse. Values read with getString
 * or getJSONArray are required and throw JSONException when absent. The list readers keep the
 * server's order; getRecord fills the fields shared by patrol and attendance rows, and its callers
 * tag each row with its RecordModle type. analysUser also reads SharedPreferences to pick the
 * current community.
 */
package com.syrorix.xunfang.util;

import android.content.SharedPreferences;

import com.syrorix.xunfang.modle.CommunityModle;
import com.syrorix.xunfang.modle.DepartMentModle;
import com.syrorix.xunfang.modle.PaiBanModle;
import com.syrorix.xunfang.modle.PhoneModle;
import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.modle.RenYuanModle;
import com.syrorix.xunfang.modle.StaffModle;
import com.syrorix.xunfang.modle.TXDepartOrBossModle;
import com.syrorix.xunfang.modle.UserModle;
import com.syrorix.xunfang.modle.XgModle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's answers into the models, by the field names of the contract at the top of
 * stubs/stubserver/BackendServer.java.
 */
public class AnalysisUtil {

	/**
	 * The user of a login answer (or of the saved session). The current community is the one
	 * saved for this staff member under "staffid_curCommunityId" (SwitchXiaoQuListActivity), else
	 * the first of the user's communities.
	 */
	public static UserModle analysUser(String json, SharedPreferences preferences) throws JSONException {
		JSONObject object = new JSONObject(json);
		UserModle user = new UserModle();
		// staffid is required, because the preference key for the current community is built from
		// it.
		user.setStaffid(object.getString("staffid"));
		user.setAccount(object.optString("account"));
		user.setPwd(object.optString("pwd"));
		user.setObjectname(object.optString("objectname"));
		user.setTypeid(object.optString("typeid"));
		user.setIsboss(object.optString("isboss"));
		user.setDepartid(object.optString("departid"));
		user.setMobile(object.optString("mobile"));
		user.setPic(object.optString("pic"));
		user.setCompanyname(object.optString("companyname"));
		user.setLgcode(object.optString("lgcode"));
		List<CommunityModle> communityList = new ArrayList<CommunityModle>();
		// "communitylist" must be present; an empty array leaves the user with no current
		// community.
		JSONArray array = object.getJSONArray("communitylist");
		// When nothing has been saved, the default "" is used and the first community wins.
		String curId = preferences.getString(user.getStaffid() + "_curCommunityId", "");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			CommunityModle community = new CommunityModle();
			community.setCommunity_id(item.getString("community_id"));
			community.setCommunity_name(item.getString("community_name"));
			communityList.add(community);
			// The first community is taken at once, and a later saved match overrides it. Example:
			// with communities A and B and saved id "B", A is set at i = 0 and then B at i = 1. A
			// saved id that matches none keeps A.
			if (i == 0 || curId.equals(community.getCommunity_id())) {
				user.setCurrentCommunity(community);
				user.setCurCommunityId(community.getCommunity_id());
			}
		}
		user.setCommunityList(communityList);
		return user;
	}

	/** "status" "1" is a success; the failures carry "message". */
	public static boolean isSuccess2(JSONObject response) throws JSONException {
		// A missing "status" throws instead of returning false.
		return "1".equals(response.getString("status"));
	}

	/** The page just loaded, and whether the server holds more ("page" below "totalpage"). */
	public static void setPageInfo(PageModle<?> page, JSONObject response) {
		// optInt falls back to page 1 and to totalpage 0. Example: page 2 with totalpage 5 gives
		// more = true; page 5 of 5, or no totalpage at all, gives false.
		page.setPage(response.optInt("page", 1));
		page.setMore(page.getPage() < response.optInt("totalpage"));
	}

	public static List<PaiBanModle> getPaiBanList(JSONArray array) throws JSONException {
		List<PaiBanModle> list = new ArrayList<PaiBanModle>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			PaiBanModle modle = new PaiBanModle();
			modle.setBeginTime(item.optString("begintime"));
			modle.setEndTime(item.optString("endtime"));
			modle.setxGPointName(item.optString("xgpointname"));
			modle.setRealName(item.optString("realname"));
			list.add(modle);
		}
		return list;
	}

	/** Patrol records (xglog): rows of type RecordModle.JILU_TYPE. */
	public static List<RecordModle> getRecordList(JSONArray array) throws JSONException {
		List<RecordModle> list = new ArrayList<RecordModle>();
		for (int i = 0; i < array.length(); i++) {
			RecordModle modle = getRecord(array.getJSONObject(i));
			// The type is set after getRecord, since getRecord fills no type itself.
			modle.setRecordType(RecordModle.JILU_TYPE);
			list.add(modle);
		}
		return list;
	}

	/** Attendance and alarms (schedulelog, miss): one shift on one date, of type KAOQIN_TYPE. */
	public static List<RecordModle> getScheduleLogList(JSONArray array) throws JSONException {
		List<RecordModle> list = new ArrayList<RecordModle>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			// Starts from the shared fields, then adds the staff, date, shift and state of the
			// attendance row.
			RecordModle modle = getRecord(item);
			modle.setRealName(item.optString("realname"));
			modle.setStaffMobile(item.optString("staffmobile"));
			modle.setDates(item.optString("dates"));
			modle.setBeginTime(item.optString("begintime"));
			modle.setEndTime(item.optString("endtime"));
			modle.setState(item.optString("state"));
			modle.setRecordType(RecordModle.KAOQIN_TYPE);
			list.add(modle);
		}
		return list;
	}

	private static RecordModle getRecord(JSONObject item) {
		RecordModle modle = new RecordModle();
		// The server's "id" goes to rowid; the id that CommonUtil.uploadRecord reads as an
		// xg_record row is not set here.
		modle.setRowid(item.optString("id"));
		modle.setStaffID(item.optString("staffid"));
		modle.setStaffName(item.optString("staffname"));
		modle.setCommunityid(item.optString("communityid"));
		modle.setXgPointID(item.optString("xgpointid"));
		modle.setxGPointName(item.optString("xgpointname"));
		modle.setPosition(item.optString("position"));
		modle.setXgtime(item.optString("xgtime"));
		modle.setIsok(item.optString("isok"));
		modle.setStateName(item.optString("statename"));
		modle.setRemark(item.optString("remark"));
		return modle;
	}

	public static List<PhoneModle> getPhoneList(JSONArray array) throws JSONException {
		List<PhoneModle> list = new ArrayList<PhoneModle>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			PhoneModle modle = new PhoneModle();
			modle.setPhonename(item.optString("phonename"));
			modle.setPhoneNumber(item.optString("phonenumber"));
			list.add(modle);
		}
		return list;
	}

	/**
	 * The rows of a department: its sub-departments and its heads (type "boss"). An empty
	 * department answers "data" "".
	 */
	public static List<TXDepartOrBossModle> getTxDepartMentList(JSONObject response) throws JSONException {
		List<TXDepartOrBossModle> list = new ArrayList<TXDepartOrBossModle>();
		// optJSONArray gives null when "data" is missing or is not an array, as with the empty
		// string of an empty department, and the loop then adds nothing.
		JSONArray array = response.optJSONArray("data");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			TXDepartOrBossModle modle = new TXDepartOrBossModle();
			// Every row gets both sets of fields; bossStaff tells which set applies.
			modle.setBossStaff("boss".equals(item.optString("type")));
			modle.setId(item.optString("id"));
			modle.setDepartName(item.optString("departname"));
			modle.setHaschilds(item.optString("haschilds"));
			modle.setBoss_id(item.optString("id"));
			modle.setBoss_realName(item.optString("realname"));
			modle.setBoss_shortMobile(item.optString("shortmobile"));
			list.add(modle);
		}
		return list;
	}

	public static List<RenYuanModle> getRenYuanModleList(JSONObject response) throws JSONException {
		List<RenYuanModle> list = new ArrayList<RenYuanModle>();
		// Unlike getTxDepartMentList, this needs "data" to be an array; an empty string throws.
		JSONArray array = response.getJSONArray("data");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			RenYuanModle modle = new RenYuanModle();
			modle.setId(item.optString("id"));
			modle.setRealName(item.optString("realname"));
			modle.setShortMobile(item.optString("shortmobile"));
			modle.setStaffPic(item.optString("staffpic"));
			modle.setRoleName(item.optString("rolename"));
			list.add(modle);
		}
		return list;
	}

	/**
	 * Reads the same kind of staff fields as getRenYuanModleList, but with mobile and communityid
	 * in place of shortmobile and rolename.
	 */
	public static List<StaffModle> getStaffList(JSONArray array) throws JSONException {
		List<StaffModle> list = new ArrayList<StaffModle>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			StaffModle modle = new StaffModle();
			modle.setId(item.optString("id"));
			modle.setRealname(item.optString("realname"));
			modle.setStaffpic(item.optString("staffpic"));
			modle.setCommunityid(item.optString("communityid"));
			modle.setMobile(item.optString("mobile"));
			list.add(modle);
		}
		return list;
	}

	/** The jobs of a community. */
	public static List<DepartMentModle> getDepartList(JSONObject response) throws JSONException {
		List<DepartMentModle> list = new ArrayList<DepartMentModle>();
		// "data" must be an array here as well.
		JSONArray array = response.getJSONArray("data");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			DepartMentModle modle = new DepartMentModle();
			modle.setiD(item.optString("id"));
			modle.setJobName(item.optString("jobname"));
			list.add(modle);
		}
		return list;
	}

	/**
	 * The patrol points, each with its id, code, name, position and community id as text.
	 */
	public static List<XgModle> getXgModleList(JSONArray array) throws JSONException {
		List<XgModle> list = new ArrayList<XgModle>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			XgModle modle = new XgModle();
			modle.setID(item.optString("id"));
			modle.setXGPointCode(item.optString("xgpointcode"));
			modle.setXGPointName(item.optString("xgpointname"));
			modle.setPosition(item.optString("position"));
			modle.setCommunityID(item.optString("communityid"));
			list.add(modle);
		}
		return list;
	}
}
