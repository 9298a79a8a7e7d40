/*
 * Shows a dropdown menu of labels taken from string resources and reports which one the user
 * picks. The constructor fills the list, adding the first label only when Gloal.userModle is set
 * and isBaoan() is true. showUsersPopupWindow creates the PopupWindow on first use and then reuses
 * it, dimming contentLayout while the popup is open. A click stores the chosen label in the static
 * mCurKey, closes the popup and calls the matching SelectCallback method. ListAdapter highlights
 * the row whose label equals mCurKey.
 */
package com.syrorix.xunfang.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.modle.Gloal;

import java.util.ArrayList;
import java.util.List;

public class XGPopupWindow {

	List<String> list = new ArrayList<String>();
	Context ctx;
	LayoutInflater inflater;
	PopupWindow  mPopWin;
	View showView,tempView;
	ListView rootList;
	int viewWidth;
	View contentLayout;
	public final static int BENDI = 0;
	public final static int JILU = 1;
	public final static int KAOQIN = 2;
	/**
	 * Static, so it is shared by every instance, and each constructor call overwrites it with
	 * curKey.
	 */
	public static String mCurKey;
	
	public interface SelectCallback{
		public void benDi();
		public void jiLu();
		public void kaoQin();
	}
	
	SelectCallback selectCallback;
	
	//组合的具体适配器
	ListAdapter adapter ;
	
	PopupWindow myPopupWindow = null;

	
	
	public XGPopupWindow(Context con , View contentLayout, String curKey , int viewWidth) {
		ctx = con;
		inflater = LayoutInflater.from(con);
		this.contentLayout = contentLayout;
		mCurKey = curKey;
		this.viewWidth = viewWidth;
		
		showView = inflater.inflate(R.layout.menu_alter, null);
		rootList = (ListView) showView.findViewById(R.id.menu_list);
		if (Gloal.userModle!=null && Gloal.userModle.isBaoan()) {
			list.add(con.getResources().getString(R.string.menu_bendi));
		}
		list.add(con.getResources().getString(R.string.menu_xungeng));
		list.add(con.getResources().getString(R.string.menu_kaoqin));
		
		adapter = new ListAdapter();
		rootList.setAdapter(adapter);
		
	}
	
	public List<String> getList() {
		return list;
	}

	/**
	 * The adapter and the click handler both read this field when they run, so they use the
	 * replacement list.
	 */
	public void setList(List<String> list) {
		this.list = list;
	}

	public SelectCallback getSelectCallback() {
		return selectCallback;
	}

	public void setSelectCallback(SelectCallback selectCallback) {
		this.selectCallback = selectCallback;
	}

	
	public void showUsersPopupWindow(int width, View dropView){
		rootList.setDivider(null);
		if (mPopWin ==null) {
			// The width comes from the constructor's viewWidth, not from the width argument. The
			// last argument makes the popup focusable.
			mPopWin = new PopupWindow(showView,viewWidth,ViewGroup.LayoutParams.WRAP_CONTENT,true);
			// A non-null background lets the popup close on outside touches and the back key.
			mPopWin.setBackgroundDrawable(new BitmapDrawable());
			
			rootList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, 
						int position, long id) {
					
					String key = list.get(position);
					mCurKey = key;
					
					// Dismissing fires the dismiss listener, which restores contentLayout's alpha.
					// The refresh makes the new key show as highlighted.
					mPopWin.dismiss();
					adapter.notifyDataSetChanged();
					if (selectCallback!=null) {
							// The label text is matched against the resource strings. A label that
							// matches none of them calls no callback.
							if (ctx.getResources().getString(R.string.menu_bendi).equals(key)) {
								selectCallback.benDi();
							}else if (ctx.getResources().getString(R.string.menu_xungeng).equals(key)) {
								selectCallback.jiLu();
							}else if (ctx.getResources().getString(R.string.menu_kaoqin).equals(key)) {
								selectCallback.kaoQin();
							}
					}
				}
			});
			
			mPopWin.setOnDismissListener( new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// View.setAlpha exists only from API 11, which is what isAndroid4 checks for.
					if (isAndroid4()) {
						contentLayout.setAlpha(1f);
					}
				}
			});
		}
		if (isAndroid4()) {
			contentLayout.setAlpha(0.4f);
		}
		mPopWin.update();
		// The popup opens below dropView, shifted right by half of width and down by 1 pixel.
		mPopWin.showAsDropDown(dropView,width/2,1);
	}
	
	public boolean isAndroid4(){
			return (Build.VERSION.SDK_INT>=11) ? true:false;
	}
	
	/**
	 * Applies the highlighted colors and keeps the row in tempView.
	 */
	private void selectView(View mView) {
		TextView menu = (TextView) mView.findViewById(R.id.menu_name);
		mView.setBackgroundColor(ctx.getResources().getColor(R.color.bule));
		menu.setTextColor(ctx.getResources().getColor(R.color.white));
		tempView = mView;
	}
	
	private void unselectView(View mView) {
		TextView menu = (TextView) mView.findViewById(R.id.menu_name);
		mView.setBackgroundColor(ctx.getResources().getColor(R.color.white));
		menu.setTextColor(ctx.getResources().getColor(R.color.text_black));
	}
	
	
	
	//组合适配器
	class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reuses the recycled row if there is one and inflates a new one only when there is
			// none.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.menu_item, null);
			}
			TextView menu = (TextView) convertView.findViewById(R.id.menu_name);
			menu.setText(list.get(position));
			String key = list.get(position);
			// Both branches set colors because a recycled row keeps its old ones. For example, if
			// mCurKey equals the menu_kaoqin label, that row is blue with white text and every
			// other row is white with black text.
			if (key.equals(mCurKey)) {
				convertView.setBackgroundColor(ctx.getResources().getColor(R.color.bule));
				menu.setTextColor(ctx.getResources().getColor(R.color.white));
			}else {
				convertView.setBackgroundColor(ctx.getResources().getColor(R.color.white));
				menu.setTextColor(ctx.getResources().getColor(R.color.text_black));
			}
			return convertView;
		}
	}
}
