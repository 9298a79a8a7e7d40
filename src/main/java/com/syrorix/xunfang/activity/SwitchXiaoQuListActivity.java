/*
 * Lists the current user's communities and lets them pick one. A tap only moves the highlight; the
 * right button saves it. The list and the starting selection come from Gloal.userModle, and
 * onCreate reads both before initView builds the adapter. saveSelect writes the chosen id under a
 * key made from the staff id, updates the global user and closes the screen.
 */
package com.syrorix.xunfang.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrorix.xunfang.modle.CommunityModle;
import com.syrorix.xunfang.modle.Gloal;

import java.util.List;

public class SwitchXiaoQuListActivity extends BaseActivity implements View.OnClickListener{

	ListView listView;
	List<CommunityModle> list;
	LinearLayout right_btn;
	TextView right_btn_text;

	/**
	 * Held only on this screen until saveSelect; the adapter compares each row against it.
	 */
	CommunityModle selectCommunity;
	CommonityAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swtich_community_list);
		setBackOnclickListener();
		setHeadTitle(getResources().getString(R.string.switch_headtitle));
		
		list = Gloal.userModle.getCommunityList();
		selectCommunity = Gloal.userModle.getCurrentCommunity();
		initView();
		initListener();
	}

	private void initListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectCommunity = list.get(position);
				// Redraws every row so the old row's icon is cleared and the new row's icon is
				// set.
				adapter.notifyDataSetChanged();
			}
		});
		right_btn.setOnClickListener(this);
	}

	private void saveSelect() {
		// The selected community is remembered per staff member
		SharedPreferences.Editor editor = preferences.edit();
		// For example, staff id 7 gives the key "7_curCommunityId", so each staff member on the
		// device keeps their own choice.
		editor.putString(Gloal.userModle.getStaffid()+"_"+"curCommunityId", selectCommunity.getCommunity_id());
		editor.commit();
		Gloal.userModle.setCurrentCommunity(selectCommunity);
		finish();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);
		adapter = new CommonityAdapter();
		listView.setAdapter(adapter);
		right_btn = (LinearLayout) findViewById(R.id.right_btn);
		right_btn.setVisibility(View.VISIBLE);
		right_btn_text = (TextView) findViewById(R.id.right_btn_text);
		right_btn_text.setText(getResources().getString(R.string.mine_switch_done));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_btn:
			saveSelect();
			break;

		default:
			break;
		}
	}

	class CommonityAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// A null community list shows an empty list and not an error.
			return list!=null?list.size():0;
		}

		@Override
		public CommunityModle getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommunityModle item = getItem(position);
			// Recycled rows keep their old icon, so the background is set in both branches below
			// on every call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_xiaoqu_list, null);
			}
			ImageView img = (ImageView)convertView.findViewById(R.id.img);
			// Rows are matched by community_id, not by object identity, so a different object with
			// the same id still shows as selected.
			if (item.getCommunity_id().equals(selectCommunity.getCommunity_id())) {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoqu_select_icon));
			}else {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoyun_unselect_icon));
			}
			
			TextView nameTextView = (TextView) convertView.findViewById(R.id.name);
			nameTextView.setText(item.getCommunity_name());
			return convertView;
		}
		
	}
}
