/*
 * Lets the user pick staff of a community, browsing them job by job, and returns the chosen ids as
 * an activity result. loadDeparts fetches the jobs, makes the first one current and loads its
 * staff; tapping another job calls clickDepartItem, which switches currentDepart, loads that job's
 * staff and clears the selection. Staff pages are cached per job id in dataMap: loadStaffData
 * requests a first page only when the cache has none, a footer pull appends the next page through
 * loadMoreStaffData, and a header pull drops the cache and reloads. Both adapters read
 * currentDepart and selectStaffIdList to draw their rows.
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
import com.syrorix.xunfang.modle.DepartMentModle;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.StaffModle;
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

public class StaffSelectActivity extends BaseActivity implements View.OnClickListener{
	
	ListView departmentListView,staffListView;
	
	DepartMentAdapter dAdapter;
	
	StaffAdapter sAdapter;
	
	List<DepartMentModle> dList;
	
	/**
	 * Job whose staff are shown; responses that arrive for any other job are cached in dataMap but
	 * not displayed.
	 */
	DepartMentModle currentDepart;
	
	String communityId,staffString;
	
	PageModle<StaffModle> sPage;
	
	PullToRefreshView pull_refresh_view;
	
	/**
	 * Maps a job id to its loaded pages; entries are kept when switching jobs, so going back to a
	 * job shows it without a new request.
	 */
	HashMap<String, PageModle<StaffModle>>	dataMap = new HashMap<String, PageModle<StaffModle>>();
	
	/**
	 * Checked staff ids, filled from the incoming preselection and emptied whenever the current
	 * job changes.
	 */
	List<String> selectStaffIdList = new ArrayList<String>();
	
	LinearLayout right_btn;
	
	TextView right_btn_text;
	
	/**
	 * Extra key used both for the incoming preselection and for the returned result.
	 */
	public static final String SEND_STAFFSTRING = "XGString";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_staff_select);
		setHeadTitle(getResources().getString(R.string.baobiao_select_renyuan));
		setBackOnclickListener();
		right_btn_text = (TextView)findViewById(R.id.right_btn_text);
		right_btn_text.setText(getResources().getString(R.string.mine_switch_done));
		communityId = getIntent().getStringExtra("selectCommunity");//小区id
		staffString = getIntent().getStringExtra(SEND_STAFFSTRING);
		// Without a community there is nothing to list.
		if (communityId == null || "".equals(communityId)) {
			finish();
			return;
		}
		// Splits a preselection such as "3,7" into ["3","7"].
		if (CommonUtil.notNull(staffString)) {
			String[] item = staffString.split(",");
			for (int i = 0; i < item.length; i++) {
				selectStaffIdList.add(item[i]);
			}
		}
		// Views and listeners are set up before loadDeparts so that its callback can use both
		// adapters.
		initView();
		initListener();
		
		loadDeparts();
	}
	
	/**
	 * Only a different job triggers a load and clears the selection, so picks made in one job are
	 * dropped on moving to another; tapping the current job just redraws the job list.
	 */
	private void clickDepartItem(int position){
		DepartMentModle itemModle = dList.get(position);
		if (!itemModle.equals(currentDepart)) {
			currentDepart = dList.get(position);
			loadStaffData(currentDepart.getiD());
			selectStaffIdList.clear();
		}
		dAdapter.notifyDataSetChanged();
	}
	
	private void initListener() {
		departmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				clickDepartItem(position);
			}
		});
		right_btn.setOnClickListener(this);
		
		staffListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (currentDepart != null) {
					// The tapped position indexes the cached list directly, which is the same list
					// object showStaffListView gave the adapter, so positions match the rows on
					// screen.
					PageModle<StaffModle> pageModle = dataMap.get(currentDepart.getiD());
					ImageView img = (ImageView)view.findViewById(R.id.img);
					if (pageModle != null) {
						if (pageModle.getList() != null) {
							StaffModle modle = pageModle.getList().get(position);
							if (selectStaffIdList.contains(modle.getId())) {
								selectStaffIdList.remove(modle.getId());
								img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoyun_unselect_icon));
							}else {
								selectStaffIdList.add(modle.getId());
								img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoqu_select_icon));
							}
						}
					}
				}
			}

		});
		
		pull_refresh_view.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener(){

			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				if (currentDepart != null) {
					// Removing the entry makes loadStaffData find no cache and fetch the first
					// page again.
					dataMap.remove(currentDepart.getiD()+"");
					loadStaffData(currentDepart.getiD());
				}
			}
		});
		
		pull_refresh_view.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener(){

			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				if (currentDepart != null) {
					loadMoreStaffData(currentDepart.getiD());
				}
			}
		});
	}
	
	/**
	 * Asks for the page after the cached one, e.g. with page 2 cached it sends page 3 and perpage
	 * NetRestClient.pageSize; with no cached list it falls back to loadStaffData for a first page.
	 */
	private void loadMoreStaffData(final String dId){
		PageModle<StaffModle> pageModle = null;
		if (dataMap.containsKey(dId+"")) {
			pageModle = dataMap.get(dId+"");
		}
		if (pageModle != null && pageModle.getList() != null) {
			RequestParams params = new RequestParams();
			params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
			params.put(NetRestClient.parameter_communityid, communityId+"");
			params.put(NetRestClient.parameter_jobid, dId);
			params.put(NetRestClient.parameter_page, pageModle.getPage() + 1);
			params.put(NetRestClient.parameter_perpage, NetRestClient.pageSize);
			NetRestClient.get(this, NetRestClient.interface_user_findbygw, params, new MyJsonHttpResponseHendler(this){
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,String responseString) {
					System.out.println(responseString);
					super.onSuccess(statusCode, headers, responseString);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					hideLoadingView();
					try {
						if (AnalysisUtil.isSuccess2(response)) {
							
							List<StaffModle> mList = AnalysisUtil.getStaffList(response.getJSONArray("data"));
							// A null list ends the callback before page info is updated or
							// super.onSuccess runs.
							if (mList == null) {
								return;
							}
							PageModle<StaffModle> pageModle = dataMap.get(dId);
							if (pageModle != null) {
								if (pageModle.getList() != null) {
									// New rows are appended in place to the list the adapter
									// already holds, so earlier rows keep their positions.
									pageModle.getList().addAll(mList);
								}
							}
							// setPageInfo updates the page number and whether more pages exist,
							// which the next footer pull and showStaffListView read.
							AnalysisUtil.setPageInfo(pageModle, response);
							// an answer for a job no longer selected is kept, not shown
							if (dId.equals(currentDepart.getiD())) showStaffListView(pageModle);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					super.onSuccess(statusCode, headers, response);
				}
			});
		}else {
			loadStaffData(dId);
		}
		right_btn.setOnClickListener(this);
	}
	
	
	private void showStaffListView(PageModle<StaffModle> page){
		// Footer loading stays enabled only while the server reports more pages.
		if (page.isMore()) {
			pull_refresh_view.setEnablePullLoadMoreDataStatus(true);
		} else {
			pull_refresh_view.setEnablePullLoadMoreDataStatus(false);
		}
		List<StaffModle> list = page.getList();
		// The list and both refresh indicators are updated only when the page has a list; both
		// indicators are completed because either kind of pull may have led here.
		if (list != null) {
			hideLoadingView();
			staffListView.setVisibility(View.VISIBLE);
			sAdapter.mlist = list;
			sAdapter.notifyDataSetChanged();
			pull_refresh_view.onHeaderRefreshComplete();
			pull_refresh_view.onFooterRefreshComplete();
		}
	}
	
	/**
	 * A cached non-empty list is shown without a request; a missing or empty one is fetched again
	 * without page parameters, and the response replaces the cache entry.
	 */
	private void loadStaffData(final String dId) {
		PageModle<StaffModle> pageModle = null;
		if (dataMap.containsKey(dId+"")) {
			pageModle = dataMap.get(dId+"");
		}
		if (pageModle != null && pageModle.getList() != null && pageModle.getList().size() > 0) {
			showStaffListView(pageModle);
		}else {
			showLoadingView();
			// The staff list stays invisible under the loading view until showStaffListView makes
			// it visible.
			staffListView.setVisibility(View.INVISIBLE);
			RequestParams params = new RequestParams();
			params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
			params.put(NetRestClient.parameter_communityid, communityId+"");
			params.put(NetRestClient.parameter_jobid, dId);
			NetRestClient.get(this, NetRestClient.interface_user_findbygw, params, new MyJsonHttpResponseHendler(this){
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					hideLoadingView();
					try {
						if (AnalysisUtil.isSuccess2(response)) {
							List<StaffModle> mList = AnalysisUtil.getStaffList(response.getJSONArray("data"));
							PageModle<StaffModle> pageModle = new PageModle<StaffModle>();
							pageModle.setList(mList);
							AnalysisUtil.setPageInfo(pageModle, response);
							// The page is cached even if the user has moved on to another job, so
							// coming back to this job needs no request.
							dataMap.put(dId+"", pageModle);
							if (dId.equals(currentDepart.getiD())) showStaffListView(pageModle);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
				}
				
				
			});
		}
	}
	private void initView() {
		departmentListView = (ListView)findViewById(R.id.departmentListView);
		dAdapter = new DepartMentAdapter();
		departmentListView.setAdapter(dAdapter);
		
		staffListView = (ListView)findViewById(R.id.staffListView);
		sAdapter = new StaffAdapter();
		staffListView.setAdapter(sAdapter);
		
		right_btn = (LinearLayout)findViewById(R.id.right_btn);
		right_btn.setVisibility(View.VISIBLE);
		pull_refresh_view = (PullToRefreshView)findViewById(R.id.pull_refresh_view);
	}

	/**
	 * Draws the job list from dList: the current job gets a white background with its icon hidden,
	 * the others a transparent background with the icon shown, and both are set each time because
	 * views are recycled.
	 */
	class DepartMentAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return dList != null ? dList.size() : 0;
		}

		@Override
		public DepartMentModle getItem(int position) {
			return dList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DepartMentModle modle = getItem(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_depart, null);
			}
			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
			TextView name = (TextView)convertView.findViewById(R.id.name);
			name.setText(modle.getJobName());
			if (currentDepart != null && currentDepart.getiD().equals(modle.getiD())) {
				convertView.setBackgroundColor(getResources().getColor(R.color.white));
				icon.setVisibility(View.GONE);
			}else {
				convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
				icon.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Shows mlist, which showStaffListView sets; a row's icon is drawn as checked when its id is
	 * in selectStaffIdList.
	 */
	class StaffAdapter extends BaseAdapter{

		List<StaffModle> mlist;
		@Override
		public int getCount() {
			return mlist != null ? mlist.size() : 0;
		}

		@Override
		public StaffModle getItem(int position) {
			return mlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StaffModle modle = getItem(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_staff_list, null);
			}
			ImageView img = (ImageView)convertView.findViewById(R.id.img);
			if (selectStaffIdList.contains(modle.getId())) {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoqu_select_icon));
			}else {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiaoyun_unselect_icon));
			}
			TextView name = (TextView)convertView.findViewById(R.id.name);
			name.setText(modle.getRealname());
			return convertView;
		}
		
	}
	
	
	/**
	 * Called once dList is set; clickDepartItem(0) marks the first job and the adapter redraws the
	 * job list.
	 */
	private void showDepartList(){
		if (dList != null) {
			clickDepartItem(0);
			dAdapter.notifyDataSetChanged();
		}
	}
	private void loadDeparts(){
		RequestParams params = new RequestParams();
		params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
		params.put(NetRestClient.parameter_communityid, communityId +"");
		NetRestClient.get(this, NetRestClient.interface_jobs, params, new MyJsonHttpResponseHendler(this){
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (AnalysisUtil.isSuccess2(response)) {
						dList = AnalysisUtil.getDepartList(response);
						// An empty or missing job list leaves currentDepart null, so taps and
						// pulls on the staff list do nothing.
						if (dList != null && dList.size() > 0) {
							// currentDepart is set before showDepartList, so its
							// clickDepartItem(0) finds the same job object, equals holds, and the
							// preselection is neither cleared nor reloaded.
							currentDepart = dList.get(0);
							loadStaffData(currentDepart.getiD());
							showDepartList();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.right_btn:
				// The intent names BaobiaoActivity but serves only as result data, which the
				// caller receives through setResult with RESULT_OK.
				Intent backIntent = new Intent(this,BaobiaoActivity.class);
				staffString = "";
			    // Joins ids with commas and no trailing separator: ["3","7"] gives "3,7", and an
			    // empty list gives "", which is still returned with RESULT_OK.
			    if (selectStaffIdList.size() > 0) {
					for (int i = 0; i < selectStaffIdList.size(); i++) {
						String itemString = selectStaffIdList.get(i);
						staffString += itemString;
						if (i != (selectStaffIdList.size()-1)) {
							staffString += ",";
						}
					}
				}
				backIntent.putExtra(SEND_STAFFSTRING, staffString);
				setResult(RESULT_OK, backIntent);
				finish();
			break;
		default:
			break;
		}
	}

}
