/*
 * Lists the people of one department, whose id and display name arrive as intent extras, and lets
 * the user call a person by tapping their row. onCreate sets the title, builds the list and
 * fetches once. The response from the findxs interface, sent with the access token, department id
 * and the isboss flag, is parsed into models and handed to the adapter. Each row shows a picture,
 * name, role and a phone icon whose look follows whether a short number exists, the same test the
 * tap handler uses before dialing.
 */
package com.syrorix.xunfang.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RenYuanListActivity extends BaseActivity{
	ListView listView;
	RenYuanListAdapter adapter;
	/**
	 * Read from the intent extras in onCreate; departId is sent as-is in the request and
	 * departName becomes the title.
	 */
	String departId, departName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renyuan_list);
		departId = getIntent().getStringExtra(Gloal.send_departid);
		departName = getIntent().getStringExtra(Gloal.send_departName);
		setBackOnclickListener();
		setHeadTitle(departName);
		initView();
		initListener();
		loadData(true);
	}
	
	
	private void initListener(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (adapter != null) {
					// Position indexes the adapter's current list directly since rows are drawn
					// from it; a person without a short number gets a toast instead of a call.
					RenYuanModle modle = adapter.renYuanList.get(position);
					if (CommonUtil.notNull(modle.getShortMobile())) {
						CommonUtil.callPhone(RenYuanListActivity.this, modle.getShortMobile());
					}
					else {
						showToast("该用户没有可用号码");
					}
				}
			}
		});
	}

	private void initView(){
		listView = (ListView) findViewById(R.id.listView);
		adapter = new RenYuanListAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * showFla hides the list behind the loading view until showRenYuanList makes it visible again;
	 * onCreate always passes true.
	 */
	private void loadData(boolean showFla){
		 if (showFla) {
			showLoadingView();
			listView.setVisibility(View.INVISIBLE);
		}
		RequestParams params = new RequestParams();
		params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
		params.put(NetRestClient.parameter_departid, departId);
		params.put(NetRestClient.parameter_isboss, Gloal.userModle.getIsboss());
		NetRestClient.get(RenYuanListActivity.this, NetRestClient.interface_findxs, params, new MyJsonHttpResponseHendler(RenYuanListActivity.this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				hideLoadingView();
				try {
					// On a failed status the server's "message" is shown; if that field is
					// missing, the JSONException is only printed.
					if (AnalysisUtil.isSuccess2(response)) {
						List<RenYuanModle> dList = AnalysisUtil.getRenYuanModleList(response);
						showRenYuanList(dList);
					}
					else {
						showToast(response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(statusCode, headers, response);
			}

			// A network failure only hides the loading view; the list stays invisible when showFla
			// was true.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				hideLoadingView();
			}
		});
	}
	
	private void showRenYuanList(List<RenYuanModle> dList){
		listView.setVisibility(View.VISIBLE);
		// The parsed list replaces the adapter's list as is; a null list shows no rows since
		// getCount treats it as empty.
		adapter.renYuanList = dList;
		adapter.notifyDataSetChanged();
	}
	
	class RenYuanListAdapter extends BaseAdapter {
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
            	convertView = mInflater.inflate(R.layout.item_contact, null);
			}
            RenYuanModle modle = getItem(position);
            String staffPic = modle.getStaffPic();
            ImageView img = (ImageView) convertView.findViewById(R.id.img);
            // A picture path goes through the shared image cache with a URL built from it;
            // otherwise the default icon is set as background.
            if (CommonUtil.notNull(staffPic)) {
				MainActivity.IMAGE_CACHE.get(NetRestClient.buildImgUrl(staffPic), img);
			}
            else {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.mine_def_icon));
			}
            TextView name_text =(TextView) convertView.findViewById(R.id.name_text);
            name_text.setText(modle.getRealName());
            TextView desc_text = (TextView) convertView.findViewById(R.id.desc_text);
            // Role text is cleared when empty so a recycled row doesn't keep the previous person's
            // role.
            if (CommonUtil.notNull(modle.getRoleName())) {
				desc_text.setText(modle.getRoleName());
			} else {
				desc_text.setText("");
			}
            String shortMobile = modle.getShortMobile();
            ImageView phone_icon = (ImageView) convertView.findViewById(R.id.phone_icon);
            // The callable icon appears on exactly the rows where a tap will dial.
            if (CommonUtil.notNull(shortMobile)) {
            	phone_icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.phone_call_icon));
			}else {
				phone_icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.phone_uncall_icon));
			}
			return convertView;
		}
	}
}
