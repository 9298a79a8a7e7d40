/*
 * Shows the signed-in staff member's records in a pull-to-refresh list, either read from the local
 * database (type 0) or fetched page by page from two server endpoints (types 1 and 2). loadData
 * picks the source, loadMoreData appends the next server page, and both end in showListView, which
 * hands the page's list to RecordAdapter and sets which pull directions are allowed. Server pages
 * are cached per type in dataMap, so a repeat loadData for a type that already has rows shows the
 * cache instead of sending a request. A broadcast receiver registered in onCreate rereads the
 * local rows when a local-track update is announced. Tapping a row opens its detail screen only in
 * local mode.
 */
package com.syrorix.xunfang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.CommunityModle;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;
import com.syrorix.xunfang.util.PageModle;
import com.syrorix.xunfang.util.ViewUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the list state shared by the load methods, the click listener and the broadcast receiver.
 */
public class UnUpLoadRecordActivity extends BaseActivity {

    View contentView;
    PullToRefreshListView listView;
    RecordAdapter recordAdapter;
    DataHelper dataHelper;
    /**
     * Rows last read from the database by loadData(0, ...); the click listener indexes into this
     * list, so it has to be the same list the adapter shows for type 0.
     */
    List<RecordModle> benDilist;

    /**
     * Cache of server pages keyed by the type number as a string ("1" or "2"); loadMoreData
     * appends into the stored page object, and loadData reuses it while its list is non-empty.
     */
    Map<String, PageModle<RecordModle>> dataMap = new HashMap<String, PageModle<RecordModle>>();
    /**
     * Row taps open a detail screen only while this is 0; benDi resets it to 0.
     */
    int currentType = 0;
    /**
     * Kept as a field so onDestroy unregisters the same instance that onCreate registered.
     */
    UpdateLocRecord locRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = mInflater.inflate(R.layout.activity_unupload_record, null);
        setContentView(contentView);
        setBackOnclickListener();
        dataHelper = DataHelper.getInstance(this);
        if (Gloal.userModle.isBaoan()) {
            currentType = 0;
        }
        // initView has to run first, because initListener and loadData both use listView and
        // recordAdapter, which it creates.
        initView();
        initListener();
        // For type 0 the database read is synchronous and showListView hides the loading view, so
        // the flag passed here has no effect on the local path.
        loadData(0, true);
        locRecord = new UpdateLocRecord();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Gloal.UPDATE_LOC_RECORD);// 本地轨迹
        // From here on, each broadcast with this action rereads the database through
        // UpdateLocRecord.
        registerReceiver(locRecord, filter);
    }

    @Override
    protected void onDestroy() {
        // The null check means unregisterReceiver is called only once the receiver has been
        // created, which onCreate does right before registering it.
        if (locRecord != null) {
            unregisterReceiver(locRecord);
        }
        super.onDestroy();
    }

    // 更新本地轨迹
    class UpdateLocRecord extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Always reloads type 0 regardless of currentType, so the adapter is switched to the
            // local list; false asks for no loading view.
            loadData(0, false);
        }

    }

    private void initListener() {
        // Pulling starts disabled; showListView later enables pull directions only for server
        // types.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps act only in local mode with at least one local row loaded.
                if (currentType == 0 && benDilist != null && benDilist.size() > 0) {

                    // The index is shifted down by one, so the list's positions are expected to
                    // count one leading row before the data: tapping the first record arrives as
                    // position 1 and reads index 0.
                    RecordModle modle = benDilist.get(position - 1);
                    Intent dakaIntent = new Intent(UnUpLoadRecordActivity.this, DakaDetailActivity.class);
                    // The record itself travels as an extra, so RecordModle has to match a
                    // Serializable or Parcelable putExtra overload; "from" tells the detail screen
                    // it was opened as "MineRecord".
                    dakaIntent.putExtra("from", "MineRecord");
                    dakaIntent.putExtra("dakaModle", modle);
                    startActivity(dakaIntent);
                }
            }
        });
    }

    /**
     * Binds a page to the adapter, then after 500 ms ends any running refresh animation and sets
     * the allowed pull directions. A null list changes nothing, so a visible loading view stays
     * up. The adapter holds a reference to the page's list, so rows that loadMoreData later
     * appends to that same list appear after the next notifyDataSetChanged.
     */
    private void showListView(final PageModle<RecordModle> page, final int type) {
        List<RecordModle> list = page.getList();
        if (list != null) {
            hideLoadingView();
            listView.setVisibility(View.VISIBLE);
            recordAdapter.list = list;
            recordAdapter.notifyDataSetChanged();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    // Mode choice: type 0 never pulls; a server page that reports more data allows
                    // both directions (pull up to load more); the last page allows only pull-down.
                    if (type == 0) {
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    } else if (page.isMore()) {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }
            }, 500);
        }
    }

    /**
     * Requests the page after the cached one for a server type and appends its rows to the cached
     * list. With no cached page it falls back to a first-page loadData that shows the loading
     * view; type 0 is never put into dataMap here, so it always takes that fallback.
     */
    private void loadMoreData(final int type) {
        PageModle<RecordModle> pageModle = null;
        if (dataMap.containsKey(type + "")) {
            pageModle = dataMap.get(type + "");
        }
        if (pageModle != null) {
            if (type == 1) {
                RequestParams params = new RequestParams();
                // For type 1, the staff id is added only when the user isBaoan.
                if (Gloal.userModle.isBaoan()) {
                    params.put(NetRestClient.parameter_Stafflist, Gloal.userModle.getStaffid());
                }
                params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
                // Next page number: if the cached page's getPage() returns 1, this asks for page
                // 2.
                params.put(NetRestClient.parameter_page, pageModle.getPage() + 1);
                params.put(NetRestClient.parameter_perpage, NetRestClient.pageSize);
                CommunityModle curCommunity = Gloal.userModle.getCurrentCommunity();
                if (curCommunity != null) {
                    params.put(NetRestClient.parameter_communityid, curCommunity.getCommunity_id() + "");
                }
                NetRestClient.get(this, NetRestClient.interface_xglog, params, new MyJsonHttpResponseHendler(
                        this) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                        // Failure only hides the loading view; the cached page is unchanged, so
                        // the next call asks for the same page again.
                        hideLoadingView();
                        super.onFailure(statusCode, headers, responseBody, e);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        hideLoadingView();
                        try {

                            if (AnalysisUtil.isSuccess2(response)) {
                                List<RecordModle> mList = AnalysisUtil
                                        .getRecordList(response.getJSONArray("data"));
                                // Reads the entry again from dataMap instead of the captured
                                // pageModle; if the entry is gone when the reply arrives, the rows
                                // are dropped and super.onSuccess is skipped by the return.
                                PageModle<RecordModle> mPage = dataMap.get(type + "");
                                if (mPage == null) {
                                    return;
                                }
                                // Rows go into the list the adapter already holds; setPageInfo is
                                // given the response before showListView reads isMore from the
                                // same page.
                                mPage.getList().addAll(mList);
                                AnalysisUtil.setPageInfo(mPage, response);
                                dataMap.put(type + "", mPage);
                                showListView(mPage, type);
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged, and super.onSuccess still runs
                            // after the catch.
                            e.printStackTrace();
                        }
                        super.onSuccess(statusCode, headers, response);
                    }
                });
            } else if (type == 2) {
                RequestParams params = new RequestParams();
                CommunityModle curCommunity = Gloal.userModle.getCurrentCommunity();
                if (curCommunity != null) {
                    params.put(NetRestClient.parameter_communityid, curCommunity.getCommunity_id() + "");
                }
                params.put(NetRestClient.parameter_page, pageModle.getPage() + 1);
                params.put(NetRestClient.parameter_perpage, NetRestClient.pageSize);
                params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
                // For type 2, the staff id is always sent, as parameter_objectid.
                params.put(NetRestClient.parameter_objectid, Gloal.userModle.getStaffid());
                NetRestClient.get(this, NetRestClient.interface_schedulelog, params,
                        new MyJsonHttpResponseHendler(this) {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseBody,
                                    Throwable e) {
                                hideLoadingView();
                                super.onFailure(statusCode, headers, responseBody, e);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                hideLoadingView();
                                try {

                                    // Same append flow as type 1, except that rows are parsed as
                                    // schedule logs.
                                    if (AnalysisUtil.isSuccess2(response)) {
                                        List<RecordModle> mList = AnalysisUtil.getScheduleLogList(response
                                                .getJSONArray("data"));
                                        PageModle<RecordModle> mPage = dataMap.get(type + "");
                                        if (mPage == null) {
                                            return;
                                        }
                                        mPage.getList().addAll(mList);
                                        AnalysisUtil.setPageInfo(mPage, response);
                                        dataMap.put(type + "", mPage);
                                        showListView(mPage, type);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                super.onSuccess(statusCode, headers, response);
                            }
                        });
            }
        } else {
            loadData(type, true);
        }
    }

    /**
     * Loads the first screen of rows for a type. Type 0 rereads the database every time and
     * bypasses dataMap; types 1 and 2 show the cached page when it has rows and otherwise request
     * page 1, hiding the list behind the loading view while waiting if showLoading is true.
     */
    private void loadData(final int type, boolean showLoading) {
        PageModle<RecordModle> pageModle = null;
        if (type == 0) {// 本地，去数据库读取
            PageModle<RecordModle> pageModle1 = new PageModle<RecordModle>();
            // Stored in benDilist so row taps read from the same list the adapter shows.
            benDilist = dataHelper.record_select(Gloal.userModle.getStaffid());
            pageModle1.setList(benDilist);
            showListView(pageModle1, type);
        } else {
            if (dataMap.containsKey(type + "")) {
                pageModle = dataMap.get(type + "");
            }

            // An empty cached page counts as missing, so a type whose last fetch returned no rows
            // is requested again.
            if (pageModle != null && pageModle.getList() != null && pageModle.getList().size() > 0) {
                showListView(pageModle, type);
            } else {
                if (showLoading) {
                    // INVISIBLE keeps the list's layout space while the loading view covers the
                    // wait; showListView makes it visible again once rows arrive.
                    listView.setVisibility(View.INVISIBLE);
                    showLoadingView();
                }
                if (type == 1) {
                    RequestParams params = new RequestParams();
                    if (Gloal.userModle.isBaoan()) {
                        // For the first type-1 page, the staff id is sent as parameter_objectid
                        // and only for baoan users.
                        params.put(NetRestClient.parameter_objectid, Gloal.userModle.getStaffid());
                    }
                    params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
                    params.put(NetRestClient.parameter_page, "1");
                    params.put(NetRestClient.parameter_perpage, NetRestClient.pageSize);
                    CommunityModle curCommunity = Gloal.userModle.getCurrentCommunity();
                    if (curCommunity != null) {
                        params.put(NetRestClient.parameter_communityid, curCommunity.getCommunity_id() + "");
                    }
                    NetRestClient.get(this, NetRestClient.interface_xglog, params,
                            new MyJsonHttpResponseHendler(this) {

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                        JSONObject errorResponse) {
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                    super.onSuccess(statusCode, headers, response);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    hideLoadingView();
                                    try {
                                        if (AnalysisUtil.isSuccess2(response)) {
                                            List<RecordModle> mList = AnalysisUtil
                                                    .getRecordList(response.getJSONArray("data"));
                                            // A new page replaces any cached one for this type,
                                            // including rows that loadMoreData appended earlier.
                                            PageModle<RecordModle> mPage = new PageModle<RecordModle>();
                                            mPage.setList(mList);
                                            AnalysisUtil.setPageInfo(mPage, response);
                                            dataMap.put(type + "", mPage);
                                            showListView(mPage, type);
                                        } else {
                                            // When the server reports failure, its "message" field
                                            // is shown as a toast; if that field is missing,
                                            // getString throws JSONException, which is only
                                            // logged.
                                            showToast(response.getString("message"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    super.onSuccess(statusCode, headers, response);
                                }
                            });
                } else if (type == 2) {
                    RequestParams params = new RequestParams();
                    CommunityModle curCommunity = Gloal.userModle.getCurrentCommunity();
                    if (curCommunity != null) {
                        params.put(NetRestClient.parameter_communityid, curCommunity.getCommunity_id() + "");
                    }
                    if (Gloal.userModle.isBaoan()) {
                        // For the first type-2 page, the staff id goes under parameter_Stafflist
                        // and only for baoan users.
                        params.put(NetRestClient.parameter_Stafflist, Gloal.userModle.getStaffid());
                    }
                    params.put(NetRestClient.parameter_page, "1");
                    params.put(NetRestClient.parameter_perpage, NetRestClient.pageSize);
                    params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());

                    NetRestClient.get(this, NetRestClient.interface_schedulelog, params,
                            new MyJsonHttpResponseHendler(this) {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseBody,
                                        Throwable e) {
                                    // Nothing is cached on failure, so the next loadData for this
                                    // type requests page 1 again.
                                    hideLoadingView();
                                    super.onFailure(statusCode, headers, responseBody, e);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    hideLoadingView();
                                    try {
                                        if (AnalysisUtil.isSuccess2(response)) {
                                            List<RecordModle> mList = AnalysisUtil.getScheduleLogList(response
                                                    .getJSONArray("data"));
                                            PageModle<RecordModle> mPage = new PageModle<RecordModle>();
                                            mPage.setList(mList);
                                            AnalysisUtil.setPageInfo(mPage, response);
                                            dataMap.put(type + "", mPage);
                                            showListView(mPage, type);
                                        } else {
                                            showToast(response.getString("message"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    super.onSuccess(statusCode, headers, response);
                                }
                            });
                }
            }
        }
    }

    private void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // The adapter starts with no list and reports zero rows until showListView assigns one.
        recordAdapter = new RecordAdapter();
        listView.setAdapter(recordAdapter);
    }

    /**
     * Switches back to local records and rereads them from the database.
     */
    public void benDi() {
        currentType = 0;
        loadData(0, true);
    }

    /**
     * Renders RecordModle rows, picking a layout per row from its record type. list is assigned
     * directly by showListView and may be null, which getCount treats as empty.
     */
    class RecordAdapter extends BaseAdapter {

        List<RecordModle> list;

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        @Override
        public RecordModle getItem(int position) {
            // No null check here; the list view calls this only for positions below getCount,
            // which is 0 while list is null.
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call and convertView is never reused, so each
            // row is built from scratch.
            View view;
            RecordModle modle = getItem(position);
            // "jilu" rows show the recorder's staff name, "kaoqin" rows use their own layout
            // filled by ViewUtil, and any other type shows the signed-in account name.
            if ("jilu".equals(modle.getRecordType())) {
                view = mInflater.inflate(R.layout.item_mine_record, null);
                TextView didian_text = (TextView) view.findViewById(R.id.didian_text);
                TextView name_text = (TextView) view.findViewById(R.id.name_text);
                TextView state_text = (TextView) view.findViewById(R.id.state_text);
                TextView xgtime_text = (TextView) view.findViewById(R.id.xgtime_text);
                name_text.setText(modle.getStaffName());

                String xgPositionStr = "";
                // Location text: a point name "Gate" with position "North" gives "Gate(North)"; a
                // position without a point name leaves the text empty.
                if (CommonUtil.notNull(modle.getxGPointName())) {
                    xgPositionStr = modle.getxGPointName();
                    if (CommonUtil.notNull(modle.getPosition())) {
                        xgPositionStr += "(" + modle.getPosition() + ")";
                    }
                }
                didian_text.setText(xgPositionStr);

                xgtime_text.setText(modle.getXgtime());
                ViewUtil.setStateText(state_text, modle.getStateName(), UnUpLoadRecordActivity.this);
            } else if ("kaoqin".equals(modle.getRecordType())) {
                view = mInflater.inflate(R.layout.item_kaoqin2, null);
                ViewUtil.setKaoqinView(modle, view, UnUpLoadRecordActivity.this);
            } else {
                view = mInflater.inflate(R.layout.item_mine_record, null);
                TextView didian_text = (TextView) view.findViewById(R.id.didian_text);
                TextView name_text = (TextView) view.findViewById(R.id.name_text);
                TextView state = (TextView) view.findViewById(R.id.state_text);
                TextView xgtime_text = (TextView) view.findViewById(R.id.xgtime_text);
                // Fallback rows use the signed-in account as the name and show the point name
                // without the position suffix.
                name_text.setText(Gloal.userModle.getAccount());
                didian_text.setText(modle.getxGPointName());
                xgtime_text.setText(modle.getXgtime());
                ViewUtil.setStateText(state, modle.getStateName(), UnUpLoadRecordActivity.this);
            }
            return view;
        }
    }

}
