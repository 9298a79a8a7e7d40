/*
 * Lets the user pick XG points of a single community, named by the "selectCommunity" extra, and
 * returns the chosen IDs comma-separated under SEND_XGSTRING. An earlier selection arrives under
 * the same key and fills selectXgList; the adapter reads that list to draw each row's icon, and
 * item clicks toggle entries in it. Pages from interface_xgpoint are cached in dataMap by
 * community ID: loadXgdata fetches when the cache is empty, loadMoreXgData appends the next page,
 * and pull-down refresh drops the cached entry before reloading. The done button joins the
 * selection, sets RESULT_OK and finishes.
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
import com.syrorix.xunfang.modle.DepartMentModle;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.StaffModle;
import com.syrorix.xunfang.modle.XgModle;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;
import com.syrorix.xunfang.util.PageModle;
import com.syrorix.xunfang.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class XGSelectActivity extends BaseActivity implements View.OnClickListener {
	ListView xgListView;
	XgAdapter xgAdapter;
	List<DepartMentModle> dList;
	LinearLayout right_btn;
	TextView right_btn_text;
	String communityId;
	PullToRefreshView pull_refresh_view;
	PageModle<StaffModle> sPage;
	/**
	 * Page cache keyed by community ID; because communityId never changes after onCreate, in
	 * practice it holds at most one entry.
	 */
	HashMap<String, PageModle<XgModle>> dataMap = new HashMap<String, PageModle<XgModle>>();
	/**
	 * IDs of the chosen points in the order they were picked; the adapter checks this list for
	 * every row it draws.
	 */
	List<String> selectXgList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xg_select);
		setHeadTitle(getResources().getString(R.string.baobiao_xg_select));
		setBackOnclickListener();
		right_btn_text = (TextView) findViewById(R.id.right_btn_text);
		right_btn_text.setText(getResources()
				.getString(R.string.mine_switch_done));
		communityId = getIntent().getStringExtra("selectCommunity");
		// Read before the community check, so the incoming selection is kept in the field even
		// when the activity finishes straight away.
		xgString = getIntent().getStringExtra(SEND_XGSTRING);
		// Without a community there is nothing to list.
		if (communityId == null || "".equals(communityId)) {
			finish();
			return;
		}
		// Restores the earlier selection, so "3,7" gives ["3","7"]. An empty string (no
		// selection) gives none.
		if (CommonUtil.notNull(xgString)) {
			String[] item = xgString.split(",");
			for (int i = 0; i < item.length; i++) {
				selectXgList.add(item[i]);
			}
		}
		initView();
		initListener();
		loadXgdata(communityId);
	}

	private void initListener() {
		right_btn.setOnClickListener(this);
		xgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes straight into the cached list. The clicked row's icon is
				// updated in place rather than by redrawing the list; for example, ID "7" not yet
				// selected is added and shown with the selected icon.
				if (communityId != null) {
					PageModle<XgModle> pageModle = dataMap
							.get(communityId);
					ImageView img = (ImageView) view.findViewById(R.id.img);
					if (pageModle != null
							&& pageModle.getList() != null) {
						XgModle modle = pageModle.getList().get(
								position);
						if (selectXgList.contains(modle.getID())) {
							selectXgList.remove(modle
									.getID());
							img.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.xiaoyun_unselect_icon));
						} else {
							selectXgList.add(modle.getID());
							img.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.xiaoqu_select_icon));
						}
					}
				}
			}
		});
		pull_refresh_view
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						if (communityId != null) {
							// Removing the entry makes loadXgdata find no cache and fetch the data
							// again.
							dataMap.remove(communityId + "");
							loadXgdata(communityId);
						}
					}
				});
		pull_refresh_view
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					public void onFooterRefresh(PullToRefreshView view) {
						if (communityId != null) {
							loadMoreXgData(communityId);
						}
					}
				});
	}

	/**
	 * With nothing cached it falls back to a first-page load; otherwise it asks for page
	 * getPage()+1 with pageSize rows, so a cache at page 2 requests page 3.
	 */
	private void loadMoreXgData(final String cId) {
		PageModle<XgModle> pageModle = null;
		if (dataMap.containsKey(cId + "")) {
			pageModle = dataMap.get(cId + "");
		}
		if (pageModle == null || pageModle.getList() == null) {
			loadXgdata(cId);
		} else {
			RequestParams params = new RequestParams();
			params.put(NetRestClient.parameter_access_token,
					Gloal.userModle.getLgcode());
			params.put(NetRestClient.parameter_communityid, cId + "");
			params.put(NetRestClient.parameter_page, pageModle.getPage() + 1);
			params.put(NetRestClient.parameter_perpage,
					NetRestClient.pageSize);
			MyJsonHttpResponseHendler handler = new MyJsonHttpResponseHendler(
					this) {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					System.out.println(responseString);
					super.onSuccess(statusCode, headers, responseString);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					hideLoadingView();
					try {
						if (AnalysisUtil.isSuccess2(response)) {
							List<XgModle> mList = AnalysisUtil
									.getXgModleList(response.getJSONArray("data"));
							// A null list returns early, skipping the page update and the super
							// call.
							if (mList == null)
								return;
							PageModle<XgModle> pageModle = dataMap
									.get(cId);
							if (pageModle != null
									&& pageModle.getList() != null) {
								// Appends to the cached list in place; setPageInfo then updates
								// the page number and the more flag from the reply, so the next
								// load requests the following page.
								pageModle.getList().addAll(mList);
							}
							AnalysisUtil.setPageInfo(pageModle, response);
							showXgListView(pageModle);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// On a parse error both refresh indicators are stopped here; on success
						// showXgListView does this.
						pull_refresh_view.onHeaderRefreshComplete();
						pull_refresh_view.onFooterRefreshComplete();
					}
					super.onSuccess(statusCode, headers, response);
				}

			};
			NetRestClient.get(this, NetRestClient.interface_xgpoint, params,
					handler);
		}
		right_btn.setOnClickListener(this);
	}

	/**
	 * Pull-up loading is allowed only while the page reports more data. The adapter is given the
	 * cached list itself, so later appends show after notifyDataSetChanged; a null list leaves the
	 * view untouched.
	 */
	private void showXgListView(PageModle<XgModle> page) {
		if (page.isMore()) {
			pull_refresh_view.setEnablePullLoadMoreDataStatus(true);
		} else {
			pull_refresh_view.setEnablePullLoadMoreDataStatus(false);
		}
		List<XgModle> list = page.getList();
		if (list != null) {
			hideLoadingView();
			xgListView.setVisibility(View.VISIBLE);
			xgAdapter.mlist = list;
			xgAdapter.notifyDataSetChanged();
			pull_refresh_view.onHeaderRefreshComplete();
			pull_refresh_view.onFooterRefreshComplete();
		}
	}

	private void loadXgdata(final String cId) {
		PageModle<XgModle> pageModle = null;
		if (dataMap.containsKey(cId + "")) {
			pageModle = dataMap.get(cId + "");
		}
		// A non-empty cache is shown at once with no request; otherwise a loading view replaces
		// the list until the reply arrives.
		if (pageModle == null || pageModle.getList() == null
				|| pageModle.getList().size() <= 0) {
			showLoadingView();
			xgListView.setVisibility(View.INVISIBLE);
			RequestParams params = new RequestParams();
			params.put(NetRestClient.parameter_access_token,
					Gloal.userModle.getLgcode());
			params.put(NetRestClient.parameter_communityid, communityId + "");
			MyJsonHttpResponseHendler handler = new MyJsonHttpResponseHendler(
					this) {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					hideLoadingView();
					try {
						if (AnalysisUtil.isSuccess2(response)) {
							List<XgModle> mList = AnalysisUtil
									.getXgModleList(response.getJSONArray("data"));
							PageModle<XgModle> pageModle = new PageModle<XgModle>();
							pageModle.setList(mList);
							AnalysisUtil.setPageInfo(pageModle, response);
							// Replaces any cached page for this community with the freshly loaded
							// first result.
							dataMap.put(cId + "", pageModle);
							showXgListView(pageModle);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						pull_refresh_view.onHeaderRefreshComplete();
						pull_refresh_view.onFooterRefreshComplete();
					}
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString,
							throwable);
				}
			};
			NetRestClient.get(this, NetRestClient.interface_xgpoint, params,
					handler);
		} else {
			showXgListView(pageModle);
		}
	}

	private void initView() {
		xgListView = (ListView) findViewById(R.id.xgListView);
		xgAdapter = new XgAdapter();
		xgListView.setAdapter(xgAdapter);

		right_btn = (LinearLayout) findViewById(R.id.right_btn);
		right_btn.setVisibility(View.VISIBLE);

		pull_refresh_view = (PullToRefreshView) findViewById(R.id.pull_refresh_view);

	}
	/**
	 * Holds the incoming selection and is rebuilt when the user taps done.
	 */
	String xgString;
@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_btn:
			Intent backIntent = new Intent(this, BaobiaoActivity.class);
			// Joins the IDs with commas, so ["3","7"] gives "3,7". No selection gives "", which
			// onCreate skips when the screen is opened again.
			xgString="";
			if(selectXgList.size()>0){
				for(int i=0;i<selectXgList.size();i++){
					String itemString = selectXgList.get(i);
					xgString+=itemString;
					if(i!=selectXgList.size()-1){
						xgString+=",";
					}
				}
			}
			backIntent.putExtra(SEND_XGSTRING, xgString);
			setResult(RESULT_OK, backIntent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * mlist stays null until the first load, so getCount reports 0 rows until then.
	 */
	class XgAdapter extends BaseAdapter {
		List<XgModle> mlist;

		@Override
		public int getCount() {
			return mlist != null ? mlist.size() : 0;
		}

		@Override
		public XgModle getItem(int position) {
			return mlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			XgModle modle = getItem(position);
			if (view == null) {
				view = mInflater.inflate(R.layout.item_xg_list, null);
			}
			ImageView img = (ImageView) view.findViewById(R.id.img);
			// Both branches set the icon because a recycled row still shows the state of the item
			// it last displayed.
			if (selectXgList.contains(modle.getID())) {
				img.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.xiaoqu_select_icon));
			} else {
				img.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.xiaoyun_unselect_icon));
			}
			TextView name = (TextView)view.findViewById(R.id.name);
			name.setText(modle.getXGPointName());
			TextView postion = (TextView)view.findViewById(R.id.postion);
			postion.setText(modle.getPosition());
			return view;
		}
	}
	/**
	 * The same key is used for the selection passed in and the result passed back.
	 */
	public static final String SEND_XGSTRING = "xgString";
}
