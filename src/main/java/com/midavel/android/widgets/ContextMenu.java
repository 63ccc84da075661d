/*
 * Keeps a JSON menu description and shows its "items" array as a full-width popup list anchored at
 * the top of the page's web view. setData stores the JSON, and build turns it into a popup and
 * adapter on the UI thread, or only pushes new items into the existing adapter. show then displays
 * the popup below the action bar when it has items. show does nothing until the task posted by
 * build has created the window.
 */
package com.midavel.android.widgets;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.adapters.ContextMenuAdapter;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.web.WebViewPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextMenu {
	/**
	 * Null until build's UI-thread task first runs; show, hide, isShown and updateSize all treat
	 * null as no menu yet.
	 */
	private PopupWindow mMenuWindow;
	private ListView mListView;
	private JSONObject mData;
	/**
	 * Replaced on every full rebuild; the lighter branch of build and show both read it, so they
	 * rely on a full build having run first.
	 */
	private ContextMenuAdapter mMenuAdapter = null;

	private final AppActivity activity;
	private final WebViewPage page;
	
	public ContextMenu(AppActivity activity, WebViewPage page) {
		this.activity = activity;
		this.page = page;
	}
	
	/**
	 * Устанавливает данные для контекстного меню
	 * @param json
	 */
	public void setData(JSONObject json){
		mData = json;
	}

	/**
	 * Возвращает данные контекстного меню
	 * @return JSONObject
	 */
	public JSONObject getData() {
		return mData;
	}
	
	/**
	 * Метод инициализации объекта меню
	 */
	public void build(Boolean refresh){
		
		// A full rebuild happens when no window exists yet or the caller forces it; otherwise only
		// the item list is reloaded.
		if(mMenuWindow==null || refresh){
			
			activity.runOnUiThread(new Runnable() {
                public void run() {
                    // a menu shown by an earlier build closes
                    if (mMenuWindow != null) mMenuWindow.dismiss();
                    LayoutInflater inflater =  activity.getLayoutInflater();
                    View menu = inflater.inflate(R.layout.list_menu, null);
                    RelativeLayout layout = (RelativeLayout) menu.findViewById(R.id.menuContainer);
                    mListView = (ListView) menu.findViewById(R.id.list);
        			final DisplayInfo displayInfo = new DisplayInfo(activity);
        			
        			mMenuWindow = new PopupWindow(activity);
                    // PopupWindow needs a background drawable to react to the outside touches
                    // enabled below and close on them.
                    mMenuWindow.setBackgroundDrawable(new BitmapDrawable());
                    mMenuWindow.setTouchable(true);
                    mMenuWindow.setOutsideTouchable(true);
                    mMenuWindow.setFocusable(true);
                    
                    // Called only after mMenuWindow is assigned, because updateSize does nothing
                    // while the window is null.
                    updateSize(displayInfo);
        			
        			/* Если нажал на пустое место в меню закрываем его */
        			layout.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					mMenuWindow.dismiss();
        				}
        			});
        			mMenuAdapter = new ContextMenuAdapter(activity, page);
        			JSONArray menuItems = null;
        			try {
        				// If "items" is missing or is not an array, menuItems stays null and the
        				// adapter is given null.
        				menuItems = mData.getJSONArray("items");
        			} catch (JSONException e) {
        				e.printStackTrace();
        			}
                    mMenuWindow.setContentView(menu);
        			mMenuAdapter.setData(menuItems);
        			mListView.setAdapter(mMenuAdapter);

        			mMenuWindow.setAnimationStyle(R.style.Animation);
                }
			});
		}else{
			// The adapter is changed on the UI thread, where its list reads it.
			activity.runOnUiThread(() -> {
				JSONArray menuItems = null;
				try {
					menuItems = mData.getJSONArray("items");
					mMenuAdapter.setData(menuItems);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mMenuAdapter.notifyDataSetChanged();
			});
		}
	}
	
	public void show() {
		// Nothing happens when there is no window, when it is already open, or when the adapter
		// holds zero items.
		if (mMenuWindow != null && !mMenuWindow.isShowing() && mMenuAdapter.getData().length() > 0) {
			activity.runOnUiThread(() -> {
				mMenuWindow.setAnimationStyle(R.style.Animation);

				int posY = 0;
				if(activity.getSupportActionBar().isShowing()){
					// For example, a 24 px status bar and a 56 px action bar give posY = 80, so
					// the menu opens just under both bars.
					posY = activity.displayInfo.getStatusBarHeight() + activity.getSupportActionBar().getHeight();
				}
				mMenuWindow.showAtLocation(page.getFragment().getWeb(), Gravity.TOP, 0, posY);
			});
		}
	}

	public void hide() {
		if(mMenuWindow!=null && mMenuWindow.isShowing())
			mMenuWindow.dismiss();
	}

	public boolean isShown() {
		return (mMenuWindow!=null && mMenuWindow.isShowing());
	}

	public void refresh() {
		hide();
		// hide dismisses first, so show's isShowing check passes and the window reopens with
		// current content.
		show();
	}

	public void updateSize(DisplayInfo displayInfo) {
		if(mMenuWindow != null){
			mMenuWindow.setWidth(displayInfo.getWidth());
			int height = 0;
			if(activity.getSupportActionBar().isShowing()){
				height = displayInfo.getStatusBarHeight() + activity.getSupportActionBar().getHeight();
			}
			// For example, a 1920 px display with 80 px of bars gives a 1840 px tall menu; with
			// the action bar hidden, the full display height is used.
			mMenuWindow.setHeight(displayInfo.getHeight() - height);
		}
	}
}
