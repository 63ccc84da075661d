/*
 * A list screen: it picks an adapter type from its TableSettings, inflates the list layout, and
 * wires pull-to-refresh, a search filter, an alphabet side bar and a bottom options panel. It then
 * starts a DataDownloader whose results go to the adapter. setSettings must be called before
 * onCreateView, because init and createAdapter read the settings. Any code can ask for a list to
 * reload by id through a static subject; each instance listens for its own id until onDestroyView.
 * Buttons built here pass the selection to the parent web fragment's JavaScript callback.
 */
package com.midavel.android.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.adapters.BXAlphabetListAdapter;
import com.midavel.android.adapters.ListAdapter;
import com.midavel.android.adapters.ListExtendAdapter;
import com.midavel.android.adapters.ListMultipleAdapter;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.classes.DataDownloader;
import com.midavel.android.functional.Fn;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.utils.RxUtils;
import com.midavel.android.view.BitrixProgressBar;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.SideBar;
import com.midavel.android.widgets.TableLetter;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.fragment.RoboListFragment;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;
import rx.subjects.Subject;

public class ListFragment extends RoboListFragment
		implements ListAdapter.WorkdataUpdateListener {

	/**
	 * Shared by all instances. A PublishSubject only reaches instances subscribed at the moment
	 * reloadData is called; earlier requests are not replayed.
	 */
	private static final Subject<String, String> dataReloadListIds = PublishSubject.create();

	/** The data URL of each list id the app has opened (see WebUtils.removeTableCache). */
	private static final Map<String, String> dataUrls = new ConcurrentHashMap<>();

	private TableSettings mSettings;

	/**
	 * Built in init, re-read from the list fragment in onViewCreated, and set to null in
	 * onDestroyView.
	 */
	public ListAdapter mListAdapter = null;
	protected AppActivity mAppActivity;
	private WebViewFragment parent = null;

	private Option<ListAdapter.OnItemClickListener> onItemClickListener = Option.none();

	/**
	 * A ReplaySubject, so a late subscriber to getOnCategorySelect still receives every category
	 * chosen earlier. It is fed from the adapter in init.
	 */
	private final Subject<String, String> onCategorySelect = ReplaySubject.create();

	public Observable<String> getOnCategorySelect() {
		return onCategorySelect;
	}

	/**
	 * The panel of this instance's view, set in onViewCreated.
	 */
	private LinearLayout optionsPanel;
	/**
	 * The single button currently shown in optionsPanel; adding a new one detaches this one first.
	 */
	View optionsButton;
	SwipeRefreshLayout refresh;

	/**
	 * Only an instance whose settings id equals listId reloads; unknown ids do nothing.
	 */
	public static void reloadData(String listId) {
		dataReloadListIds.onNext(listId);
	}

	/**
	 * Null until some instance with this id has run init; the entry is kept after that instance is
	 * destroyed.
	 */
	public static String getDataUrl(String listId) {
		return dataUrls.get(listId);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The panel is resized only while shown, so its height follows the action bar size of the
		// new configuration.
		if (optionsPanel.getVisibility() == View.VISIBLE) {
			final TypedValue tv = new TypedValue();
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Fallback of 50 pixels, used when the theme does not resolve actionBarSize.
					int optionsPanelHeight = 50;
					if (AppActivity.instance.getTheme().resolveAttribute(
							android.R.attr.actionBarSize, tv, true)) {
						// Converts the theme dimension to pixels; for example, 56dp at density 2.0
						// gives 112 px.
						optionsPanelHeight = TypedValue.complexToDimensionPixelSize(
								tv.data, getResources().getDisplayMetrics());
					}
					optionsPanel.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, optionsPanelHeight));
				}
			});

		}
	}

	public void finalize() throws Throwable {
		super.finalize();
	}

	protected void init() {
		if (mAppActivity == null) {
			mAppActivity = AppActivity.instance;
		}

		final ListAdapter adapter = this.createAdapter();
		adapter.setSettings(mSettings);
		adapter.onCategorySelect().subscribe(onCategorySelect);
		// getId is an Option. With no id, no URL is recorded and no subscription is made, so
		// reloadData can never reach this list.
		dataReloadListIdSubscription = mSettings.getId().map(myListId -> {
				dataUrls.put(myListId, mSettings.getUrl());
				return dataReloadListIds.subscribe(RxUtils.onNextSubscriber(listId -> {
					if (myListId.equals(listId)) {
						reloadData();
					}
				}));
		});

		this.mListAdapter = adapter;
		// Applies any listener given to setOnItemClickListener before the adapter existed.
		this.mListAdapter.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Drops the adapter's cache, then downloads again from the settings URL, with the adapter as
	 * listener. Unlike the first load in onViewCreated, it passes no table data.
	 */
	private void reloadData() {
		mListAdapter.removeCache();
		final DataDownloader downloader = new DataDownloader();
		downloader.setUseCache(this.mListAdapter.getSettings().isCache());
		downloader.setUrl(this.mListAdapter.getSettings().getUrl());
		downloader.addListener(this.mListAdapter);

		downloader.execute();
	}

	protected ListAdapter createAdapter() {
		ListAdapter adapter;
		final String type = mSettings.getTableType();

		// Mark mode wins over table type. A mark-mode list of type "files" still gets
		// ListMultipleAdapter, and "files" is matched ignoring case.
		if(mSettings.isMarkMode()) {
			adapter = new ListMultipleAdapter(this, mAppActivity);
		} else {
			if(type.equalsIgnoreCase("files")) {
				adapter = new ListExtendAdapter(this, mAppActivity);
			} else  {
				if (mSettings.isUseAlphabet()) {
					adapter = new BXAlphabetListAdapter(this, mAppActivity);
				} else {
					adapter = new ListAdapter(this, mAppActivity);
				}
			}
		}

		return adapter;
	}

	public void setOnItemClickListener(Option<ListAdapter.OnItemClickListener> onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
		// If an adapter already exists it receives the new listener now; otherwise init applies
		// the stored value later.
		Fn.ifSome(Option.option(mListAdapter), (ListAdapter listAdapter, Option<ListAdapter.OnItemClickListener> option) ->
				listAdapter.setOnItemClickListener(option), onItemClickListener);
	}

	public WebViewFragment getParent() {
		return parent;
	}
	public void setParent(WebViewFragment parent) {
		this.parent = parent;
	}

	/**
	 * Pull-to-refresh work: it waits 1.5 s off the UI thread, starts a fresh download into the
	 * adapter, and then on the UI thread notifies the list and stops the spinner.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				// An interrupt just ends the wait early; the reload still happens.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			final ListAdapter adapter = (ListAdapter) getListAdapter();
			if(adapter != null) {
				adapter.removeCache();
				final DataDownloader downloader = new DataDownloader();
				downloader.setUseCache(adapter.getSettings().isCache());
				downloader.setUrl(adapter.getSettings().getUrl());
				downloader.addListener(adapter);

				downloader.execute();
			}

			return new String[0];
		}

		@Override
		protected void onPostExecute(String[] result) {
			final ListAdapter adapter = (ListAdapter) getListAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
				// The spinner is stopped only when an adapter is present.
				if(refresh != null)
					refresh.setRefreshing(false);
			}
			super.onPostExecute(result);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Runs before inflation so the adapter exists by the time onViewCreated attaches it.
		init();

		return inflater.inflate(R.layout.list_fragment, container,
				false);
	}
	private Option<Subscription> dataReloadListIdSubscription = Option.none();

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Skips all setup when init found no activity instance.
		if (mAppActivity == null) {
			return;
		}

		ViewGroup searchView = null;
		if(getSettings().isSearchFieldShowing()) {
			searchView = attachSearchView();
		}
		if(mListAdapter != null) {
			setListAdapter(mListAdapter);
		}

		// From here on, mListAdapter is whatever adapter the list fragment holds.
		mListAdapter = (ListAdapter) getListAdapter();
		final View bottom = view.findViewById(R.id.radioGroupPanel);
		mListAdapter.setBottomView((ViewGroup) bottom);
		optionsPanel = (LinearLayout) view.findViewById(R.id.optionsPanel);
		AppConfig.ControllerSettings.ToolbarBackground toolbarBackgroundConfig =
				mAppActivity.getAppConfig().controllerSettings.toolbarBackground;
		final Drawable toolbarBackground = AppConfig.createBackgroundConsideringLargeScreens(
				mAppActivity.getResources(),
				toolbarBackgroundConfig.color,
				toolbarBackgroundConfig.image,
				toolbarBackgroundConfig.imageLarge);
		AndroidCompatibility.setViewBackground(bottom, toolbarBackground);

		refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		String stringColors = AppActivity.instance.getAppConfig().pullDown.arrowColor;

		//transform  string "#000000,#008080,#808000" in array
		String [] arrayColors = stringColors.split(",");
		int [] resultArrayColors = new int[arrayColors.length];

		for (int i = 0; i < arrayColors.length; i++) {
			int currentColor = Color.parseColor(arrayColors[i].trim());
			resultArrayColors[i] = currentColor;
		}

		refresh.setColorSchemeColors(resultArrayColors);

		final ListView list = (ListView) view.findViewById(android.R.id.list);

		list.setAdapter(this.getListAdapter());

		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh.setRefreshing(true);
				(new GetDataTask()).execute();
			}
		});

		// In mark mode, the settings' isMultiple flag chooses between multiple and single choice.
		if(mListAdapter.getSettings().isMarkMode()) {
			list.setDividerHeight(0);
			list.setDivider(new ColorDrawable(Color.parseColor("#000000")));
			if (mListAdapter.getSettings().isMultiple()) {
				list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			} else {
				list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			}
		}
		view.setBackgroundColor(Color.GRAY);
		if (getSettings().isSearchFieldShowing() && searchView != null) {
			final EditText search = (EditText) searchView.findViewById(R.id.search);
			final Button cancel = (Button) searchView.findViewById(R.id.cancel_button);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					search.clearFocus();
					cancel.setVisibility(View.INVISIBLE);
					InputMethodManager imm = (InputMethodManager) mAppActivity
							.getApplicationContext()
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
					// Clearing the text fires onTextChanged, which resets the filter and hides the
					// cancel button.
					search.setText("");

				}
			});
			search.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {

				}

				@Override
				public void onTextChanged(CharSequence str, int start, int before, int count) {
					try {
						cancel.setVisibility((str.length() > 0? View.VISIBLE: View.INVISIBLE));
						final ListAdapter adapter = (ListAdapter) getListAdapter();
						// The filter text is lower-cased. Any exception is printed and swallowed,
						// so typing does not crash the screen.
						adapter.getFilter().filter(str.toString().toLowerCase());
					} catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
		}

		BitrixProgressBar pb = (BitrixProgressBar)view.findViewById(R.id.LoadingIndicator);
		pb.setColor(mAppActivity.getAppConfig().controllerSettings.progressBarColor);
		mListAdapter.setIndicator(pb);
		// Read later by the data observer and by onFiltering.
		indexBar = (SideBar) view.findViewById(R.id.sideBar);

		mListAdapter.setDataFilter("");
		// The adapter reports filtering to onFiltering, which hides the side bar while a filter is
		// active.
		mListAdapter.setFilterListener(this);
		this.getListView().setOnScrollListener(mListAdapter);

		final ListAdapter _adapter = this.mListAdapter;
		this.mListAdapter.registerDataSetObserver(new DataSetObserver() {
			// Index letters are refreshed only when a category is selected. A list that uses the
			// alphabet has its side bar shown again if it was GONE.
			public void onChanged() {
				if(_adapter.getCurrentCategory() != null) {
					indexBar.setLetters(_adapter.getIndexData());
				}

				if(_adapter.getSettings().isUseAlphabet()) {
					if(indexBar.getVisibility() == View.GONE) {
						indexBar.setVisibility(View.VISIBLE);
					}
					indexBar.invalidate();
				}
				super.onChanged();
			};
			public void onInvalidated() {
				if(_adapter.getSettings().isUseAlphabet()) {
					if(_adapter.getCurrentCategory() != null) {
						indexBar.setLetters(_adapter.getIndexData());
					}
					indexBar.invalidate();
				}
				super.onInvalidated();
			};
		});
		indexBar.setLetter((TableLetter) view.findViewById(R.id.TableLetter));
		indexBar.setListView(this.getListView(), (ListAdapter) this.getListAdapter());

		// The first load also passes the settings' table data, which reloads do not.
		final DataDownloader downloader = new DataDownloader();
		downloader.setUseCache(this.mListAdapter.getSettings().isCache());
		downloader.setUrl(this.mListAdapter.getSettings().getUrl());
		downloader.setData(mSettings.getTableData());
		downloader.addListener(this.mListAdapter);

		downloader.execute();
	}

	/**
	 * Returns the filter panel container, or null when the fragment has no view or the panel is
	 * absent.
	 */
	protected ViewGroup attachSearchView(){
		ViewGroup searchView = null;
		if(this.getView() != null) {
			searchView = (ViewGroup) this.getView().findViewById(R.id.filterPanelContainer);
		}

		return searchView;
	}

	@Override
	public void onDestroyView() {
		// Unsubscribing stops reload requests from reaching this destroyed view; the dataUrls
		// entry is kept.
		Fn.ifSome(dataReloadListIdSubscription, Subscription::unsubscribe);
		this.mListAdapter = null;
		mAppActivity = null;
		super.onDestroyView();
	}
	/**
	 * Does nothing before onViewCreated sets optionsPanel. The background is built on the caller's
	 * thread; all view changes are posted to the UI thread.
	 */
	public void setBottomPanelVisibility(final boolean visibility){
		if (optionsPanel != null){
			final TypedValue tv = new TypedValue();
			AppConfig.ControllerSettings.ToolbarBackground toolbarBackgroundConfig =
					AppActivity.instance.getAppConfig().controllerSettings.toolbarBackground;
			final Drawable toolbarBackground = AppConfig.createBackgroundConsideringLargeScreens(
					AppActivity.instance.getResources(),
					toolbarBackgroundConfig.color,
					toolbarBackgroundConfig.image,
					toolbarBackgroundConfig.imageLarge);
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(visibility) {
						AndroidCompatibility.setViewBackground(optionsPanel, toolbarBackground);

						int optionsPanelHeight = 50;
						if (AppActivity.instance.getTheme().resolveAttribute(
								android.R.attr.actionBarSize, tv, true)) {
							optionsPanelHeight = TypedValue.complexToDimensionPixelSize(
									tv.data, getResources().getDisplayMetrics());
						}
						optionsPanel.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, optionsPanelHeight));

						optionsPanel.setVisibility(View.VISIBLE);
					} else{
						optionsPanel.setVisibility(View.GONE);
					}
				}
			});

		}
	}

	public void addBottomPanelButtons(final View button){
		if(button != null && optionsPanel != null) {
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A view that still has a parent cannot be added elsewhere, so the old button
					// is detached first.
					if (optionsButton != null && optionsButton.getParent() != null) {
						((ViewGroup) optionsButton.getParent()).removeView(optionsButton);
					}
					optionsButton = button;
					optionsPanel.addView(optionsButton);
				}
			});
		}
	}

	public void removeBottomPanelButtons(){
		if(optionsButton != null) {
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again inside the posted task, because optionsButton may have changed
					// before the task runs.
					if (optionsButton != null && optionsButton.getParent() != null) {
						((ViewGroup) optionsButton.getParent()).removeView(optionsButton);
					}
					optionsButton = null;
				}
			});
		}
	}

	private SideBar indexBar = null;
	@Override
	public void onFiltering(final boolean wasFiltered) {
		if(this.indexBar != null && this.mListAdapter != null) {
			// Visible only when the alphabet is used and no filter is applied.
			this.indexBar.setVisibility(this.mListAdapter.getSettings().isUseAlphabet() && !wasFiltered ? View.VISIBLE : View.GONE);
		}
	}

	public TableSettings getSettings() {
		return mSettings;
	}

	public void setSettings(TableSettings mSettings) {
		this.mSettings = mSettings;
	}

	/**
	 * Built when the fragment is constructed, using whatever AppActivity.instance is at that
	 * moment.
	 */
	private final CustomButtonFactory buttonFactory = new CustomButtonFactory(AppActivity.instance);

	public View createJsCallbackButton(ButtonSetting buttonSettings) {
		View buttonView = buttonFactory.getButtonFromSettings(buttonSettings);
		// In mark mode, the click sends the selected items as JSON to the parent's callback and
		// then closes the current page and the pages after it. Otherwise it sends "{}" and stays.
		// A parent must have been set first.
		buttonView.setOnClickListener(view -> {
			if (getSettings().isMarkMode()) {
				JSONObject selectedItems = ((ListMultipleAdapter) getListAdapter()).getJSONSelectedItems();
				getParent().executeCallback(buttonSettings.jsCallback, selectedItems.toString());
				AppActivity.instance.getNavigator().removeCurrentAndSubsequentPages();
			} else {
				getParent().executeCallback(buttonSettings.jsCallback, "{}");
			}
		});
		return buttonView;
	}
}
