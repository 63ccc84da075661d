/*
 * Turns the list into a checkbox picker whose selection is kept per category in listData's
 * selected-data map. A row tap goes through onItemSelected, which opens a child list, passes the
 * tap to the item click listener in single mode, or toggles the checkbox and the category's
 * selection in multiple mode. itemPostInit syncs each reused row's checkbox with that map and
 * wires both taps. getJSONSelectedItems reads the map back as JSON.
 */
package com.midavel.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.view.BitrixProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListMultipleAdapter extends ListAdapter {

    public ListMultipleAdapter(ListFragment fragment, AppActivity activity) {
        super(fragment, activity);
    }

    @Override
    protected void onItemSelected(Item item, View itemView) {
        // TABLE_URL is checked first, so such items open their child list even in multiple mode.
        if (item.data.has("TABLE_URL")) {
            showChildList(item.data);
        } else if(!mSettings.isMultiple()){
            Fn.ifSome(onItemClickListener(), o-> o.onItemClick(item, itemView));
        }
        else {
            CheckBox checkBox = ((ViewHolder) itemView.getTag()).checkBox;

            if (checkBox != null) {
                ItemList selectedItems = listData.getCategorySelectedData(item.category);
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    if( selectedItems != null)
                        selectedItems.remove(item);
                } else {
                    checkBox.setChecked(true);
                    // A category with no selection yet gets a new list; putting it into the map
                    // stores it, and re-putting an existing list just replaces it with itself.
                    if (selectedItems == null)
                        selectedItems = new ItemList();

                    selectedItems.add(item);
                    listData.getSelectedData().put(item.category,selectedItems);
                }
            }
        }
    }

    /**
     * Every category in mCategories gets a key, with an empty array when nothing is selected:
     * categories A and B with one item chosen in A give {"A":[itemData],"B":[]}.
     */
    public JSONObject getJSONSelectedItems() {
        JSONObject returnValue = new JSONObject();
        for(int i=0; mCategories != null && i <mCategories.size(); i++) {
            String catName = mCategories.get(i);
            ItemList items = listData.getCategorySelectedData(catName);
            JSONArray values = new JSONArray();
            if(items != null)
                for (Item item : items) {
                    values.put(item.data);
                }
            try {
                returnValue.put(catName,values);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    @Override
    public View getRowView() {
        View vi = mInflater.inflate(R.layout.list_row_checkbox, null);
        ViewHolder holder = new ViewHolder();
        holder.detail = (TextView) vi.findViewById(R.id.detail);
        holder.title = (TextView) vi.findViewById(R.id.title);
        holder.imageView = (ImageView) vi.findViewById(R.id.list_image);
        holder.progress = (BitrixProgressBar) vi.findViewById(R.id.progressBar);
        holder.section = (LinearLayout) vi.findViewById(R.id.section);
        holder.checkBox = (CheckBox) vi.findViewById(R.id.isSelected);
        // The checkbox is shown only in multiple mode; in single mode the row acts as a plain tap
        // target.
        holder.checkBox.setVisibility(getSettings().isMultiple() ? View.VISIBLE : View.GONE);
        holder.row = (ViewGroup) vi.findViewById(R.id.row);
        holder.type = ViewHolder.Type.ITEM;
        vi.setTag(holder);
        return vi;
    }
    @Override
    public void itemPostInit(final View vi, int i, ItemList workData) {
        CheckBox checkBox = ((ViewHolder) vi.getTag()).checkBox;

        final Item item = workData.get(i);
        final ListMultipleAdapter adapter = this;

        ItemList selectedItems = listData.getCategorySelectedData(item.category);

        // Rows are recycled, so the checked state is reset from the selection every time rather
        // than kept from the previous item.
        if (selectedItems.size() > 0 && selectedItems.contains(item)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.onItemSelected(item, view);
            }

        });
        // A direct tap on the checkbox flips its own checked state, so only the selection list is
        // updated here, mirroring what onItemSelected does for a row tap.
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ItemList selectedItems = listData.getCategorySelectedData(item.category);
                if ( selectedItems.contains(item) ) {
                    selectedItems.remove(item);
                } else {
                    selectedItems.add(item);
                    listData.getSelectedData().put(item.category,selectedItems);
                }
                // In single mode the tap is also forwarded to onItemSelected, with the checkbox as
                // the view.
                if(!mSettings.isMultiple()){
                    adapter.onItemSelected(item, view);
                }
            }
        });
    }
}
