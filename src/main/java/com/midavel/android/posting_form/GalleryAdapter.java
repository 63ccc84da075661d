/*
 * Binds gallery images to grid cells with a checkbox each and enforces a cap on how many can be
 * checked. selectedItemsCount mirrors the number of checked items: add counts items that arrive
 * already checked, and the click handler adjusts it on every change. Once the cap is reached,
 * unchecked boxes are hidden and taps on unchecked images are ignored; each change calls
 * notifyDataSetChanged so visible cells redraw with the new state. A long press opens the image in
 * an external viewer.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.midavel.android.R;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

class GalleryAdapter extends BaseAdapter {

	private final ArrayList<GalleryItem> items = new ArrayList<>();
	private final Context context;
	private final LayoutInflater layoutInflater;
	private final Picasso picasso;
	private final int maxSelected;
	private int selectedItemsCount = 0;

	public GalleryAdapter(Context context, int maxSelected) {
		if (maxSelected < 1) {
			throw new IllegalArgumentException("maxSelected");
		}

		this.context = context;
		this.maxSelected = maxSelected;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		picasso = createPicasso();
	}

	private Picasso createPicasso() {
		return new Picasso.Builder(context)
				.downloader(new Downloader() {
					@Override
					public Response load(Uri uri, int networkPolicy) throws IOException {
						throw new IOException();
					}

					@Override
					public void shutdown() {
						// Nothing to do
					}
				})
				.build();
	}

	public void add(GalleryItem item) {
		items.add(item);
		selectedItemsCount += item.isChecked ? 1 : 0;
		notifyDataSetChanged();
	}

	public Iterable<GalleryItem> getItems() {
		return items;
	}

	private boolean isSelectedMax() {
		return selectedItemsCount >= maxSelected;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public GalleryItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = layoutInflater.inflate(R.layout.post_gallery_item, parent, false);
			view.setTag(new ViewHolder(view));
		}

		final GalleryItem item = items.get(position);
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		// Cells are 90 dp square converted to pixels; at density 2.0 that is 180.
		final int thumbnailSize = (int) (90.f * context.getResources().getDisplayMetrics().density);

		picasso
				.load(item.path)
				.resize(thumbnailSize, thumbnailSize)
				.centerCrop()
				.into(viewHolder.imageView);

		viewHolder.checkBox.setChecked(item.isChecked);
		// Example with maxSelected 2: after two checks the count is 2, so every unchecked box
		// turns invisible and cannot be tapped.
		viewHolder.checkBox.setVisibility(isSelectedMax() && !item.isChecked ? View.INVISIBLE : View.VISIBLE);

		final View.OnClickListener onClickListener = v -> {
			// A tapped checkbox has already toggled itself; a tapped image toggles it here, unless
			// the cap is reached and the box is unchecked, so at the cap only unchecking remains.
			if (v != viewHolder.checkBox && (!isSelectedMax() || viewHolder.checkBox.isChecked())) {
				viewHolder.checkBox.toggle();
			}

			// Comparing the box with the item keeps the count right even when nothing toggled, as
			// with a blocked image tap.
			final boolean stateChanged = item.isChecked != viewHolder.checkBox.isChecked();
			item.isChecked = viewHolder.checkBox.isChecked();

			if (stateChanged) {
				selectedItemsCount += item.isChecked ? 1 : -1;
			}

			notifyDataSetChanged();
		};

		viewHolder.checkBox.setOnClickListener(onClickListener);
		viewHolder.imageView.setOnClickListener(onClickListener);
		viewHolder.imageView.setOnLongClickListener(v -> {
			final Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(item.path), "image/*");
			context.startActivity(intent);
			return true;
		});

		return view;
	}

	static class ViewHolder {
		public final ImageView imageView;
		public final CheckBox checkBox;

		public ViewHolder(View view) {
			imageView = (ImageView) view.findViewById(R.id.imageView);
			checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		}
	}
}
