/*
 * Supplies the cells of an emoticon grid: emoticons appended through add keep their insertion
 * order and are bound to recycled cell views in getView. An emoticon with a bitmap is shown at
 * once; one with only an image URL shows its text until Picasso finishes the download, then the
 * text is cleared. A click on a cell hands that cell's emoticon to whichever listener is set at
 * that moment.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.midavel.android.R;
import com.midavel.android.functional.Fn;
import com.midavel.android.net.HttpsTweakAwareDownloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

class EmoticonAdapter extends BaseAdapter {

	private final ArrayList<Emoticon> emoticons = new ArrayList<>();
	private final LayoutInflater layoutInflater;
	private final Picasso picasso;
	private Fn.VoidUnary<Emoticon> onEmoticonClickListener = null;

	public EmoticonAdapter(Context context) {
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A Picasso instance of its own, so server images are fetched through the custom
		// downloader.
		picasso = new Picasso.Builder(context)
				.downloader(new HttpsTweakAwareDownloader())
				.build();
	}

	public void add(Emoticon emoticon) {
		emoticons.add(emoticon);
		notifyDataSetChanged();
	}

	public void setOnEmoticonClickListener(Fn.VoidUnary<Emoticon> onEmoticonClickListener) {
		this.onEmoticonClickListener = onEmoticonClickListener;
	}

	@Override
	public int getCount() {
		return emoticons.size();
	}

	@Override
	public Emoticon getItem(int position) {
		return emoticons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions; add only appends, so an emoticon's id never changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EmoticonView emoticonView;

		if (convertView == null) {
			emoticonView = (EmoticonView) layoutInflater.inflate(R.layout.post_emoticon, parent, false);
		}
		else {
			emoticonView = (EmoticonView) convertView;
		}

		final Emoticon emoticon = emoticons.get(position);

		if (emoticon.image != null) {
			// A load the recycled view still waits for would replace this bitmap.
			picasso.cancelRequest(emoticonView.imageView);
			emoticonView.imageView.setImageBitmap(emoticon.image);
			emoticonView.textView.setText("");
		}
		else {
			// The text stands in while the image loads and stays if the load fails, since only
			// onSuccess clears it.
			emoticonView.textView.setText(emoticon.text);
			picasso
					.load(emoticon.imageUrl)
					.into(emoticonView.imageView, new Callback.EmptyCallback() {
						@Override
						public void onSuccess() {
							emoticonView.textView.setText("");
						}
					});
		}

		// Set again on every bind, so a recycled cell reports the emoticon it now shows; the
		// listener field is read at click time, so one set after binding still applies.
		emoticonView.setOnClickListener(v -> {
			if (onEmoticonClickListener != null) {
				onEmoticonClickListener.apply(emoticon);
			}
		});

		return emoticonView;
	}
}
