/*
 * Stand-in for the app's backend (the real one can't be had): a small HTTP server that does the
 * backend's work on the data of seed.json beside this file. Start: see README. Its address is the
 * setting "xunfang.server" (system property, default http://127.0.0.1:8080/), the same one the
 * app's NetRestClient reads; seed file: setting "xunfang.seed".
 *
 * Contract (paths under the address; GET query or POST form fields; every answer is JSON in UTF-8)
 * Answers: success {"status":"1", ...}; failure {"status":"-1","error":"1","message":"..."}.
 * Lists answer {"status":"1","page":p,"totalpage":t,"data":[rows]} for page (default 1) and
 * perpage (default 10). Every interface but user/login and img/ takes access_token = the
 * "lgcode" that login hands out.
 *  user/login (POST account, passwords, device_token): data = the user {staffid, account,
 *      objectname, typeid ("2" guard), isboss ("1" boss), departid, mobile, pic, companyname,
 *      lgcode, communitylist [{community_id, community_name}]}, message.
 *  user/smscode (mobile): makes a code for the user's own mobile, prints it (stands in for the SMS
 *      gateway) and answers {"error":"0"}.  user/checkcode (mobile, code): {"error":"0"} when it
 *      is the code made for that mobile.
 *  user/changepasswd?access_token= (POST JSON {oldpwd, newpwd}): keeps newpwd when oldpwd is right.
 *  user/findxs (departid): staff of the department [{id, realname, shortmobile, staffpic, rolename}].
 *  user/findbygw (communityid, jobid): staff with the job, paged [{id, realname, staffpic,
 *      communityid, mobile}].
 *  depart/list (parentid, 0 = top; communityid): the sub-departments [{type "depart", id,
 *      departname, haschilds "1"/"0"}] then the heads of parentid [{type "boss", id, realname,
 *      shortmobile}]; "data" is "" when there are none.
 *  job/list (communityid): [{id, jobname}].
 *  xgpoint/list (communityid): patrol points, paged [{id, xgpointcode, xgpointname, position, communityid}].
 *  schedule/list (communityid, days 1 Sunday..7 Saturday, objectid = staff, optional): shifts of
 *      the day by begin time, paged [{staffid, realname, xgpointid, xgpointname, begintime, endtime}].
 *  xglog/list (communityid, objectid or stafflist, optional): patrol records, newest first, paged
 *      [{id, staffid, staffname, communityid, xgpointid, xgpointname, position, xgtime
 *      "yyyy-MM-dd HH:mm:ss", isok, statename, remark}].
 *  xglog/add (POST communityid, xgpointid, xgpointname, position, xgtime, isok, statename, remark,
 *      picbase64): keeps a punch of the token's staff at a point of that community.
 *  schedulelog/list (communityid, stafflist and xgpointlist: comma-joined ids, begintime and
 *      endtime "yyyy-MM-dd", by default the last 7 days): each shift on each date, newest first,
 *      that has ended: state "1" statename "正常" when its staff punched its point within its hours
 *      that date (xgtime is the punch), else state "0" statename "漏巡"; paged [{staffid, realname,
 *      staffmobile, communityid, xgpointid, xgpointname, dates, begintime, endtime, state,
 *      statename, xgtime}].
 *  schedulelog/miss (communityid, or staffid): the alarms, the missed rows of schedulelog/list.
 *  phone/list (communityid): {"status":"0","data":[{phonename, phonenumber}]}.
 *  feedback/add (POST content): keeps the feedback.
 *  img/NAME: the picture file img/NAME beside this file.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	private final File folder;
	private final JSONObject seed;
	private final List<JSONObject> records = new ArrayList<JSONObject>();
	public final List<String> feedbacks = new ArrayList<String>();
	private final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private HttpServer server;
	private int recordId;

	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public BackendServer(File seedFile) throws IOException, JSONException {
		folder = seedFile.getParentFile();
		seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
		// seed records are dated "daysago" days before today, at "time"
		for (JSONObject record : list("records")) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, -record.getInt("daysago"));
			record.put("xgtime", DAY.format(c.getTime()) + " " + record.getString("time"));
			addRecord(record, find("staff", "staffid", record.getString("staffid")));
		}
	}

	public static void main(String[] args) throws Exception {
		BackendServer backend = new BackendServer(new File(System.getProperty("xunfang.seed", "stubs/stubserver/seed.json")));
		int port = URI.create(System.getProperty("xunfang.server", "http://127.0.0.1:8080/")).getPort();
		backend.start(port);
		System.out.println("backend stand-in at http://127.0.0.1:" + backend.getPort() + "/");
	}

	/** Listens on this machine's loopback, on port (0: a free one). */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The last code made for mobile: what its SMS inbox would show. */
	public synchronized String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] answer;
		String type = "application/json; charset=utf-8";
		try {
			if (path.startsWith("img/")) {
				File file = new File(folder, path);
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				answer = Files.readAllBytes(file.toPath());
				type = "image/png";
			} else {
				Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				if (contentType != null && contentType.startsWith("application/json")) {
					p.put("json", new String(body, StandardCharsets.UTF_8));
				} else {
					p.putAll(parse(new String(body, StandardCharsets.UTF_8)));
				}
				answer = answer(path, p).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			answer = ("{\"status\":\"-1\",\"message\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private JSONObject answer(String path, Map<String, String> p) throws JSONException {
		if ("user/login".equals(path)) {
			JSONObject staff = find("staff", "account", p.get("account"));
			if (staff == null || !staff.getString("pwd").equals(p.get("passwords"))) {
				return fail("账号或密码错误");
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, staff);
			JSONObject user = new JSONObject();
			for (String key : new String[] { "staffid", "account", "typeid", "isboss", "departid", "mobile", "pic" }) {
				user.put(key, staff.optString(key));
			}
			user.put("objectname", staff.getString("realname"));
			user.put("companyname", seed.getString("companyname"));
			user.put("lgcode", token);
			JSONArray communities = new JSONArray();
			for (JSONObject community : list("communities")) {
				if (in(staff.getString("communities"), community.getString("community_id"))) {
					communities.put(community);
				}
			}
			user.put("communitylist", communities);
			return ok("登录成功").put("data", user);
		}
		JSONObject user = tokens.get(p.get("access_token"));
		if (user == null) {
			return fail("登录已失效，请重新登录");
		}
		String communityid = p.get("communityid");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		switch (path) {
		case "user/smscode":
			if (!user.getString("mobile").equals(p.get("mobile"))) {
				return fail("手机号不是您绑定的号码");
			}
			String code = String.format("%06d", new Random().nextInt(1000000));
			smsCodes.put(p.get("mobile"), code);
			System.out.println("SMS to " + p.get("mobile") + ": verification code " + code);
			return ok("验证码已发送").put("error", "0");
		case "user/checkcode":
			String kept = smsCodes.get(p.get("mobile"));
			return kept != null && kept.equals(p.get("code")) ? ok("验证成功").put("error", "0") : fail("验证码错误");
		case "user/changepasswd":
			JSONObject change = new JSONObject(p.get("json"));
			if (!user.getString("pwd").equals(change.getString("oldpwd"))) {
				return fail("原密码错误");
			}
			user.put("pwd", change.getString("newpwd"));
			return ok("密码修改成功");
		case "user/findxs":
			for (JSONObject staff : list("staff")) {
				if (staff.getString("departid").equals(p.get("departid"))) {
					rows.add(row(staff, "id=staffid", "realname", "shortmobile", "staffpic=pic", "rolename"));
				}
			}
			return ok(null).put("data", new JSONArray(rows));
		case "user/findbygw":
			for (JSONObject staff : list("staff")) {
				if (staff.optString("jobid").equals(p.get("jobid")) && in(staff.getString("communities"), communityid)) {
					rows.add(row(staff, "id=staffid", "realname", "staffpic=pic", "mobile").put("communityid", communityid));
				}
			}
			return page(rows, p);
		case "depart/list":
			String parentid = p.get("parentid");
			for (JSONObject depart : list("departs")) {
				if (depart.getString("parentid").equals(parentid) && depart.getString("communityid").equals(communityid)) {
					boolean children = find("departs", "parentid", depart.getString("id")) != null;
					rows.add(row(depart, "id", "departname").put("type", "depart").put("haschilds", children ? "1" : "0"));
				}
			}
			for (JSONObject staff : list("staff")) {
				if (staff.getString("departid").equals(parentid) && "1".equals(staff.optString("isboss"))) {
					rows.add(row(staff, "id=staffid", "realname", "shortmobile").put("type", "boss"));
				}
			}
			return ok(null).put("data", rows.isEmpty() ? "" : new JSONArray(rows));
		case "job/list":
			for (JSONObject job : list("jobs")) {
				if (job.getString("communityid").equals(communityid)) {
					rows.add(row(job, "id", "jobname"));
				}
			}
			return ok(null).put("data", new JSONArray(rows));
		case "xgpoint/list":
			for (JSONObject point : list("xgpoints")) {
				if (point.getString("communityid").equals(communityid)) {
					rows.add(point);
				}
			}
			return page(rows, p);
		case "schedule/list":
			for (JSONObject shift : shifts(communityid, p.get("objectid"), null)) {
				if (in(shift.getString("days"), p.get("days"))) {
					rows.add(row(shift, "staffid", "realname", "xgpointid", "xgpointname", "begintime", "endtime"));
				}
			}
			return page(rows, p);
		case "xglog/list":
			String staffList = p.containsKey("objectid") ? p.get("objectid") : p.get("stafflist");
			for (int i = records.size() - 1; i >= 0; i--) {
				JSONObject record = records.get(i);
				if (record.getString("communityid").equals(communityid)
						&& (staffList == null || in(staffList, record.getString("staffid")))) {
					rows.add(row(record, "id", "staffid", "staffname", "communityid", "xgpointid", "xgpointname",
							"position", "xgtime", "isok", "statename", "remark"));
				}
			}
			return page(rows, p);
		case "xglog/add":
			JSONObject point = find("xgpoints", "id", p.get("xgpointid"));
			if (point == null || !point.getString("communityid").equals(communityid)) {
				return fail("巡更点不属于该小区");
			}
			JSONObject record = new JSONObject();
			for (String key : new String[] { "xgpointid", "xgtime", "isok", "statename", "remark", "position", "picbase64" }) {
				record.put(key, p.get(key));
			}
			addRecord(record, user);
			return ok("上传成功");
		case "schedulelog/list":
		case "schedulelog/miss":
			if (communityid == null) { // the alarms of one staff member
				return page(scheduleLog(null, p.get("staffid"), null, null, null, true), p);
			}
			return page(scheduleLog(communityid, p.get("stafflist"), p.get("xgpointlist"), p.get("begintime"),
					p.get("endtime"), path.endsWith("miss")), p);
		case "phone/list":
			for (JSONObject phone : list("phones")) {
				if (phone.getString("communityid").equals(communityid)) {
					rows.add(row(phone, "phonename", "phonenumber"));
				}
			}
			return new JSONObject().put("status", "0").put("data", new JSONArray(rows));
		case "feedback/add":
			feedbacks.add(user.getString("staffid") + ": " + p.get("content"));
			return ok("感谢您的反馈");
		default:
			return fail("没有该接口: " + path);
		}
	}

	/** Shifts of the community (all when null) with their staff and point filled in. */
	private List<JSONObject> shifts(String communityid, String staffList, String pointList) throws JSONException {
		List<JSONObject> shifts = new ArrayList<JSONObject>();
		for (JSONObject shift : list("shifts")) {
			JSONObject staff = find("staff", "staffid", shift.getString("staffid"));
			JSONObject point = find("xgpoints", "id", shift.getString("xgpointid"));
			if ((communityid == null || point.getString("communityid").equals(communityid))
					&& (staffList == null || in(staffList, staff.getString("staffid")))
					&& (pointList == null || in(pointList, point.getString("id")))) {
				shifts.add(new JSONObject(shift.toString()).put("realname", staff.getString("realname"))
						.put("staffmobile", staff.getString("mobile")).put("communityid", point.getString("communityid"))
						.put("xgpointname", point.getString("xgpointname")));
			}
		}
		shifts.sort((a, b) -> a.optString("begintime").compareTo(b.optString("begintime")));
		return shifts;
	}

	private List<JSONObject> scheduleLog(String communityid, String staffList, String pointList, String begin,
			String end, boolean missedOnly) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		String now = TIME.format(new Date());
		Calendar day = Calendar.getInstance();
		try {
			if (end != null) {
				day.setTime(DAY.parse(end));
			}
			Calendar first = (Calendar) day.clone();
			first.add(Calendar.DATE, -6);
			String firstDay = begin != null ? DAY.format(DAY.parse(begin)) : DAY.format(first.getTime());
			List<JSONObject> shifts = shifts(communityid, staffList, pointList);
			for (; DAY.format(day.getTime()).compareTo(firstDay) >= 0; day.add(Calendar.DATE, -1)) {
				String date = DAY.format(day.getTime());
				for (int i = shifts.size() - 1; i >= 0; i--) {
					JSONObject shift = shifts.get(i);
					String from = date + " " + shift.getString("begintime") + ":00";
					String to = date + " " + shift.getString("endtime") + ":00";
					if (!in(shift.getString("days"), "" + day.get(Calendar.DAY_OF_WEEK)) || to.compareTo(now) > 0) {
						continue;
					}
					JSONObject punch = null;
					for (JSONObject record : records) {
						String time = record.getString("xgtime");
						if (record.getString("staffid").equals(shift.getString("staffid"))
								&& record.getString("xgpointid").equals(shift.getString("xgpointid"))
								&& time.compareTo(from) >= 0 && time.compareTo(to) <= 0) {
							punch = record;
						}
					}
					if (punch == null || !missedOnly) {
						rows.add(row(shift, "staffid", "realname", "staffmobile", "communityid", "xgpointid",
								"xgpointname", "begintime", "endtime").put("dates", date)
								.put("state", punch != null ? "1" : "0").put("statename", punch != null ? "正常" : "漏巡")
								.put("xgtime", punch != null ? punch.getString("xgtime") : ""));
					}
				}
			}
		} catch (java.text.ParseException e) {
			throw new JSONException("日期格式错误: " + e.getMessage());
		}
		return rows;
	}

	private void addRecord(JSONObject record, JSONObject staff) throws JSONException {
		JSONObject point = find("xgpoints", "id", record.getString("xgpointid"));
		record.put("id", "" + (++recordId)).put("staffid", staff.getString("staffid"))
				.put("staffname", staff.getString("realname")).put("communityid", point.getString("communityid"))
				.put("xgpointname", point.getString("xgpointname"));
		records.add(record);
	}

	private JSONObject page(List<JSONObject> rows, Map<String, String> p) throws JSONException {
		int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
		int perpage = p.containsKey("perpage") ? Integer.parseInt(p.get("perpage")) : 10;
		int from = Math.min(rows.size(), (page - 1) * perpage);
		return ok(null).put("page", page).put("totalpage", (rows.size() + perpage - 1) / perpage)
				.put("data", new JSONArray(rows.subList(from, Math.min(rows.size(), from + perpage))));
	}

	/** A copy of the given fields; "to=from" renames one. */
	private static JSONObject row(JSONObject source, String... keys) throws JSONException {
		JSONObject row = new JSONObject();
		for (String key : keys) {
			String[] names = key.split("=");
			row.put(names[0], source.optString(names[names.length - 1]));
		}
		return row;
	}

	private List<JSONObject> list(String name) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = seed.getJSONArray(name);
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private JSONObject find(String name, String key, String value) throws JSONException {
		for (JSONObject item : list(name)) {
			if (item.optString(key).equals(value)) {
				return item;
			}
		}
		return null;
	}

	/** Whether value is one of the comma-joined ids. */
	private static boolean in(String joined, String value) {
		return Arrays.asList(joined.split(",")).contains(value);
	}

	private static JSONObject ok(String message) throws JSONException {
		JSONObject answer = new JSONObject().put("status", "1");
		return message == null ? answer : answer.put("message", message);
	}

	private static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("status", "-1").put("error", "1").put("message", message);
	}

	private static Map<String, String> parse(String query) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
