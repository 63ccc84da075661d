/*
 * Feeds a context menu list from a JSON array of menu entries set through setData. getView reuses
 * or inflates a row whose holder lives in the view tag, fills the title, icon, image and arrow
 * from one entry, and attaches a click handler. A click either runs a JavaScript callback in the
 * associated page's web view or opens the entry's url. The url opens in the app as a new web page
 * or outside it through an ACTION_VIEW intent, and then the page's context menu is hidden.
 */
package com.midavel.android.adapters;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.view.BitrixProgressBar;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.android.widgets.ContextMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextMenuAdapter extends BaseAdapter {
    /**
     * Stays null until setData is called, and getCount reads its length, so data must be set
     * before the list is shown.
     */
    public JSONArray mData = null;
    public AppActivity mActivity;

    public final WebViewPage associatedPage;

    /**
     * Shared by all rows to load the image of entries that carry one.
     */
    private final ImageUpdater imageUpdater;

    public ContextMenuAdapter(AppActivity activity, WebViewPage associatedPage){
        this.mActivity = activity;
        this.associatedPage = associatedPage;
        imageUpdater = new ImageUpdater();
    }

    static class ViewHolder
    {
        public TextView title;
        public ImageView thumbImage, arrow;
        public BitrixProgressBar progressBar;
        public String imageUrl = null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return mData.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View vi = convertView;
        ViewHolder holder;
        // A recycled view without a holder tag is treated as unusable, and a fresh row is inflated
        // instead.
        if(convertView == null || convertView.getTag() == null) {
            vi = getItemRow();
            holder = (ViewHolder) vi.getTag();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            JSONObject data = mData.getJSONObject(i);

            vi.setBackgroundColor(Color.TRANSPARENT);

            // Entries without a name get only the transparent background; title, icon, image,
            // arrow and click handler are not set for them.
            if( data.has("name") ) {
                holder.title.setText(data.getString("name"));

                // An icon name maps to a bundled drawable, and without one the thumbnail is
                // cleared. An image url, if present, is then handed to the image updater together
                // with the row's progress bar.
                if( data.has("icon") ) {
                    holder.thumbImage.setImageResource(Utils.getIconResource(data.getString("icon")));
                } else {
                    holder.thumbImage.setImageBitmap(null);
                }
                if( data.has("image") ) {
                    String imageUrl = data.optString("image");

                    imageUpdater.update(imageUrl, holder.thumbImage, holder.progressBar, null);
                    holder.imageUrl = imageUrl;
                }
                // The arrow shows only when arrowFlag is present and Utils.yesOrTrue accepts its
                // string value.
                if( data.has("arrowFlag") && Utils.yesOrTrue(data.optString("arrowFlag"))) {
                    holder.arrow.setVisibility(View.VISIBLE);
                } else {
                    holder.arrow.setVisibility(View.GONE);
                }
                // The work is posted to the UI handler, so it runs after the current click event
                // has finished rather than inside it.
                vi.setOnClickListener(view -> Utils.UI_HANDLER.post(() -> {
                    try {
                        /*set json-callback*/
                        if( data.has("action") ) {
                            // An action takes precedence over a url. Its value is inserted
                            // unquoted as the first argument, so action 12 becomes
                            // window.app.CallBackExecute(12,{});.
                            String callJS = String.format("window.app.CallBackExecute(%s,%s);", data.getString("action"),"{}");
                            associatedPage.getFragment().getWeb().sendJavascript(callJS);
                        }

                        else if( data.has("url") ) {
                            UrlRecognizer recognizedUrl = UrlRecognizer.get(data.getString("url"));
                            // Links on the app's own host open as a new in-app web page. Any other
                            // link goes to an external activity, and when none can handle it the
                            // exception is caught and printed.
                            if( recognizedUrl.isAppHost() ) {
                                WebViewFragment fragment = new WebViewFragment(recognizedUrl.getFinalUrl(), mActivity);
                                mActivity.getNavigator().addPage(new WebViewPage(fragment));
                            } else {
                                Uri uri = Uri.parse(recognizedUrl.getFinalUrl());
                                Intent openlink = new Intent(Intent.ACTION_VIEW, uri);
                                AppActivity.instance.startActivity(openlink);
                            }
                        }
                    } catch (JSONException | ActivityNotFoundException e){
                        e.printStackTrace();
                    }
                    // Hides the page's context menu after every click, including one whose JSON
                    // failed to parse or whose link no app opens.
                    associatedPage.getContextMenu().each(Fn.toCallable(o -> ((ContextMenu)o).hide() ));
                }));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vi;
    }


    public void setData(JSONArray data) {
        mData = data;
    }
    public JSONArray getData() {
        return mData;
    }

    public View getItemRow() {
        View vi = mActivity.getLayoutInflater().inflate(R.layout.context_menu_item, null);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) vi.findViewById(R.id.title);
        holder.arrow = (ImageView) vi.findViewById(R.id.arrow);
        holder.thumbImage = (ImageView) vi.findViewById(R.id.icon);
        holder.progressBar = (BitrixProgressBar) vi.findViewById(R.id.progressBar);
        holder.progressBar.setColor(mActivity.getAppConfig().controllerSettings.progressBarColor);


        vi.setTag(holder);
        return vi;
    }
}
