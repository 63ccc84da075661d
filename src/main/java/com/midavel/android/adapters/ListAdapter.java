/*
 * Backs a list screen with rows built from parsed JSON: onDataReceived caches the raw response,
 * hands it to listData for parsing, selects the first category and, on the UI thread, re-runs the
 * filter and builds one radio button per category. The Filter builds mWorkData from the current
 * category, or, for a non-empty query, from the matches of every category. An appended footer
 * marker is kept only when the query is empty. getView and initItem then draw each entry of
 * mWorkData as a loading row, the footer, a data row or the empty-data row. A click first opens a
 * child list, then falls to the registered listener, and finally opens the item's URL. The loader
 * callbacks toggle the loading indicator through setLoadingState.
 */
package com.midavel.android.adapters;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.classes.ListDataRecognizer;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.json.JsonUtils;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.remote_file_viewer.RemoteFileViewer;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.view.BitrixProgressBar;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.predicates.Not;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.Subject;

import static com.googlecode.totallylazy.Sequences.sequence;

public class ListAdapter extends BaseAdapter implements LoadDataListener, AbsListView.OnScrollListener, Filterable, SectionIndexer {

    /**
     * Concrete list type, so that FilterResults.values can be cast back to it in publishResults.
     */
    public static class ItemList extends ArrayList<Item> {
    }

    /**
     * One list row: the raw JSON of the entry plus the category it was read from.
     */
    public static class Item {
        public final JSONObject data;

        public final String category;
        public final String title;
        public final List<String> tags;

        /**
         * NAME becomes the title, defaulting to an empty string, and TAGS is split on commas,
         * trimmed, with blanks dropped; for example "red, ,blue " gives tags [red, blue].
         */
        public Item(JSONObject data, String category) {
            this.data = data;
            this.category = category;

            String tagsString = data.optString("TAGS", "");
            title = data.optString("NAME", "");
            tags = sequence(tagsString.split(",")).map(tag -> tag.trim()).filter(Not.not(tag -> tag.isEmpty())).toList();
        }

        /**
         * Uses the same two fields as equals, so items can serve as HashMap values and be found
         * with indexOf, contains and remove.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(category).append(data).toHashCode();
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof Item) {
                Item that = (Item) object;
                return that.category.equals(category) && that.data.equals(data);
            } else {
                return false;
            }
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(Item item, View view);
    }

    /**
     * Empty until set; onItemSelected only consults it when the item has no TABLE_URL.
     */
    private Option<OnItemClickListener> onItemClickListener = Option.none();

    public void setOnItemClickListener(Option<OnItemClickListener> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    protected Option<OnItemClickListener> onItemClickListener() {
        return onItemClickListener;
    }

    final protected ListFragment owner;
    final protected AppActivity mActivity;
    protected final ImageUpdater imageUpdater;

    /**
     * Set only through setDataFilter and read by isFiltering; the Filter's own constraint does not
     * update it.
     */
    private String mDataFilter = "";
    /**
     * Rows currently shown. publishResults replaces the whole list; setLoadingState may append the
     * footer marker.
     */
    private ItemList mWorkData = new ItemList();
    /**
     * Maps each category to its first matching item in the latest non-empty search, so initItem
     * can draw a category header above that row.
     */
    private HashMap<String, Item> firstFilteredInSection = new HashMap<String, Item>();
    /**
     * Marker row standing for the footer; getView finds its position with indexOf and draws
     * getFooterView there.
     */
    private static final Item dummyFooterItem = new Item(new JSONObject(), "");

    // Indicator
    private BitrixProgressBar mIndicator = null;

    public ListDataRecognizer listData = new ListDataRecognizer();
    protected String mCurrentCategory;
    protected ArrayList<String> mCategories;
    /**
     * True between onStartDataRequest and the end of the request, or until onDataReceived clears
     * it on the UI thread.
     */
    private boolean mIsLoading = false;

    protected LayoutInflater mInflater = null;

    protected TableSettings mSettings = new TableSettings(null);

    public ListAdapter(ListFragment owner, AppActivity activity) {
        this.owner = owner;
        mActivity = activity;
        mInflater = mActivity.getLayoutInflater();
        imageUpdater = new ImageUpdater(true);
    }

    /**
     * A BehaviorSubject replays the latest category name to each new subscriber, so a late
     * observer still sees the current selection.
     */
    private final Subject<String, String> onCategorySelect = BehaviorSubject.create();

    public Observable<String> onCategorySelect() {
        return onCategorySelect;
    }

    @Override
    public int getCount() {
        return mWorkData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Item; callers needing data go through mWorkData.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this method off the UI thread, so it only builds and returns a new
                // list; mWorkData is swapped later in publishResults.
                final String dataFilter = constraint.toString();

                ItemList everythingInScheme = listData.getCategoryItems(mCurrentCategory);

                final ItemList workData;

                if (dataFilter.isEmpty()) {
                    // With no query, the current category's items are shown as they are, without
                    // search headers.
                    workData = everythingInScheme;
                } else {
                    workData = new ItemList();
                    // only this search's first matches get category headers
                    firstFilteredInSection.clear();

                    if (mCategories != null) {
                        for (String category : mCategories) {
                            // Each category is searched in mCategories order, and its matches are
                            // appended as one block, so matches stay grouped by category.
                            ItemList items = category.equals(mCurrentCategory) ? everythingInScheme : listData.getCategoryItems(category);
                            Collection<Item> filtered = filterItems(dataFilter, items).toList();

                            if (!filtered.isEmpty()) {
                                Item firstItem = filtered.iterator().next();
                                firstFilteredInSection.put(category, firstItem);
                                workData.addAll(filtered);
                            }
                        }
                    }
                }

                // The footer text falls back to the table settings footer only when the parsed
                // data gave none.
                if (listData.getFooter().isEmpty()) {
                    listData.setFooter(mSettings.getmTableFooter());
                }

                // Removing before adding keeps exactly one footer, always at the end of the new
                // list.
                if (!listData.getFooter().isEmpty() && dataFilter.isEmpty()) {
                    workData.remove(dummyFooterItem);
                    workData.add(dummyFooterItem);
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = workData;
                filterResults.count = workData.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence query, FilterResults results) {
                // Runs on the UI thread, so replacing mWorkData here and notifying the list keeps
                // the ListView and getCount in step.
                mWorkData = (ItemList) results.values;
                notifyDataSetChanged();

                // Any non-empty query counts as filtering for the listener.
                final boolean isFiltering = query.length() > 0;
                notifyWorkdataUpdated(isFiltering);
            }
        };
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = null;

        // The loading row appears only while a request runs and nothing has been parsed yet; once
        // data exists, it stays visible during reloads.
        if (mIsLoading && listData.getItems().size() == 0) {
            vi = mInflater.inflate(R.layout.loading_row, null);
        } else {
            // indexOf returns -1 when no footer marker is in the list, so no position matches the
            // footer then.
            if (position == mWorkData.indexOf(dummyFooterItem)) {
                vi = getFooterView(convertView);
            } else {
                // A null current category means the parsed data had no categories, so each row
                // shows the empty-data layout.
                if (mCurrentCategory != null) {
                    // Reuse convert view if it has correct row type
                    ViewHolder viewHolder = convertView != null ?
                            (ViewHolder) convertView.getTag() :
                            null;

                    // A recycled view is bound only if its holder says ITEM; otherwise a new
                    // list_row is inflated, because initItem needs the holder's child views.
                    if (viewHolder == null || viewHolder.type != ViewHolder.Type.ITEM) {
                        vi = getRowView();
                    } else {
                        vi = convertView;
                    }

                    try {
                        initItem(vi, position, mWorkData);
                        itemPostInit(vi, position, mWorkData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    vi = mInflater.inflate(R.layout.empty_data_row, null);
                }
            }
        }
        return vi;
    }

    /**
     * Hook run after initItem for each data row; it does nothing here, so subclasses can override
     * it to add to the row.
     */
    public void itemPostInit(View vi, int position, ItemList workData) {
    }

    /**
     * Resets every part of the row it may set, because the view may be recycled from another
     * position and would otherwise keep old text, headers or layout rules.
     */
    private void initItem(View vi, int position, ItemList workData) throws JSONException {
        final Item item = workData.get(position);
        ViewHolder holder = (ViewHolder) vi.getTag();

        AppConfig.Table tableConfig = AppActivity.instance.getAppConfig().table;

        if (holder.row != null) {

            Drawable background;
            // A non-zero configured colour wins; otherwise the configured image becomes the row
            // background.
            if (tableConfig.cellBackground.color != 0)
                background = new ColorDrawable(tableConfig.cellBackground.color);
            else
                background = new BitmapDrawable(tableConfig.cellBackground.image);

            AndroidCompatibility.setViewBackground(holder.row, background);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.row.getLayoutParams();
            if (params != null) {
                DisplayInfo info = AppActivity.instance.displayInfo;
                float rowH;
                if (info.isLarge())
                    rowH = (tableConfig.rowHeightLarge);
                else
                    rowH = (tableConfig.rowHeight);
                // Configured height times the display scale, for example 48 × 1.5 gives a row 72
                // pixels high.
                params.height = (int) (rowH * info.getScaleFactor());
                holder.row.setLayoutParams(params);
            }
        }

        holder.title.setText("");
        holder.detail.setText("");

        holder.title.setTextColor(tableConfig.cellTextColor);
        holder.detail.setTextColor(tableConfig.cellDetailTextColor);

        //placeholder image
        int imageId = R.drawable.avatar;
        // Files tables use a file icon as the placeholder, while other tables use an avatar, until
        // a real image loads.
        if (mSettings.getTableType().equals("files")) {
            imageId = R.drawable.unknown_file;
        }
        holder.imageView.setImageResource(imageId);

        //form section for catalogs style parents
        if (mSettings.isUseSections() && listData.getCategorySections(mCurrentCategory).size() > 0) {
            // Throws JSONException if the item has no SECTION_ID; getView catches it and logs it.
            String secID = item.data.getString("SECTION_ID");
            String secName = getSectionByID(secID, listData.getCategorySections(mCurrentCategory));
            // A section header is drawn on the first row and wherever SECTION_ID differs, ignoring
            // case, from the previous row's.
            if (position == 0) {
                setSection(holder.section, secName, false);
            } else {
                String preSecID = workData.get(position - 1).data.getString("SECTION_ID");

                if (!preSecID.equalsIgnoreCase(secID)) {
                    setSection(holder.section, secName, false);
                } else {
                    holder.section.setVisibility(View.GONE);
                }
            }
            //form alphabet section for catalogs style parents
        } else if (mSettings.isUseAlphabet() && !item.data.has("OUTSECTION")) {
            char curLetter = item.title.toUpperCase().charAt(0);

            // Check whether the next item starts another letter
            boolean isLastItemInSection = false;
            // The next row's letter is only compared when that row exists and has a title, so an
            // empty-titled footer row after it is not compared.
            if (workData.size() > position + 1) {
                String nextLabel = workData.get(position + 1).title;

                if (nextLabel.length() > 0) {
                    if (nextLabel.toUpperCase().charAt(0) != curLetter) {
                        isLastItemInSection = true;
                    }
                }
            }

            if (position == 0) {
                setSection(holder.section, String.valueOf(curLetter), isLastItemInSection);
            } else {
                String preLabel = workData.get(position - 1).title;
                char preLetter = preLabel.toUpperCase().charAt(0);

                if (curLetter != preLetter) {
                    setSection(holder.section, String.valueOf(curLetter), isLastItemInSection);
                } else {
                    setSection(holder.section, "", isLastItemInSection);
                }
            }
        } else {
            setSection(holder.section, "", false);
        }

        // While a search is active, the header shows the category name on the first match of each
        // category and is hidden on every other row. It is also hidden when there is only one
        // category.
        if (isFiltering()) {
            boolean isFirstInFiltered = firstFilteredInSection.containsValue(item);
            if (isFirstInFiltered) {
                setSection(holder.section, listData.getCategoryName(item.category), false);
            }
            holder.section.setVisibility((isFirstInFiltered && mCategories.size() > 1) ? View.VISIBLE : View.GONE);
        }


        // Large displays enlarge the image to 60 scaled units, for example 120 pixels at a scale
        // of 2, and also use bigger title and detail text.
        if (mActivity.displayInfo.isLarge()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
            params.height = (int) (60 * mActivity.displayInfo.getScaleFactor());
            params.width = (int) (60 * mActivity.displayInfo.getScaleFactor());

            holder.imageView.setLayoutParams(params);
            holder.title.setTextSize(20);
            holder.title.setShadowLayer(2, 2, 1, 0xFFCCCCCC);
            holder.detail.setTextSize(18);
        }

        holder.detail.setText(StringUtils.join(item.tags, ", "));
        holder.title.setText(item.title);

        // Moving name to center (without description field)
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
        // Without tags, the title is centred in the row; otherwise the rule is cleared with 0,
        // because a recycled view may still carry the centring rule.
        if (holder.detail.getText().length() <= 0) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        }

        holder.title.setLayoutParams(params);

        //update image
        if (item.data.has("IMAGE") && item.data.getString("IMAGE").length() > 0) {
            try {
                // Resolve the image url and load the image
                final String url = UrlRecognizer.getFinalURL(item.data.getString("IMAGE"));

                // The URL is stored both as the plain tag and under imageUpdaterUrlTag on the
                // image view, and the update below runs with TagChecking.ENABLE.
                holder.imageView.setTag(url);
                holder.imageView.setTag(R.id.imageUpdaterUrlTag, url);

                // While scrolling, only cached images are applied; onScrollStateChanged rebinds
                // the rows when scrolling stops, so the full load then runs.
                if (isScrolling) {
                    imageUpdater.updateFromCacheSilently(url, holder.imageView);
                } else {
                    imageUpdater.updateSilently(url, holder.imageView, ImageUpdater.TagChecking.ENABLE);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        vi.setOnClickListener(v -> onItemSelected(item, v));
    }

    /**
     * An empty label hides the header container; any other label replaces its content with one
     * styled TextView, indented by 5 scaled units.
     */
    public void setSection(LinearLayout layout, String section, boolean isLastItemInSection) {
        layout.removeAllViews();

        if (section.length() == 0) {
            layout.setVisibility(View.GONE);
        } else {
            AppConfig.Table tableConfig = mActivity.getAppConfig().table;
            DisplayInfo info = AppActivity.instance.displayInfo;

            final TextView sectionText = new TextView(mActivity);

            layout.setVisibility(View.VISIBLE);
            layout.setBackgroundColor(tableConfig.sectionsBackgroundColor);

            sectionText.setTextColor(tableConfig.sectionsTextColor);
            sectionText.setText(section);
            sectionText.setTextSize(16);

            sectionText.setPadding((int) (5 * info.getScaleFactor()), 0, 0, 0);
            sectionText.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(sectionText);
        }
    }

    /**
     * Precedence: an item with TABLE_URL opens a child list; otherwise the click listener runs if
     * one is set; otherwise a URL found in the item is opened.
     */
    protected void onItemSelected(final Item item, View itemView) {
        Fn.OptionMatcher.optionSwitch(subListUrl(item.data))
                .caseSome(whatever -> showChildList(item.data))
                .caseNoneTry(onItemClickListener)
                .caseSome(listener -> listener.onItemClick(item, itemView))
                .caseNoneTry(() -> linkRecognizedUrl(item.data))
                .caseSome(recognizedUrl -> viewItemUrl(item, recognizedUrl));
    }

    private void viewItemUrl(Item item, UrlRecognizer recognizedUrl) {
        String url = recognizedUrl.getFinalUrl();
        // The "files" type is compared exactly but "tree" ignores case; both open the URL in the
        // remote file viewer under the item's title.
        if (mSettings.getTableType().equals("files") || mSettings.getTableType().equalsIgnoreCase("tree")) {
            RemoteFileViewer.tryViewRemoteFile(AppActivity.instance, url, item.title);
        } else {
            // URLs on the app's own host open in an in-app web view page, and any other URL is
            // handed to the system with ACTION_VIEW.
            if (recognizedUrl.isAppHost()) {
                WebViewFragment fragment = new WebViewFragment(url, mActivity);
                mActivity.getNavigator().addPage(new WebViewPage(fragment));
            } else {
                //simply redirect
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }

    private Option<String> subListUrl(JSONObject itemData) {
        return JsonUtils.optString(itemData, "TABLE_URL");
    }

    /**
     * URL may be an object holding its own URL string, or a plain string; the nested form is tried
     * first and the plain string is used when it gives nothing.
     */
    private Option<UrlRecognizer> linkRecognizedUrl(JSONObject itemData) {
        return JsonUtils.optJson(itemData, "URL")
                .flatMap(JsonUtils.optString("URL"))
                .orElse(JsonUtils.optString(itemData, "URL"))
                .map(s -> UrlRecognizer.get(s));
    }

    protected final void showChildList(JSONObject parameters) {
        BitrixMobile.UserDefinedList list = BitrixMobile.createUserDefinedList(parameters, Option.none());

        ListFragment fragment = list.page.getFragment();
        // The child list's clicks are routed back into this adapter's onItemSelected, so nested
        // TABLE_URL items keep opening deeper lists with the same rules.
        fragment.setOnItemClickListener(Option.some((item, itemView) -> this.onItemSelected(item, itemView)));

        BitrixMobile.showUserDefinedList(list, mActivity);
    }

    /**
     * Drops the cached response stored under the settings URL by onDataReceived.
     */
    public void removeCache() {
        CacheManager.getMemDiskStorage().remove(mSettings.getUrl());
    }

    /**
     * Views are changed through post and runOnUiThread, because loader callbacks may arrive off
     * the UI thread; setIndicator must have been called first.
     */
    public void setLoadingState(Boolean loadingState) {
        mIsLoading = loadingState;
        //change visibility of indicator
        if (mIsLoading) {
            mIndicator.post(() -> mIndicator.setVisibility(View.VISIBLE));

            // Starting a load clears the category buttons and hides the bottom bar; onDataReceived
            // rebuilds them when there is more than one category.
            if (categorySwitcherRadioGroup != null) {
                categorySwitcherRadioGroup.post(new Runnable() {
                    @Override
                    public void run() {
                        categorySwitcherRadioGroup.removeAllViews();
                        mBottomLayout.setVisibility(View.GONE);
                    }
                });
            }

        } else {
            mIndicator.post(() -> mIndicator.setVisibility(View.GONE));

            //if we have no network connection and no data from cache we have to show stub
            if (!AppActivity.instance.isNetworkAvailable() && !mWorkData.contains(dummyFooterItem)) {
                AppActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWorkData.add(dummyFooterItem);
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    private void setFooterNoData() {
        // no-data row has nothing to update
    }

    /**
     * Matches ID ignoring case and returns NAME, or "Unknown" if NAME is absent; no match returns
     * "", which makes setSection hide the header.
     */
    public String getSectionByID(String id, ArrayList<JSONObject> data) throws JSONException {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).optString("ID", "").equalsIgnoreCase(id)) {
                return data.get(i).optString("NAME", "Unknown");
            }
        }
        return "";
    }

    /**
     * Re-runs the filter with an empty query, rebuilding mWorkData from the current category with
     * the footer appended.
     */
    public void updateWorkData() {
        getFilter().filter("");
    }

    // Keeps items whose title or any tag contains the filter, ignoring case
    private Sequence<Item> filterItems(String filter, Iterable<Item> items) {
        // Appending the title makes each checked sequence non-empty before the reduce. For
        // example, filter "doc" keeps the title "Documents" or the tag "docs".
        return sequence(items)
                .filter(item -> sequence(item.tags)
                                .append(item.title)
                                .map(string -> StringUtils.containsIgnoreCase(string, filter))
                                .reduce(Functions.or)
                );
    }

    public void setDataFilter(String value) {
        mDataFilter = value;
    }

    private boolean isScrolling = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any state other than idle counts as scrolling; returning to idle rebinds the visible
        // rows so their images load from the network.
        isScrolling = scrollState != SCROLL_STATE_IDLE;
        if (!isScrolling) {
            //update images after scrolling
            notifyDataSetChanged();
        }
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // The section argument is a character code; '#' jumps to the top of the list.
        if (section == '#')
            return 0;

        // Returns the first row whose upper-cased first letter equals the section, for example 'B'
        // finds "banana", or -1 when none matches.
        for (int i = 0; i < mWorkData.size(); i++) {
            String name = mWorkData.get(i).title;
            // the footer row has no title
            char firstChar = name.isEmpty() ? 0 : name.toUpperCase().charAt(0);
            if (firstChar == section)
                return i;
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    private View getFooterView(View convertView) {
        TextView tv;
        View vi;
        ViewHolder vh = convertView != null ? (ViewHolder) convertView.getTag() : null;
        // A recycled view is reused only when its holder type is FOOTER; otherwise empty_data_row
        // is inflated with a fresh holder.
        if (convertView == null || vh == null || vh.type != ViewHolder.Type.FOOTER) {
            vh = new ViewHolder();
            vi = mInflater.inflate(R.layout.empty_data_row, null);
            tv = (TextView) vi.findViewById(R.id.empty_row);

            vh.emptyText = tv;

            vi.setTag(vh);
        } else {
            vi = convertView;
            tv = vh.emptyText;
        }

        final boolean noItemsExceptFooter = mWorkData.size() == 1 && mWorkData.contains(dummyFooterItem);
        String footerText = listData.getFooter();
        // The no-connection string is used only when the footer is the sole row, the device is
        // offline and there is no footer text; otherwise the footer text is shown.
        final String text = noItemsExceptFooter && !AppActivity.instance.isNetworkAvailable() && footerText.isEmpty() ? Utils.getResourceString(R.string.noInternetConnection) : footerText;

        tv.setText(text);
        return vi;
    }

    /**
     * Inflates list_row and caches its child views in an ITEM holder, which getView checks before
     * reusing a recycled view.
     */
    public View getRowView() {
        View vi;

        vi = mInflater.inflate(R.layout.list_row, null);
        ViewHolder vh = new ViewHolder();

        vh.detail = (TextView) vi.findViewById(R.id.detail);
        vh.title = (TextView) vi.findViewById(R.id.title);
        vh.imageView = (ImageView) vi.findViewById(R.id.list_image);
        vh.section = (LinearLayout) vi.findViewById(R.id.section);
        vh.angle = (ImageView) vi.findViewById(R.id.next_detail);
        vh.progress = (BitrixProgressBar) vi.findViewById(R.id.progressBar);
        vh.type = ViewHolder.Type.ITEM;
        vh.row = (ViewGroup) vi.findViewById(R.id.row);

        vi.setTag(vh);
        return vi;
    }

    /**
     * Must be called before onDataReceived for category buttons to be built; the layout must
     * contain the radioGroup view.
     */
    public void setBottomView(ViewGroup layout) {
        mBottomLayout = layout;
        categorySwitcherRadioGroup = (RadioGroup) layout.findViewById(R.id.radioGroup);
    }

    // buttons for choosing categories if element = one of categories
    private RadioGroup categorySwitcherRadioGroup;
    private ViewGroup mBottomLayout;

    public TableSettings getSettings() {
        return mSettings;
    }

    /**
     * Kept as each row's tag; type tells getView and getFooterView which layout a recycled view
     * holds.
     */
    protected static class ViewHolder {
        public enum Type {
            NONE,
            ITEM,
            FOOTER
        }

        public Type type = Type.NONE;
        public TextView detail;
        public TextView title;
        public ImageView imageView;
        public LinearLayout section;
        public ImageView angle;
        public CheckBox checkBox;
        public TextView emptyText;
        public BitrixProgressBar progress;
        public ViewGroup row;
    }

    public void setIndicator(BitrixProgressBar indicator) {
        mIndicator = indicator;
    }

    public String getCurrentCategory() {
        return mCurrentCategory;
    }

    /**
     * Returns the index characters that listData provides for the current category.
     */
    public char[] getIndexData() {
        return listData.getCategoryIndex(mCurrentCategory);
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * The same settings are passed to listData, which onDataReceived sets again before parsing.
     */
    public void setSettings(TableSettings settings) {
        mSettings = settings;
        listData.setSettings(settings);
    }

    /**
     * The JSON is cached under the settings URL before parsing, so removeCache can drop it later.
     */
    public void onDataReceived(final Object jData) {
        JSONObject data = (JSONObject) jData;

        listData.setOrigJsonData(data);
        CacheManager.getMemDiskStorage().put(getSettings().getUrl(), data);
        listData.setSettings(mSettings);
        listData.parse();

        // Reset first, so that a response without categories leaves mCurrentCategory null and
        // getView shows the empty-data row.
        mCurrentCategory = null;

        mCategories = listData.getCategories();
        if (mCategories.size() > 0) {
            mCurrentCategory = mCategories.get(0);
            onCategorySelect.onNext(listData.getCategoryName(mCurrentCategory));
        }

        // View and filter work is done on the UI thread, since this callback may be called from
        // the loading thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsLoading = false;

                if (mCurrentCategory == null) {
                    setFooterNoData();
                } else {
                    updateWorkData();

                    // Buttons are built only when there are at least two categories; the first is
                    // checked, and IDs start at 1001 in category order.
                    if (categorySwitcherRadioGroup != null && mCategories.size() > 1) {
                        for (int i = 0; i < mCategories.size(); i++) {
                            final String siteCategory = mCategories.get(i);
                            ItemList arr = listData.getCategoryItems(siteCategory);
                            final String siteCategoryLabel = listData.getCategoryName(siteCategory);

                            if (arr != null) {
                                RadioButton radioBtn = createCategoryRadioButton(siteCategory, siteCategoryLabel);
                                radioBtn.setChecked(i == 0);
                                radioBtn.setId(1001 + i);
                                categorySwitcherRadioGroup.addView(radioBtn);
                            }
                        }

                        mBottomLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private RadioButton createCategoryRadioButton(final String category, final String categoryLabel) {
        RadioButton radioBtn = (RadioButton) mActivity.getLayoutInflater().inflate(R.layout.category_switcher_radio_button, null);

        // Width 0 with weight 1 gives every category button an equal share of the group's width.
        LinearLayout.LayoutParams params = new RadioGroup.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        );

        radioBtn.setLayoutParams(params);
        radioBtn.setText(categoryLabel);

        final AppConfig.CategorySwitcher categorySwitcherConfig = AppActivity.instance.getAppConfig().categorySwitcher;

        StateListDrawable btnBgSelectorDrawable = new StateListDrawable();
        ColorDrawable bgDrawableForSelected = new ColorDrawable(categorySwitcherConfig.buttonBackgroundColorSelected);
        btnBgSelectorDrawable.addState(new int[]{android.R.attr.state_pressed}, bgDrawableForSelected);
        btnBgSelectorDrawable.addState(new int[]{android.R.attr.state_checked}, bgDrawableForSelected);
        btnBgSelectorDrawable.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(0));
        AndroidCompatibility.setViewBackground(radioBtn, btnBgSelectorDrawable);

        // Pressed or checked buttons use the selected text colour; the empty state set matches all
        // other states and gives the normal colour.
        ColorStateList csl = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                categorySwitcherConfig.buttonTextColorSelected,
                categorySwitcherConfig.buttonTextColorSelected,
                categorySwitcherConfig.buttonTextColor
        });
        radioBtn.setTextColor(csl);

        // This assigns the button's own category to the adapter.
        radioBtn.setOnClickListener(view -> {
            // The label is emitted before the category changes, and updateWorkData then rebuilds
            // the rows for the new category.
            onCategorySelect.onNext(categoryLabel);
            this.mCurrentCategory = category;
            updateWorkData();
        });

        return radioBtn;
    }

    @Override
    public void onStartDataRequest() {
        setLoadingState(true);
    }

    @Override
    public void onFinishDataRequest() {
        setLoadingState(false);
    }

    @Override
    public void onErrorRequest(Exception e) {
        // Errors and lost connections end the loading state the same way a finished request does.
        setLoadingState(false);
    }

    @Override
    public void onNetworkConnectionError() {
        setLoadingState(false);
    }

    private WorkdataUpdateListener mWorkdataUpdateListener = null;

    public void setFilterListener(WorkdataUpdateListener listener) {
        mWorkdataUpdateListener = listener;
    }

    /**
     * Called from publishResults with whether the published query was non-empty.
     */
    private void notifyWorkdataUpdated(boolean isFiltering) {
        if (mWorkdataUpdateListener != null) {
            mWorkdataUpdateListener.onFiltering(isFiltering);
        }
    }

    /**
     * Depends on setDataFilter, not on the query last given to the Filter.
     */
    private boolean isFiltering() {
        return !mDataFilter.isEmpty();
    }

    public interface WorkdataUpdateListener {
        public void onFiltering(boolean isFiltering);
    }
}
