/*
 * Collects the filters for a report query into one QueryParams object and hands it to
 * BaobiaoResultActivity. The filters are a community, a staff selection string, a point selection
 * string, and begin and end dates. onClick sends each tap to a picker: a child activity started
 * with a request code, or a reusable TimeDialog. onActivityResult, the dialog callbacks and a
 * broadcast receiver write the picks back into queryParams, and updateView redraws the labels from
 * it. queryResult checks that a community is set and that the end date is not before the begin
 * date before it starts the result screen.
 */
package com.syrorix.xunfang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.R;
import com.syrorix.xunfang.modle.CommunityModle;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.QueryParams;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;
import com.syrorix.xunfang.wheelview.TimeDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BaobiaoActivity extends BaseActivity implements
		View.OnClickListener {
	// 选择小区
	public static final int XIAO_QU_CODE = 10001;
	//选择人员
	public static final int SELECT_STAFF_CODE = 10002;
	//选择巡港点
	public static final int SELECT_XG_CODE = 10003;
	/**
	 * Extra key for the community id sent to XGSelectActivity and to every staff picker started
	 * through setIntentValue.
	 */
	public static final String SEND_COMMUNITYId = "selectCommunity";
	//小区选择button
	RelativeLayout xiaoyu_select_btn;
	//人员选择button
	RelativeLayout renyuan_select_btn;
	//巡港点选择button
	RelativeLayout xgdian_select_btn;
	//开始时间选择
	RelativeLayout date_beg_btn;
	//结束时间选择
	RelativeLayout date_end_btn;
	
	TextView xiaoyu_text;
	TextView renyuan_text;
	TextView xgdian_text;
	
	TextView beg_date_text;
	TextView end_date_text;
	
	ImageView beg_date_icon;
	ImageView end_date_icon;
	
	//查询button
	LinearLayout done_button;
	
	RelativeLayout clear_beg_date;
	RelativeLayout clear_end_date;
	/**
	 * The only query state on this screen: every picker, dialog and the receiver write into it,
	 * and queryResult sends the whole object as an extra.
	 */
	QueryParams queryParams = new QueryParams();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baobiao);

		setBackOnclickListener();
		setHeadTitle(getResources().getString(R.string.baobiao_headtitle));

		initView();
		initListener();
		// The receiver registered here is unregistered in onDestroy, so these two calls must stay
		// paired; unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		IntentFilter filter = new IntentFilter();  
		filter.addAction(Gloal.action_renyuan_select);
		registerReceiver(dataReceiver,  
        		filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(dataReceiver);
		super.onDestroy();
	}
	
	/**
	 * Takes a staff choice that arrives as a Gloal.action_renyuan_select broadcast rather than an
	 * activity result. It reads the same "XGString" extra that onActivityResult reads for
	 * SELECT_STAFF_CODE, so both paths overwrite staffString the same way.
	 */
	BroadcastReceiver dataReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();
            if(Gloal.action_renyuan_select.equals(action)){
            	 queryParams.staffString = intent.getStringExtra("XGString");
                 updateView();
            }
           
        }
    };  
	
	
	private void initListener() {
		renyuan_select_btn.setOnClickListener(this);
		xiaoyu_select_btn.setOnClickListener(this);
		xgdian_select_btn.setOnClickListener(this);
		date_beg_btn.setOnClickListener(this);
		date_end_btn.setOnClickListener(this);
		done_button.setOnClickListener(this);
		clear_beg_date.setOnClickListener(this);
		clear_end_date.setOnClickListener(this);
	}

	private void initView() {
		xiaoyu_select_btn=(RelativeLayout) findViewById(R.id.xiaoyu_select_btn);
		renyuan_select_btn=(RelativeLayout) findViewById(R.id.renyuan_select_btn);
		xgdian_select_btn=(RelativeLayout) findViewById(R.id.xgdian_select_btn);
		date_beg_btn=(RelativeLayout) findViewById(R.id.date_beg_btn);
		date_end_btn=(RelativeLayout) findViewById(R.id.date_end_btn);
		xiaoyu_text=(TextView) findViewById(R.id.xiaoyu_text);
		renyuan_text=(TextView) findViewById(R.id.renyuan_text);
		xgdian_text=(TextView) findViewById(R.id.xgdian_text);
		beg_date_text=(TextView) findViewById(R.id.beg_date_text);
		end_date_text=(TextView) findViewById(R.id.end_date_text);
		
		done_button=(LinearLayout) findViewById(R.id.done_button);
		beg_date_icon=(ImageView) findViewById(R.id.beg_date_icon);
		end_date_icon=(ImageView) findViewById(R.id.end_date_icon);
		clear_beg_date=(RelativeLayout) findViewById(R.id.clear_beg_date);
		clear_end_date=(RelativeLayout) findViewById(R.id.clear_end_date);
		//初始化变量
		if(Gloal.userModle.isBaoan()&&Gloal.userModle.isBoss()){
			xiaoyu_select_btn.setVisibility(View.GONE);
			queryParams.communityModle = Gloal.userModle.getCurrentCommunity();
		}else{
			xiaoyu_select_btn.setVisibility(View.VISIBLE);
		}
		
		
	}
	
	private void setXiaoqu(){
		// Leaves the label as laid out while no community is chosen.
		if(queryParams.communityModle != null){
			xiaoyu_text.setTextColor(getResources().getColor(R.color.text_black));
			xiaoyu_text.setText(queryParams.communityModle.getCommunity_name());
		}
	}
	
	private void xiaoquSelect(){
		Intent xqSelectIntent = new Intent(this,CommonityListActivity.class);
		if(queryParams.communityModle != null){
			// Sends the current choice under "selectModle", the same key onActivityResult reads
			// the picked community from.
			xqSelectIntent.putExtra("selectModle", queryParams.communityModle);
		}
		startActivityForResult(xqSelectIntent, XIAO_QU_CODE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xiaoyu_select_btn:
			xiaoquSelect();
			break;
		case R.id.renyuan_select_btn:
			selectStaff();
			break;
		case R.id.xgdian_select_btn:
			selectXgDian();
			break;
		case R.id.date_beg_btn:
			showBegTime();
			break;
		case R.id.clear_beg_date:
			clearBegDate();
			break;
		case R.id.date_end_btn:
			showEndTime();
			break;
		case R.id.clear_end_date:
			clearEndDate();
			break;
		case R.id.done_button:
			queryResult();
			break;
		}
	}
	
	private void clearBegDate(){
		beg_date_icon.setVisibility(View.VISIBLE);
		clear_beg_date.setVisibility(View.GONE);
		// A null begTime means no begin-date filter; the result screen skips null or empty dates,
		// and the order check in queryResult needs both dates.
		queryParams.begTime = null;
		beg_date_text.setText("开始日期");
		beg_date_text.setTextColor(getResources().getColor(R.color.grav_text));
		
	}
	
	private void clearEndDate(){
		end_date_icon.setVisibility(View.VISIBLE);
		clear_end_date.setVisibility(View.GONE);
		queryParams.endTime = null;
		end_date_text.setText("结束日期");
		end_date_text.setTextColor(getResources().getColor(R.color.grav_text));
	}
	
	private void showClearBegDateView(){
		// Swaps the calendar icon for the clear control once a date is set; clearBegDate swaps
		// them back.
		beg_date_icon.setVisibility(View.GONE);
		clear_beg_date.setVisibility(View.VISIBLE);
	}
	
	
	private void showClearEndDateView(){
		end_date_icon.setVisibility(View.GONE);
		clear_end_date.setVisibility(View.VISIBLE);
	}
	//时间比较
		/**
		 * 说明：若比较开始时间t1>结束时间t2 , 返回 1 ; 开始时间t1 = 结束时间t2 , 返回 0
		 * 开始时间t1 < 结束时间t2 ,返回 -1,都是从 t1→t2 的比较
		 * 
		 * @param t1
		 *            开始时间
		 * @param t2
		 *            结束时间
		 * @return 比较结果
		 */
		public static int timeCompare(String t1, String t2) {
			// Both strings are parsed with this day-only pattern, so each Calendar lands at
			// midnight of its day and two dates on the same day compare as 0.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy年MM月dd日");
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			try {
				c1.setTime(formatter.parse(t1));
				c2.setTime(formatter.parse(t2));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Calendar.compareTo gives -1, 0 or 1 by time, which is where the documented results
			// come from.
			int result = c1.compareTo(c2);
			return result;
		}
	
	private void queryResult(){
		// A community is required before any query is made; the staff and point pickers apply the
		// same rule.
		if(queryParams.communityModle == null ){
			showToast(getResources().getString(R.string.baobiao_select_xiaoqu));
			return;
		}
		if((queryParams.begTime != null)&&(queryParams.endTime != null)){
			// The arguments are passed as (end, begin), so a negative result means the end day is
			// before the begin day. An equal day gives 0 and is allowed. The check runs only when
			// both dates are set.
			if(timeCompare(queryParams.endTime, queryParams.begTime) < 0){
				showToast(getResources().getString(R.string.baobiao_date_tishi1));
				return;
			}
		}
		Intent queryIntent = new Intent(this,BaobiaoResultActivity.class);
		// The key "QueryParams" must match BaobiaoResultActivity.QUERY_PARAMS.
		queryIntent.putExtra("QueryParams", queryParams);
		this.startActivity(queryIntent);
	}
	
	
	TimeDialog begTime;
	TimeDialog endTime;
	//时间选择
	private void showBegTime(){
		// The dialog is built once and reused, so the listener set here lasts for the life of the
		// activity. Clearing the date resets only queryParams and the label, not the dialog.
		if(begTime == null ){
			begTime = new TimeDialog(this);
			begTime.init("开始时间");
			begTime.setOnDateTimeChanged(new TimeDialog.DateTimeChange() {
				
				@Override
				public void onTimeChange(String time) {
					// The dialog's string is stored as it is. queryResult parses it with
					// timeCompare, and the result screen converts it with TimeUtil.switchTimeZh.
					queryParams.begTime = time;
					beg_date_text.setText(queryParams.begTime);
					beg_date_text.setTextColor(getResources().getColor(R.color.text_black));
					showClearBegDateView();
				}
			});
		}
		begTime.show();
	}
	
	private void showEndTime(){
		// The same lazy, single-build pattern as showBegTime, writing endTime instead.
		if(endTime == null ){
			endTime = new TimeDialog(this);
			endTime.init("结束时间");
			endTime.setOnDateTimeChanged(new TimeDialog.DateTimeChange() {
				
				@Override
				public void onTimeChange(String time) {
					queryParams.endTime = time;
					end_date_text.setText(queryParams.endTime);
					end_date_text.setTextColor(getResources().getColor(R.color.text_black));
					showClearEndDateView();
				}
			});
		}
		endTime.show();
	}
	
	
	
	//人员列表
		private void selectStaff(){
			// Every role needs a community first. Baoan users then fetch the departments under their
			// own department id; the other roles go straight to AddressListActivity.
			if(Gloal.userModle.isBaoan() && queryParams.communityModle != null){
				departListStr(true,Gloal.userModle.getDepartid());
			}else{
				if(queryParams.communityModle == null){
					showToast(getResources().getString(R.string.baobiao_select_xiaoqu));
				}else{
					Intent selectStaff = new Intent(this,AddressListActivity.class);
					// Users who are not Baoan open the address list with department id "0" and no
					// pre-fetched department data.
					setIntentValue(selectStaff,"0");
					startActivityForResult(selectStaff, SELECT_STAFF_CODE);
				}
				
				
			}
			
		}
		
		/**
		 * Adds the extras that every staff-picker launch shares. These are the community id, the
		 * current staff string under "XGString" (the key the result is read back from), the
		 * department id, the request code and the origin tag "baobiao".
		 */
		private void setIntentValue(Intent selectStaff,String departId){
			if(queryParams.communityModle != null){
				selectStaff.putExtra(SEND_COMMUNITYId, queryParams.communityModle.getCommunity_id());
			}
			if(queryParams.staffString != null){
				selectStaff.putExtra("XGString", queryParams.staffString);
			}
			
			selectStaff.putExtra(Gloal.send_departid, departId);
			selectStaff.putExtra(Gloal.send_requestCode, SELECT_STAFF_CODE);
			selectStaff.putExtra(Gloal.send_from, "baobiao");
		}
		
		/**
		 * Needs queryParams.communityModle to be set, because its id is read without a null check;
		 * selectStaff calls this only after checking it. Fetches the departments under departId,
		 * then picks the next screen from the reply.
		 */
		private void departListStr(boolean showFla,final String departId) {
			if (showFla) {
				// The loading dialog opened here is closed in both onSuccess and onFailure.
				showLoadDiaLog("加载中...");
			}
			RequestParams params = new RequestParams();
			params.put( NetRestClient.parameter_access_token,
					Gloal.userModle.getLgcode());
			params.put(NetRestClient.parameter_parentid,departId);
			params.put(NetRestClient.parameter_communityid,queryParams.communityModle.getCommunity_id());
			NetRestClient.get(this,NetRestClient.interface_getdepart, params, new MyJsonHttpResponseHendler(this) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					disMissLoadDiaLog();
					// returnStr stays null when isSuccess2 rejects the reply, so that case takes
					// the RenYuanSelectActivity branch with a null string.
					String returnStr = null;
					try {
						if(AnalysisUtil.isSuccess2(response)){
							returnStr = response.getString("data");
						}
						if(CommonUtil.notNull(returnStr)){//若部门信息返回不为空，跳转部门选择列表
							Intent selectStaff = new Intent(BaobiaoActivity.this,AddressListActivity.class);
							// AddressListActivity receives the whole response JSON, while
							// RenYuanSelectActivity receives only the "data" string.
							selectStaff.putExtra(Gloal.send_jsonStr, response.toString());
							setIntentValue(selectStaff,departId);
							startActivityForResult(selectStaff, SELECT_STAFF_CODE);
						}else{
							Intent selectStaff = new Intent(BaobiaoActivity.this,RenYuanSelectActivity.class);
							selectStaff.putExtra(Gloal.send_jsonStr, returnStr);
							setIntentValue(selectStaff,departId);
							startActivityForResult(selectStaff, SELECT_STAFF_CODE);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					disMissLoadDiaLog();
				}

			});

		}
		
		private void selectXgDian(){
			// The previous point choice travels as "xgString", the same key onActivityResult reads
			// for SELECT_XG_CODE.
			Intent selectXgDian = new Intent(this,XGSelectActivity.class);
			if(queryParams.communityModle != null){
				selectXgDian.putExtra(SEND_COMMUNITYId, queryParams.communityModle.getCommunity_id());
				if(queryParams.xgString != null){
					selectXgDian.putExtra("xgString", queryParams.xgString);
				}
				startActivityForResult(selectXgDian, SELECT_XG_CODE);
			}else{
				showToast(getResources().getString(R.string.baobiao_select_xiaoqu));
			}
		}

	private void updateView(){
		setXiaoqu();
		// An empty string counts as no selection. This is how a change of community in
		// onActivityResult clears the staff and point labels.
		if( (queryParams.staffString == null) || ("".equals(queryParams.staffString))){
			renyuan_text.setText(getResources().getString(R.string.baobiao_select_renyuan));
			renyuan_text.setTextColor(getResources().getColor(R.color.grav_text));
		}else{
			renyuan_text.setText(getResources().getString(R.string.baobiao_selected_renyuan));
			renyuan_text.setTextColor(getResources().getColor(R.color.text_black));
		}
		
		if( (queryParams.xgString == null) || ("".equals(queryParams.xgString))){
			xgdian_text.setTextColor(getResources().getColor(R.color.grav_text));
			xgdian_text.setText(getResources().getString(R.string.baobiao_select_xgdian));
		}else{
			xgdian_text.setTextColor(getResources().getColor(R.color.text_black));
			xgdian_text.setText(getResources().getString(R.string.baobiao_selected_xgdian));
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result intent is ignored completely, so neither the query state nor the labels
		// change.
		if (data != null) {
			if (requestCode == XIAO_QU_CODE) {
				if ((resultCode == RESULT_OK) && (data != null)) {
					CommunityModle modle = (CommunityModle) data
							.getSerializableExtra("selectModle");
					// The first pick is stored directly. A later pick with a different community
					// id clears the staff and point strings, because they were chosen under the
					// old community. A pick with the same id keeps the old object and selections.
					if (queryParams.communityModle == null) {
						queryParams.communityModle = modle;
					} else {
						if (!queryParams.communityModle.getCommunity_id().equals(
								modle.getCommunity_id())) {//小区改变情况下，取消人员选择和巡港点选择
							queryParams.staffString = "";
							queryParams.xgString = "";
							queryParams.communityModle = modle;
						}
					}
				}
			}else if(requestCode == SELECT_STAFF_CODE){
				// These two branches do not check resultCode. Any non-null result overwrites the
				// selection, and a missing extra sets it to null, which updateView shows as
				// unselected.
				queryParams.staffString = data.getStringExtra("XGString");
			}else if(requestCode == SELECT_XG_CODE){
				queryParams.xgString = data.getStringExtra("xgString");
			}
			updateView();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
