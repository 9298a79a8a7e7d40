/*
 * Shows a staff schedule for one day of the week at a time. A list of day names picks the day, and
 * a pull-to-refresh list shows that day's entries as begin–end time, point name and person name.
 * Each day's first page is fetched from the schedule interface and kept two ways: as a page model
 * in dataMap, and as the raw response in ACache for a day under a key built from the staff id and
 * day number. Selecting a day reads ACache first, then dataMap, then the network. Pulling down
 * discards the day's in-memory page and refetches page 1, while pulling up requests the next page
 * and appends it to the same list. Day numbers run from 1 for Sunday to 7 for Saturday and are
 * shared by the week list, the cache keys and the request parameter.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.R;
import com.syrorix.xunfang.modle.CommunityModle;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.PaiBanModle;
import com.syrorix.xunfang.util.ACache;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;
import com.syrorix.xunfang.util.PageModle;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PaibanActivity extends BaseActivity {
	ListView weekListView;
	WeekAdapter weekAdapter;
	PaibanAdapter paibanAdapter;
	PullToRefreshListView paibanListView;
	View tempWeekView;
	 /**
	  * Selected day, 1 (Sunday) to 7 (Saturday); async answers compare their own day with it
	  * before drawing, and the week list highlights the row at currentDay - 1.
	  */
	 int currentDay = 0;
	  /**
	   * Day names split from a comma-separated resource string; row position p stands for day p +
	   * 1, so the first entry must be the day numbered 1.
	   */
	  String week_day[];
	  
	  //缓存类
	  ACache mCache;
	  /**
	   * Cache key prefix; onCreate replaces it with "cache_" plus the staff id and the day number
	   * is appended, so staff 42 on Tuesday uses "cache_423".
	   */
	  static String CACHE = "cache_";
	  static String TIME_FLAG = "time_flag";
	  static String SAVE_TIME = "save_time";
	  static long currentTime;
	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_paiban);
	        setBackOnclickListener();
	        mCache = ACache.get(this);
	        currentTime = System.currentTimeMillis();
	        CACHE = "cache_" + Gloal.userModle.getStaffid();
	        if (Gloal.userModle != null) {
	    		setHeadTitle(Gloal.userModle.getCurrentCommunity().getCommunity_name());
	    	}
	        week_day = getResources().getString(R.string.weekStr).split(",");
	        //获取当前是星期几
	        currentDay = getWeekDayIndex();
	        initView();
	        initListener();
	        // Today's cached response, if present, is parsed and put into dataMap so pull-up can
	        // continue from it; if "data" can't be read the list stays null, showPaibanListView
	        // draws nothing and a later pull-up falls back to loadData.
	        if (mCache.getAsJSONObject(CACHE + currentDay) != null) {
				JSONObject cacheJson = mCache.getAsJSONObject(CACHE + currentDay);
				List<PaiBanModle> mList = null;
				try {
					mList = AnalysisUtil.getPaiBanList(cacheJson.getJSONArray("data"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PageModle<PaiBanModle> pageModle = new PageModle<PaiBanModle>();
				pageModle.setList(mList);
				AnalysisUtil.setPageInfo(pageModle, cacheJson);
				dataMap.put(currentDay+"", pageModle);
				showPaibanListView(pageModle);
			}else {
				loadData(currentDay);
			}
	    }
	    
	  //得到当前是星期几
		   private int getWeekDayIndex() {
			   // Maps Calendar's day of week to this screen's numbering, Sunday 1 through Saturday
			   // 7, so a Wednesday gives 4; the default 0 would match no row in the week list.
			   Calendar calendar = Calendar.getInstance();
			   calendar.setTime(new Date(System.currentTimeMillis()));
			   int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			   int currentIndex = 0;
			   switch (dayOfWeek) {
			case Calendar.MONDAY:
				currentIndex = 2;
				break;
			case Calendar.TUESDAY:
				currentIndex = 3;
				break;
			case Calendar.WEDNESDAY:
				currentIndex = 4;
				break;
			case Calendar.THURSDAY:
				currentIndex = 5;
				break;
			case Calendar.FRIDAY:
				currentIndex = 6;
				break;
			case Calendar.SATURDAY:
				currentIndex = 7;
				break;
			case Calendar.SUNDAY:
				currentIndex = 1;
				break;

			default:
				break;
			}
			return currentIndex;
	   }
	
	  /**
	   * In-memory pages per day, keyed by the day number as a string ("1" to "7"); the list inside
	   * is the same object the adapter shows, so appending to it changes the visible rows.
	   */
	  Map<String,PageModle<PaiBanModle>> dataMap = new HashMap<String,PageModle<PaiBanModle>>();
	  /*
	   * 加载更多数据
	   */
	  private void loadMoreData(final int day) {
		  PageModle<PaiBanModle> pageModle = null;
		  if (dataMap.containsKey(day + "")) {
			  pageModle = dataMap.get(day+ "");
		  }
		  // Without a loaded first page for this day there is nothing to continue, so the first
		  // page is loaded instead.
		  if (pageModle == null || pageModle.getList() == null) {
			 loadData(day);
			 return;
		  }
		   RequestParams params = new RequestParams();
		   params.put(NetRestClient.parameter_days, day+""); //星期几
		   params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
		   CommunityModle curCommunityModle = Gloal.userModle.getCurrentCommunity();
		   if (curCommunityModle == null) {
			return;
		   }
		   String communityid = curCommunityModle.getCommunity_id();
		   params.put(NetRestClient.parameter_communityid, communityid);
		   // Only for isBaoan() users is the staff id sent as the object id.
		   if (Gloal.userModle.isBaoan()) {
			   params.put(NetRestClient.parameter_objectid, Gloal.userModle.getStaffid());
		   }
		   // Asks for the page after the last one recorded, e.g. page 2 after the first fetch.
		   params.put(NetRestClient.parameter_page, pageModle.getPage()+1);
		   params.put(NetRestClient.parameter_perpage,  NetRestClient.pageSize);
			NetRestClient.get(PaibanActivity.this, NetRestClient.interface_schedulereal, params, new MyJsonHttpResponseHendler(PaibanActivity.this) {
		    	
		    	@Override
		    	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		    		System.out.println(responseString);
		    		super.onSuccess(statusCode, headers, responseString);
		    	}
		    	
		    	
		    	@Override
		    	public void onSuccess(int statusCode, Header[] headers,
		    			JSONObject response) {
		    		hideLoadingView();
		    		try {
						if (AnalysisUtil.isSuccess2(response)) {
							List<PaiBanModle> mList = AnalysisUtil.getPaiBanList(response.getJSONArray("data"));
							// A null list returns before super.onSuccess and leaves the stored
							// page unchanged.
							if (mList == null) 
								return;
							// Rereads the day's page from dataMap when the answer arrives; rows
							// are appended in place, so the adapter, holding the same list, sees
							// them once notified.
							PageModle<PaiBanModle> pageModle = dataMap.get(day + "");
							if (pageModle != null && pageModle.getList() != null) 
								pageModle.getList().addAll(mList);
							AnalysisUtil.setPageInfo(pageModle, response);
							// an answer for a day no longer selected is kept, not shown
							if (day == currentDay) showPaibanListView(pageModle);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		super.onSuccess(statusCode, headers, response);
		    	}
		    });
	  }
	  
	  private void loadData(final int day) {
		  PageModle<PaiBanModle> pageModle = null;
		  if (dataMap.containsKey(day + "")) {
			  pageModle = dataMap.get(day+ "");
		  }
		  // A non-empty page already in memory is shown without a request; an empty or missing one
		  // is fetched again as page 1.
		  if (pageModle != null && pageModle.getList() != null && pageModle.getList().size() >0) {
			showPaibanListView(pageModle);
		}else {
			 // The list is hidden until an answer arrives; if there is no current community the
			 // method returns with it still hidden.
			 paibanListView.setVisibility(View.INVISIBLE);
			   RequestParams params = new RequestParams();
			   params.put(NetRestClient.parameter_days, day+"");  //星期几
			   params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
			   params.put(NetRestClient.parameter_perpage,  NetRestClient.pageSize);
			   params.put(NetRestClient.parameter_page,  "1");
			   CommunityModle curCommunityModle = Gloal.userModle.getCurrentCommunity();
			   if (curCommunityModle == null) {
				   return;
			   }
			   String communityid = curCommunityModle.getCommunity_id();
			   params.put(NetRestClient.parameter_communityid, communityid);
			    if (Gloal.userModle.isBaoan()) {
			    	params.put(NetRestClient.parameter_objectid, Gloal.userModle.getStaffid());
				}
			    // The loading view is shown only when nothing is on screen yet, so a pull-down
			    // over existing rows keeps just the pull spinner.
			    if (paibanAdapter.list == null || paibanAdapter.list.size() <= 0) {
			    	showLoadingView();
				}
			    
				NetRestClient.get(PaibanActivity.this, NetRestClient.interface_schedulereal, params, new MyJsonHttpResponseHendler(PaibanActivity.this) {
			    	
			    	@Override
			    	public void onSuccess(int statusCode, Header[] headers, String responseString) {
			    		System.out.println(responseString);
			    		super.onSuccess(statusCode, headers, responseString);
			    	}
			    	
			    	@Override
			    	public void onSuccess(int statusCode, Header[] headers,
			    			JSONObject response) {
			    		hideLoadingView();
			    		try {
							if (AnalysisUtil.isSuccess2(response)) {
								List<PaiBanModle> mList = AnalysisUtil.getPaiBanList(response.getJSONArray("data"));
								if (mList == null) 
									return;
								// A fresh page model replaces any earlier pages of this day, so a
								// refresh drops rows added by pull-up.
								PageModle<PaiBanModle> pageModle = new PageModle<PaiBanModle>();
								pageModle.setList(mList);
								AnalysisUtil.setPageInfo(pageModle, response);
								 // The whole response, paging fields included, is cached, so a
								 // later day switch rebuilds the same first page; pages added by
								 // pull-up are never written to the cache.
								 mCache.put(CACHE + day, response, 24*60*60);  //一天后过期
								 dataMap.put(day + "", pageModle );
								if (day == currentDay) showPaibanListView(pageModle);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    		super.onSuccess(statusCode, headers, response);
			    	}
			    });
		}
	  }
	  
	 /**
	  * Rows of the selected day; list is assigned directly by showPaibanListView, and getCount
	  * treats null as empty.
	  */
	 class PaibanAdapter extends BaseAdapter {
		 List<PaiBanModle> list;
			@Override
			public int getCount() {
				return list != null ? list.size() : 0;
			}

			@Override
			public PaiBanModle getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				PaiBanModle modle = getItem(position);
				if (convertView == null) {
					
					convertView = mInflater.inflate(R.layout.item_paiban, null);
				}
				TextView didian_text = (TextView) convertView.findViewById(R.id.didian_text);
				TextView time_text = (TextView) convertView.findViewById(R.id.time_text);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				String beginTime = modle.getBeginTime();
		    	String endTime = modle.getEndTime();
		    	// Begin and end joined by a dash, e.g. "08:00-12:00" when the model holds those
		    	// two strings.
		    	String timeStr = beginTime + "-"+endTime;
		    	String didianStr = modle.getxGPointName();
		    	time_text.setText(timeStr);
		    	didian_text.setText(didianStr);
		    	name.setText(modle.getRealName());
				return convertView;
			}
	 }
	 
	 class WeekAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return week_day.length;
			}

			@Override
			public Object getItem(int position) {
				return week_day[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_week, null);
				}
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				name.setText(week_day[position]);
				// Row position 0 is day 1; the selected day gets a white background and no icon,
				// the rest transparent with the icon, and both branches set both so recycled rows
				// are reset.
				if (currentDay == position +1) {
					convertView.setBackgroundColor(getResources().getColor(R.color.white));
					icon.setVisibility(View.GONE);
				}else {
					convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
					icon.setVisibility(View.VISIBLE);
				}
				return convertView;
			}
		 
	 }
	 
	 private void showPaibanListView(final PageModle<PaiBanModle> page ) {
		 List<PaiBanModle> list = page.getList();
		 // A page with a null list leaves the screen and the pull state untouched.
		 if (list != null) {
			 paibanListView.setVisibility(View.VISIBLE);
			    // The adapter takes the page's own list, so later appends through dataMap show
			    // after notifyDataSetChanged.
			    paibanAdapter.list =list; 
			    paibanAdapter.notifyDataSetChanged();
			    // 500 ms later the pull spinner is closed and pull-up is enabled only when
			    // page.isMore() is true, so on the last page only pull-down remains.
			    mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						 paibanListView.onRefreshComplete();
						 if (page.isMore()) {
							 paibanListView.setMode(PullToRefreshBase.Mode.BOTH);
						    }else {
						    	paibanListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							}
					}
				}, 500);
		}
    	
	 }
	 
	  private void initListener() {
		  weekListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				  // Position 0 maps to day 1, matching the week adapter's highlight test.
				  currentDay = position+1;
				  weekAdapter.notifyDataSetChanged();
				  // Same order as in onCreate: ACache first, then loadData; a cached day therefore
				  // overwrites its in-memory page, including rows added by pull-up.
				  if (mCache.getAsJSONObject(CACHE + currentDay) != null) {
					JSONObject cacheJson = mCache.getAsJSONObject(CACHE + currentDay);
					List<PaiBanModle> mList = null;
					try {
						mList = AnalysisUtil.getPaiBanList(cacheJson.getJSONArray("data"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PageModle<PaiBanModle> pageModle = new PageModle<PaiBanModle>();
					pageModle.setList(mList);
					AnalysisUtil.setPageInfo(pageModle, cacheJson);
					dataMap.put(currentDay+"", pageModle);
					showPaibanListView(pageModle);
				}else {
					loadData(currentDay);
				}
			}
		});
		  
		  paibanListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			   // Dropping the in-memory page makes loadData skip its shortcut and request page 1
			   // again.
			   dataMap.remove(currentDay+"");
			   loadData(currentDay);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				loadMoreData(currentDay);
			}
		});
	  
	  }
	 
	  private void initView() {
		    weekListView = (ListView) findViewById(R.id.weekListView);
		    weekAdapter = new WeekAdapter();
		    weekListView.setAdapter(weekAdapter);
		    // loadData reads paibanAdapter.list, so initView must run before any load, as onCreate
		    // does.
		    paibanAdapter = new PaibanAdapter();
		    paibanListView = (PullToRefreshListView) findViewById(R.id.paibanListView);
		    CommonUtil.initListView(paibanListView, PaibanActivity.this);
		    paibanListView.setAdapter(paibanAdapter);
	  }
}
