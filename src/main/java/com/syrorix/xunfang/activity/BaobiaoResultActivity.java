/*
 * Shows the paged records that match the QueryParams passed in by BaobiaoActivity. loadData
 * fetches page 1 and replaces pageModle, and loadMoreData requests the page after pageModle's and
 * appends to its list. Both send the same filter set, leaving out null or empty strings.
 * showListView binds the page's list to the adapter and turns pull-up loading on or off from
 * isMore. Pull-down sets pageModle to null so loadData fetches again instead of redisplaying the
 * cached list.
 */
package com.syrorix.xunfang.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.R;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.QueryParams;
import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;
import com.syrorix.xunfang.util.PageModle;
import com.syrorix.xunfang.util.TimeUtil;
import com.syrorix.xunfang.util.ViewUtil;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaobiaoResultActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Must match the key BaobiaoActivity uses in putExtra.
	 */
	public static final String QUERY_PARAMS = "QueryParams";
	
	QueryParams queryParams;
	
	PullToRefreshListView listView;
	
	BaobiaoAdapter adapter;
	//页面model
	PageModle<RecordModle> pageModle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baobiao_result);
		// Expects the "QueryParams" extra from BaobiaoActivity. Without a communityModle the
		// requests go without a community id.
		queryParams = (QueryParams) this.getIntent().getSerializableExtra(QUERY_PARAMS);
		
		if(queryParams.communityModle != null){
			setHeadTitle(queryParams.communityModle.getCommunity_name());
		}
		setBackOnclickListener();
		
		
		initView();
		initListener();
		
		// The first load shows the full loading view and hides the list.
		loadData(true);
	}

	private void initListener() {
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Without this reset, loadData would find the cached list and only redisplay it.
				pageModle = null;
				loadData(false);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				loadMoreData();

			}
		});
	}

	private void initView() {
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		CommonUtil.initListView(listView, this);
		adapter = new BaobiaoAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 显示列表
	 * 
	 * @param page
	 *            分页数据，isMore() 为 false 时代表没有更多数据
	 */
	private void showListView(final PageModle<RecordModle> page) {

		
		List<RecordModle> list = page.getList();
		if (list != null) {
			hideLoadingView();
			listView.setVisibility(View.VISIBLE);
			// The adapter shares this list object. When loadMoreData appends to pageModle's list
			// and calls this method again, notifyDataSetChanged picks up the new rows.
			adapter.list = list;
			adapter.notifyDataSetChanged();
			// Ends the refresh indicator 500 ms later on mHandler. BOTH allows pull-up to load
			// more; PULL_FROM_START turns it off when isMore is false. A null list skips all of
			// this.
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

	/**
	 * 加载更多
	 */
	private void loadMoreData() {
		// Pages forward only after something has loaded; otherwise it falls back to a fresh page-1
		// load with the loading view.
		if ((pageModle != null) && (pageModle.getList() != null)
				&& (pageModle.getList().size() > 0)) {
			RequestParams params = new RequestParams();
			params.put( NetRestClient.parameter_perpage, NetRestClient.pageSize);
			// The next page number comes from the page info that AnalysisUtil.setPageInfo last
			// wrote into pageModle.
			params.put( NetRestClient.parameter_page,pageModle.getPage() + 1);
			params.put( NetRestClient.parameter_access_token,
					Gloal.userModle.getLgcode());
			
			if(queryParams.communityModle != null){
				params.put( NetRestClient.parameter_communityid,queryParams.communityModle.getCommunity_id()+"");
			}
			// Empty strings are skipped along with null ones, so a selection cleared by a change
			// of community sends no filter.
			if(queryParams.staffString != null  &&  (!"".equals(queryParams.staffString))){
				params.put( NetRestClient.parameter_Stafflist,queryParams.staffString+"");
			}
			if(queryParams.xgString != null  &&  (!"".equals(queryParams.xgString))){
				params.put( NetRestClient.parameter_xgpointlist,queryParams.xgString+"");
			}
			if(queryParams.begTime != null  &&  (!"".equals(queryParams.begTime))){
				params.put( NetRestClient.parameter_begintime,TimeUtil.switchTimeZh(queryParams.begTime+""));
			}
			
			if(queryParams.endTime != null  &&  (!"".equals(queryParams.endTime))){
				params.put( NetRestClient.parameter_endtime,TimeUtil.switchTimeZh(queryParams.endTime+""));
			}
			
			
			NetRestClient.get(this,NetRestClient.interface_schedulelog, params, new MyJsonHttpResponseHendler(this) {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					hideLoadingView();
					try {
						if (AnalysisUtil.isSuccess2(response)) {
							JSONArray mArray = response.getJSONArray("data");
							List<RecordModle> mList = AnalysisUtil.getScheduleLogList(mArray);
							// New rows are appended before the page info is updated, so isMore and
							// getPage then describe the page just loaded.
							pageModle.getList().addAll(mList);
							 
							AnalysisUtil.setPageInfo(pageModle,response);
							showListView(pageModle);
						}else{
							// On a rejected reply the server's "message" is shown and the
							// indicator is ended so the user can pull again; the loaded rows stay.
							listView.onRefreshComplete();
							showToast(response.getString("message"));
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

		} else {// 刷新
			loadData(true);
		}
	}

	private void loadData(boolean showFla) {
		if (pageModle != null && pageModle.getList() != null
				&& pageModle.getList().size() > 0) {// 若已加载，不再查询
			showListView(pageModle);
		} else {
			if(showFla){
				showLoadingView();
				// INVISIBLE keeps the list's layout space; showListView sets it visible again only
				// when a list arrives.
				listView.setVisibility(View.INVISIBLE);
			}
			
			RequestParams params = new RequestParams();
			params.put( NetRestClient.parameter_perpage, NetRestClient.pageSize);
			params.put( NetRestClient.parameter_page,1);
			params.put( NetRestClient.parameter_access_token,
					Gloal.userModle.getLgcode());
			
			if(queryParams.communityModle != null){
				params.put( NetRestClient.parameter_communityid,queryParams.communityModle.getCommunity_id()+"");
			}
			if(queryParams.staffString != null  &&  (!"".equals(queryParams.staffString))){
				params.put( NetRestClient.parameter_Stafflist,queryParams.staffString+"");
			}
			if(queryParams.xgString != null  &&  (!"".equals(queryParams.xgString))){
				params.put( NetRestClient.parameter_xgpointlist,queryParams.xgString+"");
			}
			if(queryParams.begTime != null  &&  (!"".equals(queryParams.begTime))){
				params.put( NetRestClient.parameter_begintime,TimeUtil.switchTimeZh(queryParams.begTime+""));
			}
			
			if(queryParams.endTime != null  &&  (!"".equals(queryParams.endTime))){
				params.put( NetRestClient.parameter_endtime,TimeUtil.switchTimeZh(queryParams.endTime+""));
			}
			
			
			NetRestClient.get(this,NetRestClient.interface_schedulelog, params, new MyJsonHttpResponseHendler(this) {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					hideLoadingView();
					try {
						if (AnalysisUtil.isSuccess2(response)) {
							JSONArray mArray = response.getJSONArray("data");
							List<RecordModle> mList = AnalysisUtil.getScheduleLogList(mArray);
							 PageModle<RecordModle> mpageModle = new PageModle<RecordModle>();
							 mpageModle.setList(mList);
							 AnalysisUtil.setPageInfo(mpageModle,response);
							 showListView(mpageModle);
							 // Assigned only after a successful reply. After a failed pull-down
							 // refresh it stays null, so a later pull-up falls back to loadData.
							 pageModle = mpageModle;
						}else{
							listView.onRefreshComplete();
							showToast(response.getString("message"));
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

	/**
	 * The list field is set directly by showListView. getCount reports 0 while it is null, so
	 * getItem is not reached before data arrives.
	 */
	class BaobiaoAdapter extends BaseAdapter {

		List<RecordModle> list;

		@Override
		public int getCount() {
			return (list != null) ? list.size() : 0;
		}

		@Override
		public RecordModle getItem(int position) {
			return list.get(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordModle modle = getItem(position);
			// Rows are recycled, and setRecordView2 fills every field on each call, so a reused
			// view shows no data from its previous row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_alarm02, null);
			}

			ViewUtil.setRecordView2(modle, convertView,BaobiaoResultActivity.this);
			return convertView;
		}

	}
}
