/*
 * Turns a JSON object with a "data" key into per-category item lists for a list adapter, using the
 * supplied TableSettings to filter, select and order items. Callers set the JSON and settings
 * (constructor or setters), call parse, then read results through the getters. parse fills shared
 * maps keyed by category code: main items, selected items, section definitions and first-letter
 * index arrays. It optionally reorders each category by its sections and, when alphabet mode is
 * on, sorts every category with the two static comparators. Getters return empty containers for
 * null or unknown codes.
 */
package com.midavel.android.classes;

import com.midavel.android.adapters.ListAdapter;
import com.midavel.android.lists.TableSettings;
import com.google.common.collect.ComparisonChain;
import com.googlecode.totallylazy.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDataRecognizer {

    /**
     * Input that parse reads. It must be set, together with settings, before parse is called.
     */
    public JSONObject origJsonData = new JSONObject();
    /**
     * Per category, the items with a non-empty NAME, possibly reordered by sections or alphabet
     * after parse.
     */
    private HashMap<String, ListAdapter.ItemList> data = new HashMap<>();
    private ArrayList<String> categories = new ArrayList<>();
    private HashMap<String, String> categoryNames = new HashMap<>();
    private HashMap<String, ArrayList<JSONObject>> sections = new HashMap<>();
    /**
     * Per category, items whose ID matches an entry in the settings' selected-in array for that
     * category.
     */
    private HashMap<String, ListAdapter.ItemList> selectedData = new HashMap<>();
    /**
     * Per category, the sorted distinct uppercase first letters of item names, used as an alphabet
     * index.
     */
    private HashMap<String, char[]> indexData = new HashMap<>();
    private String footer = "";
    private TableSettings settings = null;

    public ListDataRecognizer() {
    }

    public ListDataRecognizer(JSONObject data, TableSettings _settings) {
        this.origJsonData = data;
        this.settings = _settings;
    }

    public HashMap<String, ListAdapter.ItemList> getSelectedData() {
        return selectedData;
    }

    /**
     * Returns a fresh empty list for a null or unknown code, so callers never get null; adding to
     * that list is not kept.
     */
    public ListAdapter.ItemList getCategorySelectedData(String categoryCode) {
        if (categoryCode != null && selectedData.containsKey(categoryCode))
            return selectedData.get(categoryCode);
        else
            return new ListAdapter.ItemList();
    }

    /**
     * Rebuilds all per-category state from origJsonData. A NullPointerException results if
     * settings was never set.
     */
    public void parse() {
        JSONObject json = origJsonData;
        // State is only reset when a "data" key exists; otherwise earlier results stay, though the
        // alphabet sort at the end still runs over them.
        if (json != null && json.has("data")) {
            data = new HashMap<>();
            categories = new ArrayList<>();
            categoryNames = new HashMap<>();
            sections = new HashMap<>();
            selectedData = new HashMap<>();

            JSONObject jsonData = null;
            JSONObject jsonSections = null;

            // parse data
            try {
                Object tmpData = json.opt("data");
                JSONObject tmpCategoryNames = json.optJSONObject("names");
                Object tmpSections = json.opt("sections");

                if (tmpData != null) {
                    // A bare value, such as an array not keyed by category, is wrapped under one
                    // "some_category" key. Sections get the same wrapping below, so the two still
                    // share a key.
                    if (tmpData instanceof JSONObject)
                        jsonData = (JSONObject) tmpData;
                    else {
                        jsonData = new JSONObject();
                        jsonData.put("some_category", tmpData);
                    }
                    for (int i = 0; i < jsonData.length(); i++) {
                        categories.add(jsonData.names().getString(i));
                        // Display names are stored only for codes listed in "names";
                        // getCategoryName returns "" for the rest.
                        if (tmpCategoryNames != null && tmpCategoryNames.length() > 0 && tmpCategoryNames.has(jsonData.names().getString(i))) {
                            categoryNames.put(jsonData.names().getString(i), tmpCategoryNames.optString(jsonData.names().getString(i), ""));
                        }
                    }
                }
                if (tmpSections != null) {
                    if (tmpSections instanceof JSONObject)
                        jsonSections = (JSONObject) tmpSections;
                    else {
                        jsonSections = new JSONObject();
                        jsonSections.put("some_category", tmpSections);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // parse settings
            if (json.has("TABLE_SETTINGS")) {
                // footer is only overwritten when TABLE_SETTINGS is present, so an earlier value
                // survives otherwise.
                footer = json.optJSONObject("TABLE_SETTINGS").optString("footer");
            }

            if (data == null) return;

            for (int i = 0; i < categories.size(); i++) {
                String categoryCode = categories.get(i);
                JSONArray items = jsonData.optJSONArray(categoryCode);

                // Both lists are created before items are read, so every category has entries even
                // when its value is not an array.
                selectedData.put(categoryCode, new ListAdapter.ItemList());
                data.put(categoryCode, new ListAdapter.ItemList());

                // parse items

                if (items != null) {

                    // Sections are stored only for categories whose items form an array.
                    if (jsonSections != null && jsonSections.has(categoryCode)) {
                        ArrayList<JSONObject> categorySections;
                        JSONArray jsonCategorySections = jsonSections.optJSONArray(categoryCode);
                        categorySections = new ArrayList<>();
                        for (int k = 0; k < jsonCategorySections.length(); k++) {
                            categorySections.add(jsonCategorySections.optJSONObject(k));
                        }
                        sections.put(categoryCode, categorySections);
                    }

                    char[] indexChars = new char[0];

                    for (int j = 0; j < items.length(); j++) {
                        // + new item
                        JSONObject cell = items.optJSONObject(j);
                        if (cell != null) {
                            String name = cell.optString("NAME");
                            // Unless always-on-top items are allowed, an OUTSECTION item is
                            // skipped entirely: no index letter, no selection, no main entry.
                            if (!settings.allowAlwaysOnTopItems() && cell.optBoolean("OUTSECTION")) {
                                continue;
                            }
                            if (name.length() > 0) {
                                // Example: names "beta", "Alpha", "bravo" add 'B' then 'A'; the
                                // repeated 'B' is not added again, and the sort below yields [A,
                                // B].
                                char firstChar = name.toUpperCase().charAt(0);
                                if (!ArrayUtils.contains(indexChars, firstChar)) {
                                    indexChars = ArrayUtils.add(indexChars, firstChar);
                                }
                            }

                            // Selected Data
                            if (settings.getSelectedIn().has(categoryCode) && cell.has("ID")) {
                                String id = cell.optString("ID");
                                JSONArray jsonSelectedCategoryItems = settings.getSelectedIn().optJSONArray(categoryCode);
                                if (jsonSelectedCategoryItems != null) {
                                    // IDs match case-insensitively, and each matching entry adds
                                    // the item, so a duplicated ID in the selected list adds it
                                    // twice. NAME is not checked here, so an unnamed item can be
                                    // selected while absent from main data.
                                    for (int k = 0; k < jsonSelectedCategoryItems.length(); k++) {
                                        if (jsonSelectedCategoryItems.optString(k).equalsIgnoreCase(id)) {
                                            ListAdapter.ItemList selectedCategoryItems = selectedData.get(categoryCode);
                                            selectedCategoryItems.add(new ListAdapter.Item(cell, categoryCode));
                                            selectedData.put(categoryCode, selectedCategoryItems);
                                        }
                                    }
                                }
                            }

                            // Only named items enter main data, matching the index letters above.
                            if (name.length() > 0) {
                                // Main Data
                                data.get(categoryCode).add(new ListAdapter.Item(cell, categoryCode));
                            }
                        }
                    }

                    // Sorts by char code, so letters come out in Unicode order.
                    Arrays.sort(indexChars);
                    indexData.put(categoryCode, indexChars);
                }



                // work with sections

                ArrayList<JSONObject> categorySections = sections.get(categoryCode);

                // When sections are on, the category's list is replaced by the section-ordered
                // list, which drops items matching no section.
                if (settings.getUseSections() && categorySections != null) {
                    ListAdapter.ItemList transformedData = getTransformBySections(
                            data.get(categoryCode),
                            categorySections
                    );
                    data.put(categoryCode, transformedData);
                }
            }
        }

        // Sorts every category list in place: OUTSECTION items first, then by title.
        if (settings.isUseAlphabet()) {
            for (List<ListAdapter.Item> items : data.values())
                Collections.sort(items, (lhs, rhs) -> ComparisonChain.start()
                        .compare(lhs, rhs, ListDataRecognizer::compareItemsByOutsection)
                        .compare(lhs, rhs, ListDataRecognizer::compareItemsByTitle)
                        .result());
        }
    }

    /**
     * Puts OUTSECTION items first. Example: lhs false, rhs true gives 1 - 0 = 1, so lhs sorts
     * after rhs.
     */
    static int compareItemsByOutsection(ListAdapter.Item lhs, ListAdapter.Item rhs) {
        return ((rhs.data.optBoolean("OUTSECTION") ? 1 : 0) - (lhs.data.optBoolean("OUTSECTION") ? 1 : 0));
    }

    /**
     * Plain String.compareTo, so it is case-sensitive: "Zeta" sorts before "alpha".
     */
    static int compareItemsByTitle(ListAdapter.Item lhs, ListAdapter.Item rhs) {
        return lhs.title.compareTo(rhs.title);
    }

    /**
     * Builds a new list ordered by the sections' order. For each section with a readable ID, it
     * appends every item whose SECTION_ID matches case-insensitively. Example: sections [B, A] and
     * items x(A), y(B), z(none) give [y, x]; z is dropped. A section ID listed twice adds its
     * items twice.
     */
    public ListAdapter.ItemList getTransformBySections(ListAdapter.ItemList data, ArrayList<JSONObject> sections) {

        ListAdapter.ItemList sortedData = new ListAdapter.ItemList();

        for (int j = 0; j < sections.size(); j++) {
            String ID = null;
            try {
                // Sections without a string ID are skipped silently.
                ID = sections.get(j).getString("ID");
            } catch (JSONException ignore) {
            }

            if (ID != null) {
                for (ListAdapter.Item item : data) {
                    if (item.data.has("SECTION_ID")) {
                        try {
                            if (ID.equalsIgnoreCase(item.data.getString("SECTION_ID"))) {
                                // Appending at the end keeps the input order among items of the
                                // same section.
                                sortedData.add(sortedData.size(), item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return sortedData;
    }

    public HashMap<String, ListAdapter.ItemList> getItems() {
        return data;
    }

    public ListAdapter.ItemList getCategoryItems(String categoryCode) {
        if (categoryCode == null)
            return new ListAdapter.ItemList();
        else {
            if (data.containsKey(categoryCode))
                return data.get(categoryCode);
            else
                return new ListAdapter.ItemList();
        }
    }

    public HashMap<String, ArrayList<JSONObject>> getSections() {
        return sections;
    }

    public ArrayList<JSONObject> getCategorySections(String categoryCode) {
        if (categoryCode == null)
            return new ArrayList<>();
        else {
            if (sections.containsKey(categoryCode))
                return sections.get(categoryCode);
            else
                return new ArrayList<>();
        }
    }

    public char[] getCategoryIndex(String categoryCode) {
        if (categoryCode == null)
            return new char[0];
        else {
            if (indexData.containsKey(categoryCode))
                return indexData.get(categoryCode);
            else
                return new char[0];
        }
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public String getCategoryName(String categoryId) {
        // Looks up the stored display name and falls back to "" when the code has none.
        return Maps.get(this.categoryNames, categoryId).getOrElse("");
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String _footer) {
        this.footer = _footer;
    }

    public void setSettings(TableSettings _settings) {
        this.settings = _settings;
    }

    public void setOrigJsonData(JSONObject jsonObject) {
        this.origJsonData = jsonObject;
    }
}
