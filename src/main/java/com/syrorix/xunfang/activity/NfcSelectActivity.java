/*
 * Handles NFC tag intents, both the one that started the activity and any delivered later while it
 * is in the foreground. Foreground dispatch is enabled in onResume and disabled in onPause, and
 * the SINGLE_TOP pending intent routes new tags back here through onNewIntent. Each tag is read
 * through CardManager, and a payload of "T" plus content is parsed into a patrol record. Security
 * staff whose current community matches the card's are then sent to the detail screen. Every
 * handled "T" payload finishes the activity, whether or not it opened anything.
 */
package com.syrorix.xunfang.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;

import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.NetRestClient;
import com.syrorix.xunfang.util.TimeUtil;
import com.syrorix.xunfang.xnfc.CardManager;

import java.util.Date;

import org.json.JSONException;

/**
 * NFC卡操作Activity
 */
public class NfcSelectActivity extends BaseActivity {
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private Resources res;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNfcAdapter();
    }
    /**
     * Restores the logged-in user from the session JSON saved in preferences. A parse error is
     * ignored and leaves Gloal.userModle null, which showData treats as not logged in.
     */
    private void initUser() {
        String jsonString = preferences.getString(NetRestClient.location_session_json, "");
        if(jsonString !=null && !"".equals(jsonString)){
            try {
                Gloal.userModle = AnalysisUtil.analysUser(jsonString, preferences);
            } catch (JSONException e) {}
        }
    }
    
    @Override
    protected void onResume() {
        if(nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, pendingIntent, CardManager.FILTERS, CardManager.TECHLISTS); 
        super.onResume();
    }
    private void showData(String data,String uid){

        // The global user can be null when this activity is started straight from a tag, so the
        // saved session is tried before falling back to the login screen.
        if(Gloal.userModle == null) initUser();
        if(Gloal.userModle == null){
            Intent loginActivity = new Intent(this, LoginActivity.class);
            startActivity(loginActivity);
            finish();
            return;
        }
        if(data != null){
            String[] values = data.split(CommonUtil.regx);
            // The payload must split into exactly two parts with "T" first; any other payload is
            // ignored, and the activity stays open.
            if(values.length == 2 && "T".equals(values[0])){
                String content = values[1];
                mHandler.removeCallbacks(toLogin);
                RecordModle modle = strToRecordModle(content);
                if(modle != null){
                    if(Gloal.userModle.isBaoan()){
                        // The card's community id must equal the user's current community id
                        // before the check-in detail screen opens.
                        String curCommunityId = Gloal.userModle.getCurrentCommunity().getCommunity_id();
                        if(curCommunityId.equals(modle.getCommunityid())){
                            Intent daKaIntent = new Intent(NfcSelectActivity.this, DakaDetailActivity.class);
                            daKaIntent.putExtra("dakaModle", modle);
                            startActivity(daKaIntent);
                        }else{
                            showToast("当前卡不属于您所在的小区,您没有权限使用");
                        }
                    }else{
                        showToast("您的账号不支持上传记录");
                    }
                }else{
                    showToast("数据格式不对!");
                }
                finish();
            }
        }
     }
    Runnable toLogin = new Runnable() {
        
        @Override
        public void run() {
            Intent loginActivity = new Intent(NfcSelectActivity.this, LoginActivity.class);
            startActivity(loginActivity);
            finish();
        }
    };
    private void initNfcAdapter(){
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Handles the launching intent at once, so a tag that started the activity goes through
        // the same path as later tags.
        onNewIntent(getIntent());
    }
    @Override
    protected void onPause() {
        if(nfcAdapter != null) {nfcAdapter.disableForegroundDispatch(this);}
        super.onPause();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        Parcelable tagExtra = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if(tagExtra != null){
            Tag tag = (Tag) tagExtra;
            String uid = toHex(tag.getId());
            showData((tagExtra !=null ? CardManager.load(tagExtra, res,rawMsgs): null),uid);
        }
    }
    /**
     * Writes two lowercase hex digits per byte, high nibble first. Masking before the shift avoids
     * sign extension; for example, byte -1 (0xFF) gives 0xF0 >> 4 = 15 and then 15, so the result
     * is "ff".
     */
    public static String toHex(byte[] buffer) {
        StringBuffer sb = new StringBuffer(buffer.length * 2);
        for (int i = 0; i < buffer.length; i++) {
            sb.append(Character.forDigit((buffer[i] & 0xF0) >> 4, 16));
            sb.append(Character.forDigit(buffer[i] & 0x0F, 16));
        }
        return sb.toString();
    }
    
    /**
     * Expects exactly four '&'-separated fields: community id, point id, point name and position,
     * as in "12&7&Gate&North". It then adds the staff id and the current time. String.split drops
     * trailing empty fields, so "12&7&Gate&" has three parts and yields null.
     */
    private RecordModle strToRecordModle(String content) {
        RecordModle modle = new RecordModle();
        String[] values = content.split("&");
        if(values.length == 4){
            modle.setCommunityid(values[0]);
            modle.setXgPointID(values[1]);
            modle.setxGPointName(values[2]);
            modle.setPosition(values[3]);
            modle.setUserId(Gloal.userModle.getStaffid());
            modle.setXgtime(TimeUtil.longHourSdf.format(new Date()));
        }else{
            modle = null;
        }
        return modle;
    }

}
