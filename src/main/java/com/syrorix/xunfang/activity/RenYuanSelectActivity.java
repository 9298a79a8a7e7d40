/*
 * Lets the user pick staff of one department and sends the chosen ids back by broadcast. onCreate
 * parses the incoming comma-joined preselection into selectStaffIdList, then loadData fetches the
 * department's staff and showRenYuanList hands them to the adapter. Taps toggle an id in that
 * shared list, and the adapter reads the same list to draw each row's check icon. The confirm
 * button joins the list back into a comma string, broadcasts it and closes the screen.
 */
package com.syrorix.xunfang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.R;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.RenYuanModle;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RenYuanSelectActivity extends BaseActivity implements View.OnClickListener{
	
	RenYuanListAdapter adapter;
	
	ListView listView;
	
	String departId,departName,commonid;
	
	LinearLayout right_btn;
	
	TextView right_btn_text;
	
	/**
	 * Ids currently checked, in the order they were added; preselected ids are kept whether or not
	 * they appear in the loaded list.
	 */
	List<String> selectStaffIdList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renyuan_list);
		departId = getIntent().getStringExtra(Gloal.send_departid);
		departName = getIntent().getStringExtra(Gloal.send_departName);
		right_btn_text = (TextView)findViewById(R.id.right_btn_text);
		commonid = getIntent().getStringExtra("selectCommunity");//小区id
		// Preselection arrives as comma-joined ids under the same key used on return, e.g. "3,7"
		// gives ["3","7"]. An empty string (no selection) gives none.
		staffString = getIntent().getStringExtra("XGString");
		if (CommonUtil.notNull(staffString)) {
			String[] item = staffString.split(",");
			for (int i = 0; i < item.length; i++) {
				selectStaffIdList.add(item[i]);
			}
		}
		setBackOnclickListener();
		// Falls back to a fixed title when no department name was passed in.
		if (CommonUtil.notNull(departName)) {
			setHeadTitle(departName);
		}else {
			setHeadTitle("选择人员");
		}
		right_btn_text.setText("确定");
		// initView must run before initListener and loadData, because both use listView, adapter
		// and right_btn.
		initView();
		initListener();
		loadData(true);
	}



	private void initListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (adapter != null) {
					// The tapped row's icon is changed in place; getView applies the same rule
					// when rows are redrawn or recycled, so both places must use the same
					// drawables.
					ImageView img = (ImageView)view.findViewById(R.id.img);
					RenYuanModle modle = adapter.renYuanList.get(position);
					// Tapping toggles the id: one already chosen is removed, any other is
					// appended.
					if (selectStaffIdList.contains(modle.getId())) {
						selectStaffIdList.remove(modle.getId());
						img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoyun_unselect_icon));
					}else {
						selectStaffIdList.add(modle.getId());
						img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoqu_select_icon));
					}
				}
			}

		});
		right_btn.setOnClickListener(this);
	}

	private void initView() {
		listView = (ListView)findViewById(R.id.listView);
		adapter = new RenYuanListAdapter();
		listView.setAdapter(adapter);
		
		right_btn = (LinearLayout)findViewById(R.id.right_btn);
		right_btn.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * With showFla true the list stays hidden behind the loading view until a response arrives;
	 * the request carries the access token and department id.
	 */
	private void loadData(boolean showFla){
		if (showFla) {
			showLoadingView();
			listView.setVisibility(View.INVISIBLE);
		}
		RequestParams params = new RequestParams();
		params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
		params.put(NetRestClient.parameter_departid, departId);
		

		//当前登录用户为保安，获取数据所需参数isboss(是否老板)
		if (Gloal.userModle.isBaoan()) {
			params.put(NetRestClient.parameter_isboss, Gloal.userModle.getIsboss());
		}
		
		NetRestClient.get(this, NetRestClient.interface_findxs, params, new MyJsonHttpResponseHendler(this){
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				hideLoadingView();
				try {
					// A failed status shows the server's message as a toast, while a JSONException
					// is only printed.
					if (AnalysisUtil.isSuccess2(response)) {
						List<RenYuanModle> dList = AnalysisUtil.getRenYuanModleList(response);
						showRenYuanList(dList);
					}else {
						showToast(response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				hideLoadingView();
			}
			
			
		});
	}
	
	
	private void showRenYuanList(List<RenYuanModle> dList) {
		listView.setVisibility(View.VISIBLE);
		// The adapter keeps this same list object, and the click handler indexes into it by row
		// position.
		adapter.renYuanList = dList;
		adapter.notifyDataSetChanged();

	}
	
	/**
	 * Rows come from renYuanList, which stays null until loadData succeeds; getCount treats null
	 * as zero rows.
	 */
	class RenYuanListAdapter extends BaseAdapter{

		List<RenYuanModle> renYuanList;
		@Override
		public int getCount() {
			return renYuanList != null ? renYuanList.size() : 0;
		}

		@Override
		public RenYuanModle getItem(int position) {
			return renYuanList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_staff_list, null);
			}
			RenYuanModle modle = getItem(position);
			ImageView img = (ImageView)convertView.findViewById(R.id.img);
			// Both icon branches are set because a recycled view still carries the previous row's
			// drawable.
			if (selectStaffIdList.contains(modle.getId())) {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoqu_select_icon));
			}else {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoyun_unselect_icon));
			}
			TextView name = (TextView)convertView.findViewById(R.id.name);
			name.setText(modle.getRealName());
			return convertView;
		}
		
	}
	/**
	 * Holds the incoming preselection and is overwritten with the joined result when the user
	 * confirms.
	 */
	String staffString;
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.right_btn:
			    // Joins with commas and no trailing separator, e.g. ["3","7"] gives "3,7" and an
			    // empty list gives "".
			    staffString = "";
			    if (selectStaffIdList.size() > 0) {
					for (int i = 0; i < selectStaffIdList.size(); i++) {
						String itemString = selectStaffIdList.get(i);
						staffString += itemString;
						if (i != (selectStaffIdList.size()-1)) {
							staffString += ",";
						}
					}
				}
				// The result goes out as a broadcast under the same "XGString" key the
				// preselection came in on, so a receiver registered for this action gets it rather
				// than an activity result.
				Intent backIntent = new Intent(Gloal.action_renyuan_select);
				backIntent.putExtra("XGString", staffString);
				sendBroadcast(backIntent);
				finish();
			break;
		default:
			break;
		}
	}

}
