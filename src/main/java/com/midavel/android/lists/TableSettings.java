/*
 * Turns a list's JSON description into typed table options: URL, caching, title, index style,
 * search behaviour and selection mode. The constructor does all the parsing. It starts from
 * defaults, picks a settings object, and overwrites only the fields whose keys are present.
 * Callers then read the result through getters, and a few setters let later code change flags
 * after construction. Optional values use totallylazy Option: the table id is an Option, and
 * titles are looked up through Option fallbacks.
 */
package com.midavel.android.lists;

import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.json.JsonUtils;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;

import org.json.JSONObject;

public class TableSettings {

    private boolean mCache;
    /**
     * Stays none unless a non-empty table_id is found during parsing.
     */
    private Option<String> mId;
    private boolean mMultiple;
    private boolean mMarkmode;
    private boolean mUseAlphabet;
    private boolean mReturn_full_mode;
    private boolean mShowTitle;
    private boolean allowAlwaysOnTopItems;
    private boolean mUseTagsInSearch;
    private String mJs_callback;
    private String mTableTitle;
    private String mUrl;
    private String mTableType;
    private String mTableData;
    /**
     * Null unless mark mode finds a callback or a button key is present, so callers of getButton
     * must handle null.
     */
    private JSONObject mButton;
    private boolean mUseSections;
    private JSONObject mSelectedIn;
    private String mTableFooter;
    private String mTableHeader;
    private boolean isSearchFieldShowing;
    private boolean mIsRoot;

    /**
     * A null jo is allowed and leaves every field at the defaults set below.
     */
    public TableSettings(JSONObject jo) {
        mCache = true;
        mId = Option.none();
        mMultiple = false;
        mMarkmode = false;
        mUseAlphabet = false;
        mReturn_full_mode = true;
        mShowTitle = false;
        allowAlwaysOnTopItems = true;
        mIsRoot = false;
        mUseTagsInSearch = true;
        isSearchFieldShowing = false;

        mJs_callback = "";
        mTableFooter = "";
        mTableHeader = "";
        mTableTitle = "";
        mTableType = "";

        mSelectedIn = new JSONObject();
        mUrl = "";
        mTableData = null;
        mUseSections = false;
        mButton = null;

        if (jo != null) {
            JSONObject tset = null;

            if (jo.has("TABLE_SETTINGS")) {
                try {
                    // The nested object is changed in place: top-level url (or TABLE_URL), isroot,
                    // table_id and footer are copied over its own keys. For
                    // {"TABLE_SETTINGS":{"url":"a"},"url":"b"} the URL used is "b".
                    tset = jo.getJSONObject("TABLE_SETTINGS");

                    if (jo.has("url")) {
                        tset.put("url", jo.getString("url"));
                    } else if (jo.has("TABLE_URL")) {
                        tset.put("url", jo.getString("TABLE_URL"));
                    }

                    if (jo.has("isroot")) {
                        tset.put("isroot", jo.getString("isroot"));
                    }

                    if (jo.has("table_id")) {
                        tset.put("table_id", jo.getString("table_id"));
                    }

                    if (jo.has("footer")) {
                        tset.put("footer", jo.getString("footer"));
                    }
                } catch (Exception Ex) {
                    Ex.printStackTrace();
                }
            } else {
                tset = jo;
            }

            if (tset != null) {
                try {
                    // The URL is looked up as url, then source_url, then TABLE_URL. If none
                    // exists, getString throws, the catch logs it, and mUrl stays "".
                    if (tset.has("url")) {
                        mUrl = tset.getString("url");
                    } else if (tset.has("source_url")) {
                        mUrl = tset.getString("source_url");
                    } else {
                        mUrl = tset.getString("TABLE_URL");
                    }
                } catch (Exception Ex) {
                    Ex.printStackTrace();
                }

                // This is read from jo rather than tset, so when settings are nested, table_data
                // must sit at the top level.
                mTableData = jo.optString("table_data", null);

                // Every remaining option is parsed only when a URL was found; otherwise all flags
                // keep their defaults. An exception partway through keeps the fields already
                // assigned and skips the rest.
                if (mUrl.length() > 0) {
                    try {
                        UrlRecognizer urlRec = UrlRecognizer.get(mUrl);
                        // The stored URL is the one UrlRecognizer resolves, not the raw JSON
                        // value.
                        mUrl = urlRec.getFinalUrl();

                        // Caching stays on unless cache is "NO" in any case. For example, "no"
                        // disables it and "false" does not.
                        mCache = !tset.has("cache") || !tset.getString("cache").equalsIgnoreCase("NO");
                        if (tset.has("useTagsInSearch") && tset.getString("useTagsInSearch").equalsIgnoreCase("NO")) {
                            mUseTagsInSearch = false;
                        }
                        mIsRoot = tset.has("isroot") && tset.getString("isroot").equalsIgnoreCase("YES");
                        mUseAlphabet = tset.has("alphabet_index") && tset.getString("alphabet_index").equalsIgnoreCase("YES");
                        mUseSections = tset.has("use_sections") && tset.getString("use_sections").equalsIgnoreCase("YES");
                        // The title is taken from name, then NAME, in the settings object and then
                        // in jo. If neither has one, it is "".
                        mTableTitle = getTitle(tset)
                            .orElse(() -> getTitle(jo))
                            .getOrElse("");
                        mTableFooter = tset.optString("footer");
                        // An absent searchField is treated as "YES" before Utils.yesOrTrue decides
                        // the flag.
                        this.isSearchFieldShowing = Utils.yesOrTrue(tset.optString("searchField", "YES"));

                        // Sections take precedence, so alphabet_index is ignored whenever
                        // use_sections is YES.
                        if (mUseSections) {
                            mUseAlphabet = false;
                        }

                        // Unlike most flags here, this comparison is case-sensitive: only "NO"
                        // keeps always-on-top items out.
                        if(tset.has("outsection") && tset.getString("outsection").equals("NO")) {
                            this.allowAlwaysOnTopItems = false;
                        }

                        if (tset.has("type")) {
                            mTableType = tset.getString("type");
                        }

                        // An empty table_id is filtered to none, so getId never returns an empty
                        // string.
                        mId = JsonUtils.optString(tset, "table_id").filter(Predicates.not(String::isEmpty));

                        if (tset.has("markmode") && tset.getString("markmode").equalsIgnoreCase("YES")) {
                            mMarkmode = true;

                            if (tset.has("selected")) {
                                mSelectedIn = tset.getJSONObject("selected");
                            }

                            // Case-sensitive. If markmode is set and multiple is absent, the list
                            // is single-select.
                            if (tset.has("multiple") && tset.getString("multiple").equals("YES")) {
                                mMultiple = true;

                                // Without both okname and callback, the list is still multi-select
                                // but has no button and mJs_callback stays "".
                                if (tset.has("okname") && tset.has("callback")) {
                                    mButton = new JSONObject();
                                    mButton.put("type", "right_text");
                                    mButton.put("name", tset.getString("okname"));
                                    mButton.put("callback", tset.getString("callback"));
                                    mJs_callback = tset.getString("callback");
                                }
                            } else if (tset.optString("multiple", "NO").equals("NO")) {
                                mMultiple = false;

                                if (tset.has("callback")) {
                                    mJs_callback = tset.getString("callback");
                                    // In single-select mode, the button object carries only the
                                    // callback key, with no type or name.
                                    mButton = new JSONObject();
                                    mButton.put("callback", tset.getString("callback"));
                                    mJs_callback = tset.optString("callback");
                                }
                            }

                        } else if (tset.has("button")) {
                            // The button value must be JSON text in a string. Malformed text
                            // throws, which is caught after the earlier fields were set.
                            mButton = new JSONObject(tset.getString("button"));
                            mJs_callback = tset.optString("callback");
                        }

                    } catch (Exception Ex) {
                        Ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Tries the lowercase key before the uppercase one.
     */
    private Option<String> getTitle(JSONObject jsonObject) {
        return JsonUtils.optString(jsonObject, "name")
            .orElse(() -> JsonUtils.optString(jsonObject, "NAME"));
    }


    public boolean isRoot() {
        return mIsRoot;
    }

    public boolean isUseSections() {
        return mUseSections;
    }

    public void setUseSections(boolean useSections) {
        mUseSections = useSections;
    }

    public boolean isUseAlphabet() {
        return mUseAlphabet;
    }

    public void setUseAlphabet(boolean useAlphabet) {
        mUseAlphabet = useAlphabet;
    }

    public String getTableType() {
        return mTableType;
    }

    /**
     * Overrides whatever type the JSON gave.
     */
    public void setFileListType() {
        mTableType = "files";
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTableData() {
        return mTableData;
    }

    public boolean isCache() {
        return mCache;
    }

    public boolean allowAlwaysOnTopItems() {
        return allowAlwaysOnTopItems;
    }

    public void setAllowAlwaysOnTopItems(boolean allowAlwaysOnTopItems) {
        this.allowAlwaysOnTopItems = allowAlwaysOnTopItems;
    }

    public JSONObject getSelectedIn() {
        return mSelectedIn;
    }

    public void setSelectedIn(JSONObject mSelectedIn) {
        this.mSelectedIn = mSelectedIn;
    }

    /**
     * Returns the same field as isUseSections.
     */
    public boolean getUseSections() {
        return this.mUseSections;
    }

    public boolean useTagsInSearch() {
        return this.mUseTagsInSearch;
    }

    public void setUseTagsInSearch(boolean use) {
        this.mUseTagsInSearch = use;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean isMultiple() {
        return mMultiple;
    }

    public void setMultiple(boolean enable) {
        mMultiple = enable;
    }

    public String getJsCallBack() {
        return mJs_callback;
    }

    public JSONObject getButton() {
        return mButton;
    }

    public boolean isMarkMode() {
        return mMarkmode;
    }

    public void setMarkmode(boolean isMarkMode) {
        mMarkmode = isMarkMode;
    }

    public Option<String> getId() {
        return mId;
    }

    public String getTitle() {
        return mTableTitle;
    }

    public String getmTableFooter() {
        return mTableFooter;
    }

    public boolean isSearchFieldShowing() {
        return isSearchFieldShowing;
    }
}
