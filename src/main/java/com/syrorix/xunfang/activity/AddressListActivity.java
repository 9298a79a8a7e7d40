/*
 * Browses a department directory one level at a time and, when launched with a send_from extra,
 * lets the user pick staff. Each level comes either from a JSON string passed in the intent or
 * from the getdepart interface, queried by parent id and community. The parsed list goes to the
 * adapter, which draws departments, selectable staff and dialable contacts with different layouts.
 * Tapping a department opens a deeper level and passes along the comma-joined selected IDs.
 * Confirming sends them in an action_renyuan_select broadcast, and every open instance answers
 * that broadcast by calling finish(false).
 */
package com.syrorix.xunfang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.TXDepartOrBossModle;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListActivity extends BaseActivity {
	AddressListAdapter adapter;
	private String jsonStr;
	ListView listView;
	String departId;
	String departName;
	String communityid;
	private String from;
	int requestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_dlist);
		initView();
		initListener();

		departId = getIntent().getStringExtra(Gloal.send_departid);
		from = getIntent().getStringExtra(Gloal.send_from);
		requestCode = getIntent().getIntExtra(Gloal.send_requestCode, 0);
		departName = getIntent().getStringExtra(Gloal.send_departName);
		communityid = getIntent().getStringExtra("selectCommunity");
		// Seeds the selection from the comma-joined IDs handed down by the previous level, so
		// "7,9" becomes ["7", "9"].
		staffString = getIntent().getStringExtra("XGString");
		if (CommonUtil.notNull(staffString)) {
			String[] item = staffString.split(",");
			for (int i = 0; i < item.length; i++) {
				selectStaffIdList.add(item[i]);
			}
		}
		// With no community passed in, the logged-in user's current community is used for the
		// request.
		if (!CommonUtil.notNull(communityid)) {
			communityid = Gloal.userModle.getCurrentCommunity().getCommunity_id();
		}
		jsonStr = getIntent().getStringExtra(Gloal.send_jsonStr);
		// A missing departId marks the root level, which gets the default title.
		if (!CommonUtil.notNull(departId)) {
			departName = "部门通讯录";
		}
		setHeadTitle(departName);
		setBackOnclickListener();
		loadData(true);
		// Pick mode overrides whatever title was set above.
		if (CommonUtil.notNull(from)) {
			setHeadTitle("部门选择");
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Gloal.action_renyuan_select);
		// Registered here and unregistered in onDestroy. The two calls must stay paired, or
		// unregisterReceiver throws or the receiver leaks.
		registerReceiver(dataReceiver,filter);

	}

	@Override
	public void onDestroy() {
		unregisterReceiver(dataReceiver);
		super.onDestroy();
	}

	BroadcastReceiver dataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Gloal.action_renyuan_select.equals(action)) {
				finish(false);
			}
		}
	};

	private void initListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter != null) {
					TXDepartOrBossModle modle = adapter.getItem(position);
					if (modle.isBossStaff()) {
						if (CommonUtil.notNull(from)) {
							if (adapter != null) {
								// Updates the icon on the tapped row directly instead of redrawing
								// the list. getView reads the same selectStaffIdList, so recycled
								// rows come back in the same state.
								ImageView img = (ImageView) view.findViewById(R.id.img);
								TXDepartOrBossModle tx_modle = adapter.txList.get(position);
								// Toggle: an ID already in the list is removed, otherwise it is
								// added, so a second tap undoes the first.
								if (selectStaffIdList.contains(tx_modle.getBoss_id())) {
									selectStaffIdList.remove(tx_modle.getBoss_id());
									img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoyun_unselect_icon));
								} else {
									selectStaffIdList.add(tx_modle.getBoss_id());
									img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoqu_select_icon));
								}
							}
						} else {
							if (CommonUtil.notNull(modle.getBoss_shortMobile())) {
								CommonUtil.callPhone(AddressListActivity.this, modle.getBoss_shortMobile());
							} else {
								showToast("该用户没有可用号码");
							}
						}
					} else {// 部门点击事件

						// A haschilds value of "0" leads to a staff screen. Any other value drills
						// into another level of this activity, with the tapped department as
						// parent.
						if ("0".equals(modle.getHaschilds())) {
							// 有人员可选择
							if (CommonUtil.notNull(from)) {
								// 编辑人员
								Intent renyuanIntent = new Intent(AddressListActivity.this, RenYuanSelectActivity.class);
								renyuanIntent.putExtra(Gloal.send_departid, modle.getId());
								renyuanIntent.putExtra(Gloal.send_departName, modle.getDepartName());
								renyuanIntent.putExtra("XGString", TextUtils.join(",", selectStaffIdList));

								// The current selection travels to the staff picker as a
								// comma-joined string.
								startActivityForResult(renyuanIntent, BaobiaoActivity.SELECT_STAFF_CODE);
							} else {
								Intent renyuanIntent = new Intent(AddressListActivity.this, RenYuanListActivity.class);
								renyuanIntent.putExtra(Gloal.send_departid, modle.getId());
								renyuanIntent.putExtra(Gloal.send_departName, modle.getDepartName());
								startActivity(renyuanIntent);
							}

						} else {
							// Opens this same activity one level deeper. The from extra and the
							// selection are forwarded only in pick mode, so browse mode stays
							// browse mode.
							Intent renyuanIntent = new Intent(AddressListActivity.this, AddressListActivity.class);
							renyuanIntent.putExtra(Gloal.send_departid, modle.getId());
							renyuanIntent.putExtra(Gloal.send_departName, modle.getDepartName());
							if (CommonUtil.notNull(from)) {
								// 编辑人员
								renyuanIntent.putExtra(Gloal.send_from, from);
								renyuanIntent.putExtra("XGString", TextUtils.join(",", selectStaffIdList));

								startActivityForResult(renyuanIntent, BaobiaoActivity.SELECT_STAFF_CODE);
							} else
								startActivity(renyuanIntent);
						}
					}
				}
			}

		});
		// Joins the selection with commas: ["7", "9"] gives "7,9", and an empty selection gives
		// "". The result is broadcast before this instance finishes.
		right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				staffString = "";
				if (selectStaffIdList.size() > 0) {
					for (int i = 0; i < selectStaffIdList.size(); i++) {
						String itemString = selectStaffIdList.get(i);
						staffString = staffString + itemString;
						if (i != selectStaffIdList.size() - 1) {
							staffString = staffString + ",";
						}

					}
				}

				Intent intent = new Intent(Gloal.action_renyuan_select);
				intent.putExtra("XGString", staffString);
				sendBroadcast(intent);
				finish();
			}
		});

	}

	private void loadData(boolean showFla) {

		// A preloaded JSON string skips the network and the loading view entirely. Parse errors
		// are only printed, so the list stays empty.
		if (CommonUtil.notNull(jsonStr)) {
			try {
				JSONObject mResponse = new JSONObject(jsonStr);
				if (AnalysisUtil.isSuccess2(mResponse)) {
					List<TXDepartOrBossModle> dList = AnalysisUtil.getTxDepartMentList(mResponse);
					showDepartList(dList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {

			// showFla only controls the loading UI. The request itself is made either way.
			if (showFla) {
				showLoadingView();
				listView.setVisibility(View.INVISIBLE);
			}
			RequestParams params = new RequestParams();
			params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
			if (CommonUtil.notNull(departId))
				params.put(NetRestClient.parameter_parentid, departId);
			else {
				// The root level asks for parent id 0.
				params.put(NetRestClient.parameter_parentid, 0);
			}
			params.put(NetRestClient.parameter_communityid, communityid);

			NetRestClient.get(this, NetRestClient.interface_getdepart, params, new MyJsonHttpResponseHendler(this) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// The loader is hidden before parsing so that it disappears even when the
					// response is not a success. In that case the list stays INVISIBLE.
					hideLoadingView();
					try {
						if (AnalysisUtil.isSuccess2(response)) {
							List<TXDepartOrBossModle> dList = AnalysisUtil.getTxDepartMentList(response);
							showDepartList(dList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
				}

			});

		}

	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);
		adapter = new AddressListAdapter();
		listView.setAdapter(adapter);
		right_btn = (LinearLayout) findViewById(R.id.right_btn);
		right_btn_text = (TextView) findViewById(R.id.right_btn_text);
		// The confirm button is only labelled here. Its visibility is decided per level in
		// showRightBtnByList.
		right_btn_text.setText("确定");

	}

	private void showDepartList(List<TXDepartOrBossModle> txList) {
		// Keeps a reference to the list rather than a copy, then refreshes the views.
		adapter.txList = txList;
		showRightBtnByList(txList);
		listView.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}
	List<String> selectStaffIdList = new ArrayList<>();
	String staffString;
	LinearLayout right_btn;
	TextView right_btn_text;
	/**
	 * Shows the confirm button only in pick mode and only when this level contains at least one
	 * staff entry. The method returns at the first match.
	 */
	private void showRightBtnByList(List<TXDepartOrBossModle> txList) {
		if (CommonUtil.notNull(from)&&txList!=null) {
			for (TXDepartOrBossModle item : txList) {
				if (item.isBossStaff()) {
					right_btn.setVisibility(View.VISIBLE);
					return;
				}
			}
		}
	}

	class AddressListAdapter extends BaseAdapter {
		List<TXDepartOrBossModle> txList;

		@Override
		public int getCount() {
			// A null list yields zero rows, so the adapter is usable before any data arrives.
			return txList != null ? txList.size() : 0;
		}

		@Override
		public TXDepartOrBossModle getItem(int position) {
			// No null check here. The ListView only asks for positions below getCount, and txList
			// is set before notifyDataSetChanged.
			return txList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row for every call instead of reusing convertView. Staff rows use
			// the selection layout in pick mode and the contact layout otherwise, and departments
			// use their own layout.
			View itemView;
			TXDepartOrBossModle modle = getItem(position);
			if (modle.isBossStaff()) {
				if (CommonUtil.notNull(from)) {
					itemView = mInflater.inflate(R.layout.item_staff_list, null);

					ImageView img = (ImageView) itemView.findViewById(R.id.img);
					// The check mark mirrors selectStaffIdList, which keeps redrawn rows
					// consistent with taps made earlier.
					if (selectStaffIdList.contains(modle.getBoss_id())) {
						img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoqu_select_icon));
					} else {
						img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoyun_unselect_icon));
					}
					TextView name = (TextView) itemView.findViewById(R.id.name);
					name.setText(modle.getBoss_realName());

				} else {
					itemView = mInflater.inflate(R.layout.item_contact, null);

					TextView name_text = (TextView) itemView.findViewById(R.id.name_text);
					// Empty names or numbers leave the layout's default text in place.
					if (CommonUtil.notNull(modle.getBoss_realName()))
						name_text.setText(modle.getBoss_realName());
					TextView desc_text = (TextView) itemView.findViewById(R.id.desc_text);
					if (CommonUtil.notNull(modle.getBoss_shortMobile()))
						desc_text.setText(modle.getBoss_shortMobile());
					RelativeLayout img_rel = (RelativeLayout) itemView.findViewById(R.id.img_rel);
					img_rel.setVisibility(View.GONE);
					String shortMobile = modle.getBoss_shortMobile();
					ImageView phone_icon = (ImageView) itemView.findViewById(R.id.phone_icon);
					// The phone icon reflects whether a tap will dial or show the "no number"
					// toast.
					if (CommonUtil.notNull(shortMobile)) {
						phone_icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.phone_call_icon));
					} else {
						phone_icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.phone_uncall_icon));
					}

				}

			} else {
				itemView = mInflater.inflate(R.layout.item_depart, null);

				TextView name = (TextView) itemView.findViewById(R.id.name);
				name.setText(modle.getDepartName());
			}
			return itemView;
		}

	}
}
