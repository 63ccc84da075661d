/*
 * Adds a second tap target to list rows. When an item's data holds an ACCESSORY_URL object, the
 * row's arrow image becomes a button that opens that object's URL as a new in-app web page.
 */
package com.midavel.android.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;

import org.json.JSONException;
import org.json.JSONObject;

public class ListExtendAdapter extends ListAdapter {

    public ListExtendAdapter(ListFragment owner, AppActivity activity) {
        super(owner, activity);
    }


    /**
     * Expects ACCESSORY_URL to be an object with a URL string; if either is missing, the error is
     * printed and no page opens.
     */
    private void onItemSelectedDetail(Item item) {
        try {
            JSONObject object = item.data.getJSONObject("ACCESSORY_URL");
            WebViewFragment fragment =  new WebViewFragment(object.getString("URL"), mActivity);
            mActivity.getNavigator().addPage(new WebViewPage(fragment));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void itemPostInit(View vi, int i, ItemList workData) {
        final Item item = workData.get(i);

        final ImageView nextDetail = ((ViewHolder) vi.getTag()).angle;

        if(item.data.has("ACCESSORY_URL")){
            nextDetail.setImageResource(R.drawable.andr_next);
            final ListExtendAdapter adapter = this;
            nextDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.onItemSelectedDetail(item);
                }
            });
        }
        else
            nextDetail.setImageResource(R.drawable.arrow);
        // Large screens
        if(mActivity.displayInfo.isLarge()){
            // On large screens the arrow gets a 15 pixel right margin; the cast requires the
            // arrow's layout params to be RelativeLayout params.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nextDetail.getLayoutParams();
            params.setMargins(0, 0, 15, 0);
            nextDetail.setLayoutParams(params);
        }
    }
}
