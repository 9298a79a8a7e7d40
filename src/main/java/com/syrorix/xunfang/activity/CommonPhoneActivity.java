/*
 * Shows the common phone numbers of the user's current community. onCreate sets the layout, back
 * button and title, then finds the list, installs the row listener, and starts loading; initView
 * must run first because the other two use listView. initData attaches an empty adapter and
 * requests the list with the user's access token and community id, showing the loading view
 * meanwhile. On status "0" the data array is parsed through AnalysisUtil and passed to the
 * adapter; otherwise the server's message is shown as a toast.
 */
package com.syrorix.xunfang.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.PhoneModle;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonPhoneActivity extends BaseActivity {
	
	ListView listView;
	PhoneAdapter adapter;
	List<PhoneModle> phoneList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_telephone);
		setBackOnclickListener();
		setHeadTitle(getResources().getString(R.string.main_phone));
		initView();
		initListener();
		initData();
	}

	private void initListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping a row only shows a notice that dialing is not available; no call is
				// placed.
				showToast("暂不开放拨打功能");
			}
		});
	}
	
	public void loadListView(List<PhoneModle> list) {
		// The adapter's list reference is replaced and the view refreshed; a null list renders as
		// empty.
		adapter.list = list;
		adapter.notifyDataSetChanged();
	}
	
private void initData() {

		// The adapter is attached before the request so that the list shows zero rows until data
		// arrives and loadListView finds a non-null adapter.
		adapter = new PhoneAdapter();
		listView.setAdapter(adapter);
		RequestParams params = new RequestParams();
		// Reads the logged-in state from Gloal.userModle; it and its current community must be set
		// before this screen opens.
		params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
		params.put(NetRestClient.parameter_communityid, Gloal.userModle
				.getCurrentCommunity().getCommunity_id());
		showLoadingView();
		NetRestClient.get(this, NetRestClient.interface_commonPhone, params,
				new MyJsonHttpResponseHendler(this) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// The loading view is hidden on both the failure and success paths before
						// delegating to the base handler.
						hideLoadingView();
						super.onFailure(statusCode, headers, responseString, throwable);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						hideLoadingView();
						try {
							String status = response.getString("status");
							// A status of "0" means the data array is present; any other value
							// comes with a message string instead.
							if ("0".equals(status)) {
								phoneList = AnalysisUtil
										.getPhoneList(response
												.getJSONArray("data"));
								loadListView(phoneList);
							} else {
								// 如果status不为0，获得过来的信息是错误信息。
								String errorMsg = response
										.getString("message");
								showToast(errorMsg);
							}
						} catch (JSONException e) {
							// Malformed JSON is only printed, and the list keeps whatever it
							// showed before.
							e.printStackTrace();
						}
						super.onSuccess(statusCode, headers, response);
					}
				});

		
	}

	private void initView() {
		
		listView = (ListView) findViewById(R.id.listView);
	}
	
	class PhoneAdapter extends BaseAdapter {
		List<PhoneModle> list;
		@Override
		public int getCount() {
			// A null list yields zero rows, so the view can draw before the response arrives.
			return list != null ? list.size(): 0;
		}

		@Override
		public PhoneModle getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			PhoneModle modle = getItem(position);
			// Reuses a recycled row view and inflates a new one only when none is supplied.
			if (view == null) {
				view = mInflater.inflate(R.layout.item_common_phone, null);
			}
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView phone_number = (TextView) view.findViewById(R.id.phone_number);
			name.setText(modle.getPhonename());
			phone_number.setText(modle.getPhoneNumber());
			return view;
		}
		
	}
}
