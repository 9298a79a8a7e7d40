/*
 * Shows a paged list of alarm records fetched from the server. When it is not opened from the main
 * screen, it first restores the saved session and logs in again, and any failure sends the user to
 * the login screen; only after that does it build the list. Pulling down resets paging and reloads
 * page 1, while pulling up appends the next page. Both paths go through showListView, which hands
 * the rows to the adapter and sets the pull modes by whether more pages exist. The shared
 * pageModle holds every row loaded so far and the last page number.
 */
package com.syrorix.xunfang.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;
import com.syrorix.xunfang.util.PageModle;
import com.syrorix.xunfang.util.ViewUtil;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity extends BaseActivity {
	
	
	/**
	 * Intent extra key read in onCreate; the value FROM_MAIN skips auto login and stops finish
	 * from reopening MainActivity.
	 */
	public static final String FROM="from";
	public static final String FROM_MAIN="fromMain";
	PullToRefreshListView  listView ;
	BaobiaoAdapter 	 adapter;
	
	/**
	 * Null or empty means nothing is loaded yet, so both loadData and loadMoreData request page 1.
	 */
	PageModle<RecordModle>  pageModle=null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		from=getIntent().getStringExtra(FROM);
		if(FROM_MAIN.equals(from)){
			showView();
		
		}else{
			autoLogin();
		}
		
	}
	
	private void logout() {
		Intent intent=new Intent(this,LoginActivity.class);
		startActivity(intent);
		// not this class's finish(): it would open the main screen over the login screen
		super.finish();
	}

	/**
	 * 自动登陆
	 */
	private void autoLogin(){
		// The loading layout stays on screen until showView replaces it after a successful login.
		setContentView(R.layout.include_loading);
		// An empty stored session or one that fails to parse leads straight to the login screen
		// without any request being sent.
		if(Gloal.userModle==null){
			String strUser=preferences.getString(NetRestClient.location_session_json, "");
			if(strUser==null||"".equals(strUser)){
				logout();
					return;
			}else{
				try {
					Gloal.userModle=AnalysisUtil.analysUser(strUser, preferences);
				} catch (JSONException e) {
					logout();
					return;
				}
			}
		}
		
		// Sends the stored account and password, together with the device token, to log in again.
		String userNameStr=Gloal.userModle.getAccount();
		String pwdStr=Gloal.userModle.getPwd();
		
		RequestParams parms=new RequestParams();
		parms.put(NetRestClient.parameter_Account,userNameStr );
		parms.put(NetRestClient.parameter_Passwords,pwdStr );
		parms.put(NetRestClient.parameter_device_token, Gloal.device_token);
		showLoadDiaLog(getResources().getString(R.string.dialogs_logining));
		NetRestClient.post(NetRestClient.interface_login,parms, new MyJsonHttpResponseHendler(this){
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseBody, Throwable error) {
				logout();
				super.onFailure(statusCode, headers, responseBody, error);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				try {
					disMissLoadDiaLog();
					String status=response.getString("status");
					// Only status "1" counts as success; any other status logs out.
					if("1".equals(status)){
						JSONObject data=response.getJSONObject("data");
						// Copies the stored password into the returned data so that the parsed
						// user and the saved session keep it for the next auto login.
						data.put("pwd", Gloal.userModle.getPwd());
						Gloal.userModle=AnalysisUtil.analysUser(data.toString(), preferences);
						if(Gloal.userModle!=null){
							String message=response.getString("message");
							SharedPreferences.Editor edit = preferences.edit();
							edit.putString(NetRestClient.location_session_json, data.toString());
							edit.commit();
							/**
							 * 将成功的请求， 存储在 本地 session里 ， Gloal.userModle 为当前用户信息对象
							 */
							showView();
						}
					}else{
						logout();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * The layout must be set before initView looks up listView, and loadData depends on listView
	 * and adapter already existing.
	 */
	private void showView() {
		setContentView(R.layout.activity_alarm01);
		setBackOnclickListener();
		setHeadTitle(getResources().getString(R.string.main_warn_message));
		initView();
		initListener();
		loadData(true);
	}
	private void initListener() {
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Clearing the model makes loadData request page 1 again instead of redisplaying
				// the cached rows.
				pageModle=null;
				loadData(false);
			}
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				loadMoreData();
			}
		});
	}
	
	String from;
	
	
	@Override
	public void finish() {
		// When the screen was reached some other way than from the main screen, closing it opens
		// MainActivity.
		if(!FROM_MAIN.equals(from)){
			Intent intent=new Intent(this,MainActivity.class);
			startActivity(intent);
		}
		super.finish();
	}

	private void initView() {
		listView=(PullToRefreshListView)findViewById(R.id.listView);
		adapter=new BaobiaoAdapter();
		listView.setAdapter(adapter);
	}

	private void loadMoreData() {
		
		// With no rows loaded, there is no page to continue from, so it falls back to a full
		// first-page load.
		if(pageModle!=null&&pageModle.getList()!=null&&pageModle.getList().size()>0){
			RequestParams params=new RequestParams();
			params.put(NetRestClient.parameter_perpage, NetRestClient.pageSize);
			// Requests the page after the last one loaded; for example, with page 2 loaded it asks
			// for page 3.
			params.put(NetRestClient.parameter_page, pageModle.getPage()+1);
			params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
			
			// For isBaoan users, records are filtered by their staff id; for all others, by the
			// current community id.
			if(Gloal.userModle.isBaoan()){
				params.put("staffid",Gloal.userModle.getStaffid()+"");
				
			}else{
				params.put(NetRestClient.parameter_communityid,
						Gloal.userModle.getCurrentCommunity()
						.getCommunity_id() + "");
			}
			
			
			NetRestClient.get(this, NetRestClient.interface_miss, params, new MyJsonHttpResponseHendler(this){
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					hideLoadingView();
					try {
						if(AnalysisUtil.isSuccess2(response)){
							List<RecordModle>  mList=AnalysisUtil.getScheduleLogList(response.getJSONArray("data"));
							 // New rows are appended to the existing list, then setPageInfo
							 // updates the page number and the more-pages flag from the response.
							 pageModle.getList().addAll(mList);
							AnalysisUtil.setPageInfo(pageModle, response);
							showListView(pageModle);
						}else{
							// An unsuccessful status only ends the refresh animation and keeps the
							// rows already shown.
							listView.onRefreshComplete();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listView.onRefreshComplete();
					}
					
					super.onSuccess(statusCode, headers, response);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					listView.onRefreshComplete();
					super.onFailure(statusCode, headers, responseString, throwable);
				}
			});
		}else{
			loadData(true);
		}
	}

	private void loadData(boolean showFla){
		// Rows that are already loaded are shown again without a request.
		if(pageModle!=null&&pageModle.getList()!=null&&pageModle.getList().size()>0){
			showListView(pageModle);
		}else{
			// showFla is true for the first display, which shows the loading view and hides the
			// list; a pull-down passes false, so only the pull indicator is visible.
			if(showFla){
				showLoadingView();
				listView.setVisibility(View.INVISIBLE);
			}
			RequestParams params=new RequestParams();
			params.put(NetRestClient.parameter_perpage, NetRestClient.pageSize);
			params.put(NetRestClient.parameter_page, 1);
			params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
			
			
			if(Gloal.userModle.isBaoan()){
				params.put("staffid",Gloal.userModle.getStaffid()+"");
				
			}else{
				params.put(NetRestClient.parameter_communityid,
						Gloal.userModle.getCurrentCommunity()
						.getCommunity_id() + "");
			}
			
			
			
			NetRestClient.get(this, NetRestClient.interface_miss, params, new MyJsonHttpResponseHendler(this){
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					hideLoadingView();
					
					System.out.println(response.toString());
					try {
						if(AnalysisUtil.isSuccess2(response)){
							List<RecordModle>  mList=AnalysisUtil.getScheduleLogList(response.getJSONArray("data"));
							// A fresh model replaces pageModle only after the response parses, so
							// a failed reload keeps the previous rows.
							final PageModle<RecordModle> mpageModle=new PageModle<RecordModle>();
							mpageModle.setList(mList);
							AnalysisUtil.setPageInfo(mpageModle, response);
							showListView(mpageModle);
							pageModle=mpageModle;
						}else{
							listView.onRefreshComplete();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listView.onRefreshComplete();
					}
					super.onSuccess(statusCode, headers, response);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					listView.onRefreshComplete();
					super.onFailure(statusCode, headers, responseString, throwable);
				}
			});
		}
	
		
	}
	private void showListView(final PageModle<RecordModle> page) {
		List<RecordModle>  list= page.getList();
		if(list!=null){
			hideLoadingView();
			listView.setVisibility(View.VISIBLE);
			adapter.list=list;
			adapter.notifyDataSetChanged();
			
			// The 500 ms delay defers ending the refresh and switching the mode; pull-up (BOTH) is
			// enabled only while isMore reports more pages.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.onRefreshComplete();
					if (page.isMore()) {
						listView.setMode(PullToRefreshBase.Mode.BOTH);
					} else {
						listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
			}
			}, 500);
		}
	}

	
	
    class BaobiaoAdapter extends BaseAdapter{
		List<RecordModle> list;
		@Override
		public int getCount() {
			// Returns 0 before the first load, when list is still null.
			return list!=null?list.size():0;
		}

		@Override
		public RecordModle getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View view, ViewGroup arg2) {
			final RecordModle modle=getItem(arg0);
			if(view==null){
				// Inflates a row only when there is no recycled view to reuse.
				view=mInflater.inflate(R.layout.item_alarm02, null);
			}
			ViewUtil.setRecordView2(modle, view,AlarmActivity.this);
		
			// Tapping a row dials the staff mobile number, and only for users who are not isBaoan
			// or who are isBaoan and isBoss; an empty number does nothing.
			if((Gloal.userModle.isBaoan()&&Gloal.userModle.isBoss())||!Gloal.userModle.isBaoan()){
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String staffMobile=modle.getStaffMobile();
						if(CommonUtil.notNull(staffMobile)){
							CommonUtil.callPhone(AlarmActivity.this, staffMobile);
						}
					}
				});
			}
			
			return view;
		
		}
	}
}
