/*
 * Shows the user's patrol records in a pull-to-refresh list and switches between three sources
 * chosen from a popup. Type 0 reads locally stored records from the database, type 1 pulls patrol
 * logs from the server page by page, and type 2 pulls attendance logs the same way. Server pages
 * are cached per type in dataMap, so switching back to a type reuses what was loaded. Pull-down
 * drops that cache entry and refetches page 1, while pull-up appends the next page. Responses only
 * redraw the list when their type still equals currentType, and a broadcast receiver refreshes the
 * local list.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.R;
import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.CommunityModle;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.DensityUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;
import com.syrorix.xunfang.util.PageModle;
import com.syrorix.xunfang.util.ViewUtil;
import com.syrorix.xunfang.view.XGPopupWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的巡更记录
 */
public class MineRecordActivity extends BaseActivity implements View.OnClickListener, XGPopupWindow.SelectCallback{
    PullToRefreshListView listView;
    RecordAdapter recordAdapter;
    LinearLayout right_btn;
    XGPopupWindow popwindow;
    View contentView;
    /**
     * Cached server pages per record type, keyed by the type number as a string, such as "1" or
     * "2". Local type 0 is never stored here, so loadMoreData(0) always falls back to loadData.
     */
    Map<String, PageModle<RecordModle>> dataMap = new HashMap<String, PageModle<RecordModle>>();
    /**
     * Type currently on screen: 0 local, 1 patrol log, 2 attendance. It starts at 1 to match the
     * first loadData call in onCreate, and async callbacks compare against it before redrawing.
     */
    int currentType = 1;
    UpdateLocRecord locRecord;
    /**
     * Local records last read from the database; item clicks in the local view index into this
     * list, so it must match what the adapter shows.
     */
    List<RecordModle> benDilist;
    DataHelper dataHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = mInflater.inflate(R.layout.activity_mine_record, null);
        setContentView(contentView);
        setHeadTitle(getResources().getString(R.string.main_xungeng));
        setBackOnclickListener();
        // The helper is needed before any type 0 load reads records through it.
        dataHelper = DataHelper.getInstance(this);
        // Views must exist before listeners attach to them and before loadData touches listView
        // and the adapter.
        initView();
        initListener();
        loadData(1,true);
        locRecord = new UpdateLocRecord();
        // The receiver listens for Gloal.UPDATE_LOC_RECORD and is unregistered in onDestroy, which
        // checks it for null first.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Gloal.UPDATE_LOC_RECORD);
        registerReceiver(locRecord, filter);
    }
    
    @Override
    protected void onDestroy() {
        if(locRecord != null){
            unregisterReceiver(locRecord);
        }
        super.onDestroy();
    }

    /**
     * Maps a record type to its header title: 0 local, 1 patrol, 2 attendance; any other value
     * leaves the title unchanged. loadData calls it so the title follows each switch.
     */
    private void setHeadTitle(int type){
        //本地,记录,考勤
        if(type == 0) {
            setHeadTitle(getResources().getString(R.string.menu_bendi));
        }else if(type == 1) {
            setHeadTitle(getResources().getString(R.string.menu_xungeng));
        }else if(type == 2) {
            setHeadTitle(getResources().getString(R.string.menu_kaoqin));
        }
    }
    private void initListener() {
        right_btn.setOnClickListener(this);
        popwindow.setSelectCallback(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Dropping the cached page forces loadData past its cache check into a fresh page
                // 1 request, without the full-screen loading view.
                dataMap.remove(currentType+"");
                loadData(currentType,false);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMoreData(currentType);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only local records open the detail screen. The position is reduced by one to
                // skip the refresh header the list counts at index 0, so tapping the first record
                // (position 1) opens benDilist.get(0).
                if(currentType == 0){
                    if(benDilist != null && benDilist.size() >0){
                        RecordModle modle = benDilist.get(position-1);
                        Intent dakaIntent = new Intent(MineRecordActivity.this ,DakaDetailActivity.class);
                        dakaIntent.putExtra("from", "MineRecord");
                        dakaIntent.putExtra("dakaModle", modle);
                        startActivity(dakaIntent); 
                    }
                }
            }
        });
        
    }

    /**
     * A null page list leaves the view and the refresh state untouched. Otherwise the adapter
     * takes the page's list by reference, so records later appended to that list show up on the
     * next notifyDataSetChanged.
     */
    private void showListView(final PageModle<RecordModle> page,final int type){
        List<RecordModle> list = page.getList();
        if(list != null){
            hideLoadingView();
            listView.setVisibility(View.VISIBLE);
            recordAdapter.list=list;
            recordAdapter.notifyDataSetChanged();
            // Finishing the refresh and setting the mode after 500 ms lets the pull animation
            // settle first. Local data disables pulling entirely, and server data allows pull-up
            // only while page.isMore() reports more pages.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    listView.onRefreshComplete();
                    if(type == 0){
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        return;
                    }
                    if(page.isMore()){
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }else{
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }
            }, 500);
        }
    }
    /**
     * Requests the page after the cached one for the given type; for example, a cached page 2
     * leads to a request for page 3. Results are appended to the cached list and the paging info
     * is updated from the response. With no cached page, it falls back to a full first load with
     * the loading view, and type 0 has no request branch here.
     */
    private void loadMoreData(final int type) {
        PageModle<RecordModle> pageModle=null;
        if(dataMap.containsKey(type+"")){
            pageModle=dataMap.get(type+"");
        }
        if(pageModle != null){
            if(type == 1){
                RequestParams params = new RequestParams();
                // Only security-staff users send their staff id as the object id, which scopes the
                // patrol log to them.
                if(Gloal.userModle.isBaoan())
                params.put(NetRestClient.parameter_objectid, Gloal.userModle.getStaffid());
                params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
                params.put(NetRestClient.parameter_page, pageModle.getPage()+1);
                params.put(NetRestClient.parameter_perpage, NetRestClient.pageSize);
                CommunityModle curCommunity = Gloal.userModle.getCurrentCommunity();
                if(curCommunity != null){
                    params.put(NetRestClient.parameter_communityid, curCommunity.getCommunity_id()+"");
                }
                // Every failure path ends the refresh so the pull indicator does not stay
                // spinning.
                NetRestClient.get(this, NetRestClient.interface_xglog, params,new MyJsonHttpResponseHendler(this){
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                        hideLoadingView();
                        listView.onRefreshComplete();
                        super.onFailure(statusCode, headers, responseBody, e);
                    }
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        hideLoadingView();
                        try {
                            if(AnalysisUtil.isSuccess2(response)){
                                List<RecordModle> mList = AnalysisUtil.getRecordList(response.getJSONArray("data"));
                                // The cache is read again because a pull-down may have removed
                                // this type's entry while the request was in flight. In that case
                                // the result is dropped instead of being appended to a page that
                                // no longer exists.
                                PageModle<RecordModle> mPage = dataMap.get(type+"");
                                if(mPage == null) { listView.onRefreshComplete(); return; }
                                mPage.getList().addAll(mList);
                                AnalysisUtil.setPageInfo(mPage, response);
                                dataMap.put(type+"", mPage);
                                // The page is cached either way, but it is only drawn if the user
                                // has not switched to another type meanwhile.
                                if(type == currentType) showListView(mPage,type);
                            }else{
                                listView.onRefreshComplete();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listView.onRefreshComplete();
                        }
                        super.onSuccess(statusCode, headers, response);
                    }
                });
            }else if(type == 2){//考勤
                RequestParams params = new RequestParams();
                CommunityModle curCommunity = Gloal.userModle.getCurrentCommunity();
                if(curCommunity != null){
                    params.put(NetRestClient.parameter_communityid, curCommunity.getCommunity_id()+"");
                }
                // For attendance, security staff send their staff id as the staff list filter. The
                // object id below is sent for every user in this next-page request.
                if(Gloal.userModle.isBaoan())
                params.put(NetRestClient.parameter_Stafflist, Gloal.userModle.getStaffid());
                params.put(NetRestClient.parameter_page, pageModle.getPage()+1);
                params.put(NetRestClient.parameter_perpage, NetRestClient.pageSize);
                params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
                params.put(NetRestClient.parameter_objectid, Gloal.userModle.getStaffid());

                NetRestClient.get(this, NetRestClient.interface_schedulelog, params,new MyJsonHttpResponseHendler(this){
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                        hideLoadingView();
                        listView.onRefreshComplete();
                        super.onFailure(statusCode, headers, responseBody, e);
                    }
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        hideLoadingView();
                        try {
                            if(AnalysisUtil.isSuccess2(response)){
                                List<RecordModle> mList = AnalysisUtil.getScheduleLogList(response.getJSONArray("data"));
                                PageModle<RecordModle> mPage = dataMap.get(type+"");
                                if(mPage == null) { listView.onRefreshComplete(); return; }
                                mPage.getList().addAll(mList);
                                AnalysisUtil.setPageInfo(mPage, response);
                                dataMap.put(type+"", mPage);
                                if(type == currentType) showListView(mPage,type);
                            }else{
                                listView.onRefreshComplete();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listView.onRefreshComplete();
                        }
                        super.onSuccess(statusCode, headers, response);
                    }
                });
            }

        }else{
            loadData(type,true);
        }
    }

    /**
     * Sets the title, then handles type 0 synchronously from the database and types 1 and 2 from
     * the cache or a page 1 request. showLoading only has an effect on the network path, where it
     * hides the list and shows the loading view until a response arrives.
     */
    private void loadData(final int type,boolean showLoading) {
        setHeadTitle(type);
        PageModle<RecordModle> pageModle=null;
        if(type == 0){
            PageModle<RecordModle> pageModle2 = new PageModle<RecordModle>();
            
            // Reads the current staff member's stored records; the result is kept in benDilist so
            // item clicks can find the tapped record.
            benDilist = dataHelper.record_select(Gloal.userModle.getStaffid());
            pageModle2.setList(benDilist);
            showListView(pageModle2,type);
        }else{
            if(dataMap.containsKey(type+"")){pageModle=dataMap.get(type+"");}
            // A cached page with an empty or null list counts as missing, so a type with no
            // records is fetched again on every switch.
            if(pageModle != null && pageModle.getList() != null && pageModle.getList().size() > 0){
                showListView(pageModle,type);
            }else{
                if(showLoading){
                    listView.setVisibility(View.INVISIBLE);
                    showLoadingView();
                }
                if(type == 1){
                    RequestParams params = new RequestParams();
                    if(Gloal.userModle.isBaoan())
                        params.put(NetRestClient.parameter_objectid, Gloal.userModle.getStaffid());
                        
                    params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
                    params.put(NetRestClient.parameter_page, "1");
                    params.put(NetRestClient.parameter_perpage, NetRestClient.pageSize);
                    CommunityModle curCommunity = Gloal.userModle.getCurrentCommunity();
                    if(curCommunity != null){
                        params.put(NetRestClient.parameter_communityid, curCommunity.getCommunity_id()+"");
                    }
                    NetRestClient.get(this, NetRestClient.interface_xglog, params,new MyJsonHttpResponseHendler(this){
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                            hideLoadingView();
                            listView.onRefreshComplete();
                            super.onFailure(statusCode, headers, responseBody, e);
                        }
                        // Array responses are not parsed here and go straight to the base handler.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            super.onSuccess(statusCode, headers, response);
                        }
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            hideLoadingView();
                            try {
                                if(AnalysisUtil.isSuccess2(response)){
                                    List<RecordModle> mList = AnalysisUtil.getRecordList(response.getJSONArray("data"));
                                    // A first-page response replaces any cached page for the type
                                    // instead of appending to it.
                                    PageModle<RecordModle> mPage = new PageModle<RecordModle>();
                                    mPage.setList(mList);
                                    AnalysisUtil.setPageInfo(mPage, response);
                                    dataMap.put(type+"", mPage);
                                    if(type == currentType) showListView(mPage,type);
                                }else{
                                    listView.onRefreshComplete();
                                    // When the server reports failure, its "message" field is
                                    // shown. A missing field throws JSONException, which only ends
                                    // the refresh.
                                    showToast(response.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listView.onRefreshComplete();
                            }
                            super.onSuccess(statusCode, headers, response);
                        }
                    });
                }else if(type == 2){//考勤
                    RequestParams params = new RequestParams();
                    CommunityModle curCommunity = Gloal.userModle.getCurrentCommunity();
                    if(curCommunity != null){
                        params.put(NetRestClient.parameter_communityid, curCommunity.getCommunity_id()+"");
                    }
                    if(Gloal.userModle.isBaoan())
                    params.put(NetRestClient.parameter_Stafflist, Gloal.userModle.getStaffid());
                    params.put(NetRestClient.parameter_page, "1");
                    params.put(NetRestClient.parameter_perpage, NetRestClient.pageSize);
                    params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
                    
                    NetRestClient.get(this, NetRestClient.interface_schedulelog, params,new MyJsonHttpResponseHendler(this){
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                            hideLoadingView();
                            listView.onRefreshComplete();
                            super.onFailure(statusCode, headers, responseBody, e);
                        }
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            hideLoadingView();
                            try {
                                if(AnalysisUtil.isSuccess2(response)){
                                    List<RecordModle> mList = AnalysisUtil.getScheduleLogList(response.getJSONArray("data"));
                                    PageModle<RecordModle> mPage = new PageModle<RecordModle>();
                                    mPage.setList(mList);
                                    AnalysisUtil.setPageInfo(mPage, response);
                                    dataMap.put(type+"", mPage);
                                    if(type == currentType) showListView(mPage,type);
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
                    });
                }
            }
        }
    }
    
    private void initView() {
        // The popup is anchored to the root content view, and its size argument is converted from
        // 118 dp to pixels for the screen density.
        popwindow=new XGPopupWindow(this, contentView, getResources().getString(R.string.menu_xungeng), DensityUtil.dip2px(this, 118));
        right_btn=(LinearLayout) findViewById(R.id.right_btn);     
        listView=(PullToRefreshListView) findViewById(R.id.listView);
        recordAdapter=new RecordAdapter();
        listView.setAdapter(recordAdapter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.right_btn:
                // The value is 4 dp converted to pixels and is passed as the first argument when
                // the popup is shown under the tapped button.
                int windowWidth = DensityUtil.dip2px(this, 4);
                popwindow.showUsersPopupWindow(windowWidth, v);
                break;
        }
    }

    /**
     * Popup selection callbacks set currentType before loading, so responses still in flight for
     * the previous type are cached but not drawn.
     */
    @Override
    public void benDi() {
        currentType=0;
        loadData(0,true);
    }

    @Override
    public void jiLu() {
        currentType=1;
        loadData(1,true);
    }

    @Override
    public void kaoQin() {
        currentType=2;
        loadData(2,true);
    }
    /**
     * Adapter whose list is assigned directly by showListView; a null list yields zero rows.
     */
    class RecordAdapter extends BaseAdapter{
        List<RecordModle> list;
        @Override
        public int getCount() {
            return list != null ? list.size() : 0 ;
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
            View view = null;
            RecordModle modle = getItem(position);
            if("jilu".equals(modle.getRecordType())){
                view = mInflater.inflate(R.layout.item_mine_record, null);
                TextView didian_text = (TextView) view.findViewById(R.id.didian_text);
                TextView name_text = (TextView) view.findViewById(R.id.name_text);
                TextView state_text = (TextView) view.findViewById(R.id.state_text);
                TextView xgtime_text = (TextView) view.findViewById(R.id.xgtime_text);
                name_text.setText(modle.getStaffName());
                String xgPositionStr="";
                // The position is appended only when a point name exists; for example, point
                // "Gate" with position "North" gives "Gate(North)", and a blank name leaves the
                // location empty.
                if(CommonUtil.notNull(modle.getxGPointName())){
                    xgPositionStr=modle.getxGPointName();
                    if(CommonUtil.notNull(modle.getPosition()))xgPositionStr+="("+modle.getPosition()+")";
                }
                didian_text.setText(xgPositionStr);
                xgtime_text.setText(modle.getXgtime());
                ViewUtil.setStateText(state_text, modle.getStateName(),MineRecordActivity.this);
            }else if("kaoqin".equals(modle.getRecordType())){
                view = mInflater.inflate(R.layout.item_kaoqin2, null);
                ViewUtil.setKaoqinView(modle, view,MineRecordActivity.this);
            }else{
                view = mInflater.inflate(R.layout.item_mine_record, null);
                TextView didian_text = (TextView) view.findViewById(R.id.didian_text);
                TextView name_text = (TextView) view.findViewById(R.id.name_text);
                TextView state = (TextView) view.findViewById(R.id.state_text);
                TextView xgtime_text = (TextView) view.findViewById(R.id.xgtime_text);
                name_text.setText(Gloal.userModle.getAccount());
                didian_text.setText(modle.getxGPointName());
                xgtime_text.setText(modle.getXgtime());
                ViewUtil.setStateText(state, modle.getStateName(),MineRecordActivity.this);
            }
            return view;
        }
        
    }
    /**
     * Receiver for Gloal.UPDATE_LOC_RECORD, registered for the activity's lifetime.
     */
    class UpdateLocRecord extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the local list without the loading view whenever a local record is updated,
            // when the local list is the one shown.
            if(currentType == 0) loadData(0, false);
        }
        
    }
}
