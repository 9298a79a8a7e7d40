/*
 * Shows one patrol punch and lets the user mark it normal or abnormal, add a remark and a camera
 * photo, then hands it to CommonUtil.uploadRecord. The RecordModle comes in the "dakaModle" extra.
 * When the screen is opened with from "MineRecord", the values already stored in the model are put
 * back into the views. picBase64 carries the photo from onActivityResult or showLocRecord to send,
 * which writes the chosen state, remark and photo into the same model before the upload. The
 * upload shows progress, closes the screen once answered, and keeps the punch locally if the
 * server does not take it.
 */
package com.syrorix.xunfang.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 打卡详情：刚扫的卡，或从列表打开的本地未上传记录（from = "MineRecord"）。设置状态、备注和照片后提交。
 */
public class DakaDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the camera; onActivityResult only reads a result that carries it.
	 */
	private static final int TAKE_PHOTO = 1;

	RecordModle modle;
	/**
	 * Base64 JPEG of the photo without line breaks. It is null until a photo is taken or a kept
	 * punch brings one, and a null or blank value makes uploadRecord send no picture.
	 */
	String picBase64;

	TextView point_name_text, position_text, time_text;
	RadioButton state_normal, state_abnormal;
	EditText remark_edit;
	ImageView photo_img;
	Button photo_btn, send_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daka_detail);
		setHeadTitle(getResources().getString(R.string.daka_title));
		setBackOnclickListener();
		// initView reads this model at once, so every caller has to set the extra.
		modle = (RecordModle) getIntent().getSerializableExtra("dakaModle");
		initView();
		if ("MineRecord".equals(getIntent().getStringExtra("from"))) {
			showLocRecord();
		}
	}

	private void initView() {
		point_name_text = (TextView) findViewById(R.id.daka_point_name);
		position_text = (TextView) findViewById(R.id.daka_position);
		time_text = (TextView) findViewById(R.id.daka_time);
		state_normal = (RadioButton) findViewById(R.id.daka_state_normal);
		state_abnormal = (RadioButton) findViewById(R.id.daka_state_abnormal);
		remark_edit = (EditText) findViewById(R.id.daka_remark);
		photo_img = (ImageView) findViewById(R.id.daka_photo);
		photo_btn = (Button) findViewById(R.id.daka_photo_btn);
		send_btn = (Button) findViewById(R.id.daka_send_btn);

		point_name_text.setText(modle.getxGPointName());
		position_text.setText(modle.getPosition());
		time_text.setText(modle.getXgtime());
		photo_btn.setOnClickListener(this);
		send_btn.setOnClickListener(this);
	}

	/**
	 * A kept punch shows what was set before; DataHelper reads empty columns as null.
	 */
	private void showLocRecord() {
		if ("0".equals(modle.getIsok())) {
			state_abnormal.setChecked(true);
		}
		if (!isValueNull(modle.getRemark())) {
			remark_edit.setText(modle.getRemark());
		}
		if (!isValueNull(modle.getPicBase64())) {
			picBase64 = modle.getPicBase64();
			// NO_WRAP matches the encoding in onActivityResult, so a stored photo decodes to the
			// same bytes.
			byte[] bytes = Base64.decode(picBase64, Base64.NO_WRAP);
			photo_img.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
			photo_img.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.daka_photo_btn:
			try {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
			} catch (ActivityNotFoundException e) {
				showToast(getResources().getString(R.string.daka_no_camera));
			}
			break;
		case R.id.daka_send_btn:
			send();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && data != null
				&& data.getExtras() != null) {
			// With no output file given, the camera returns only a small bitmap under "data"; that
			// thumbnail is what gets stored and sent.
			Bitmap bitmap = (Bitmap) data.getExtras().get("data");
			if (bitmap != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				picBase64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
				photo_img.setImageBitmap(bitmap);
				photo_img.setVisibility(View.VISIBLE);
			}
		}
	}

	private void send() {
		if (state_normal.isChecked()) {
			modle.setIsok("1");
			modle.setStateName("正常");
		} else {
			modle.setIsok("0");
			modle.setStateName("异常");
		}
		modle.setRemark(remark_edit.getText().toString());
		modle.setPicBase64(picBase64);
		List<RecordModle> list = new ArrayList<RecordModle>();
		list.add(modle);
		// Sent as a list of one. A punch opened from xg_record keeps its id, so a success deletes
		// that row and a failure updates it instead of adding a copy.
		CommonUtil.uploadRecord(this, list, true, true, true, DataHelper.getInstance(this));
	}
}
