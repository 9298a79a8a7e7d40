/*
 * Lets the user pick one of their communities and returns it to the caller. The rows come from
 * Gloal.userModle's community list, and the community passed in under SELECT_MODLE gets the
 * selected icon. Tapping a row puts the chosen CommunityModle under the same key, sets RESULT_OK,
 * and finishes. The caller must start this screen with startActivityForResult and read the extra
 * on return.
 */
package com.syrorix.xunfang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrorix.xunfang.modle.CommunityModle;
import com.syrorix.xunfang.modle.Gloal;

import java.util.List;

public class CommonityListActivity extends BaseActivity {
	
	/**
	 * Extra key used both for the incoming current selection and for the outgoing chosen
	 * community.
	 */
	public static final String SELECT_MODLE = "selectModle";

	ListView listView;
	ListAdapter adapter;
	List<CommunityModle> list;
	
	CommunityModle selectCommunity;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_list);
		setBackOnclickListener();
		setHeadTitle(getResources().getString(R.string.baobiao_select_xiaoqu));
		list = Gloal.userModle.getCommunityList();
		// Null when the caller passes no selection; then every row shows the unselected icon.
		selectCommunity = (CommunityModle) getIntent().getSerializableExtra(SELECT_MODLE);
		initView();
		initListener();
	}
	private void initListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectCommunity = list.get(position);
				// Only the extras and the result code reach the caller through setResult; the
				// class named in the intent does not decide who receives it.
				Intent backIntent = new Intent(CommonityListActivity.this, BaobiaoActivity.class);
				backIntent.putExtra(SELECT_MODLE, selectCommunity);
				setResult(RESULT_OK, backIntent);
				// Uses BaseActivity.finish, so the keyboard is hidden and the slide-back animation
				// plays.
				finish();
			}
		});
	}
	private void initView() {
		listView = (ListView) findViewById(R.id.listView);
		adapter = new ListAdapter();
		listView.setAdapter(adapter);
		
	}
	
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list!=null ? list.size() : 0;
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
		public View getView(int position, View view, ViewGroup parent) {
			CommunityModle modle = getItem(position);
			if (view == null) {
				view = mInflater.inflate(R.layout.item_xiaoqu_list, null);
			}
			ImageView img = (ImageView) view.findViewById(R.id.img);
			// Rows are matched by community_id rather than by reference. Both branches set a
			// drawable, so a recycled row never keeps the mark from its previous position.
			if (selectCommunity != null) {
				if (modle.getCommunity_id().equals(selectCommunity.getCommunity_id())) {
					img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoqu_select_icon));
				}else {
					img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoyun_unselect_icon));
				}
			}else {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoyun_unselect_icon));
			}
			TextView nameTextView = (TextView) view.findViewById(R.id.name);
			nameTextView.setText(modle.getCommunity_name());
			return view;
		}
		
	}
	
	
}
