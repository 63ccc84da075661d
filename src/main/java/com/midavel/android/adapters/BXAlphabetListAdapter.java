/*
 * Supplies the alphabet-style row layout for the shared list adapter. getRowView inflates a row
 * and caches its child views in a holder stored as the view's tag. itemPostInit later reads that
 * tag back to size and style the row, after the base class has filled it. setSection colours
 * section headers by whether a separator is wanted.
 */
package com.midavel.android.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.view.BitrixProgressBar;
import com.makeramen.roundedimageview.RoundedImageView;

public class BXAlphabetListAdapter extends ListAdapter {

    /**
     * Adds the container around the detail arrow to the base holder fields.
     */
    protected static class ViewHolder extends ListAdapter.ViewHolder {
        public ViewGroup angleContainer;
    }


    public BXAlphabetListAdapter(ListFragment owner, AppActivity activity) {
        super(owner, activity);
    }

    @Override
    public View getRowView() {
        View vi = mInflater.inflate(R.layout.list_row_alphabet, null, false);
        ViewHolder holder = new ViewHolder();
        holder.detail = (TextView) vi.findViewById(R.id.detail);
        holder.title = (TextView) vi.findViewById(R.id.title);
        holder.imageView = (RoundedImageView) vi.findViewById(R.id.list_image);
        holder.section = (LinearLayout) vi.findViewById(R.id.section);

        holder.angle = (ImageView) vi.findViewById(R.id.next_detail);
        holder.angleContainer=(ViewGroup) vi.findViewById(R.id.nextDetailContainer);

        holder.progress = (BitrixProgressBar) vi.findViewById(R.id.progressBar);
        holder.type = ViewHolder.Type.ITEM;
        holder.row = (ViewGroup) vi.findViewById(R.id.row);
        // itemPostInit reads this tag back; without it the holder lookup there returns null and
        // the row styling is skipped.
        vi.setTag(holder);
        return vi;
    }
    @Override
    public void itemPostInit(View vi, int i, ItemList workData) {
        super.itemPostInit(vi, i, workData);
        ViewHolder holder = (ViewHolder) vi.getTag();
        if( holder != null ) {
            LinearLayout.LayoutParams rowLayoutParams = (LinearLayout.LayoutParams) holder.row.getLayoutParams();
            // The section header is hidden only when alphabet mode is off; otherwise its
            // visibility is left unchanged here.
            if (!mSettings.isUseAlphabet()) {
                holder.section.setVisibility(View.GONE);
            }
            if( rowLayoutParams != null) {
                // Fixed row height of 60 scaled units: a scale factor of 2 gives 120.
                rowLayoutParams.height = (int)(60 * AppActivity.instance.displayInfo.getScaleFactor());
                holder.row.setLayoutParams(rowLayoutParams);
            }
            holder.row.setBackgroundResource(R.drawable.alphabet_list_row_bg);
        }

    }

    @Override
    public void setSection(LinearLayout view, String string, boolean showSeparator) {
        // Expects the header's first child to be the TextView that shows the section string.
        TextView textView = (TextView) view.getChildAt(0);
        textView.setText(string);
        if (showSeparator) {
            view.setBackgroundResource(R.drawable.list_row_info_bg);
        } else {
            view.setBackgroundColor(Color.WHITE);
        }
    }
}
