/*
 * Shows the device's images as a selectable grid and reports the chosen ones. onViewCreated
 * requires the max-selected argument, scans the media store for image files that still exist,
 * newest first, and hands them to a GalleryAdapter capped at that count. Done turns the checked
 * items into file URIs and passes them to the result listener; Cancel removes this page through
 * the activity's navigator without reporting anything.
 */
package com.midavel.android.posting_form;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.googlecode.totallylazy.Sequences;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

public class Gallery extends Fragment {

	public static final String ARGUMENT_MAX_SELECTED = "max-selected";
	private OnResultSelectListener onResultSelectListener = null;

	public void setOnResultSelectListener(OnResultSelectListener onResultSelectListener) {
		this.onResultSelectListener = onResultSelectListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.post_gallery, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		final Bundle arguments = getArguments();

		// A missing limit is rejected here; the adapter itself rejects limits below 1.
		if (!arguments.containsKey(ARGUMENT_MAX_SELECTED)) {
			throw new IllegalArgumentException(ARGUMENT_MAX_SELECTED);
		}

		final int maxSelected = arguments.getInt(ARGUMENT_MAX_SELECTED);
		final Context context = getActivity();
		final GalleryAdapter gridAdapter = new GalleryAdapter(context, maxSelected);

		for (GalleryItem galleryItem : scanGallery()) {
			gridAdapter.add(galleryItem);
		}

		final GridView gridView = (GridView) view.findViewById(R.id.galleryGrid);
		gridView.setAdapter(gridAdapter);

		final Button cancelButton = (Button) view.findViewById(R.id.galleryCancelButton);
		cancelButton.setOnClickListener(v -> ((AppActivity) getActivity()).getNavigator().removeCurrentAndSubsequentPages());

		final Button doneButton = (Button) view.findViewById(R.id.galleryDoneButton);
		doneButton.setOnClickListener(v -> {
			if (onResultSelectListener != null) {
				// Order follows the grid, so the URIs come newest first; with nothing checked the
				// listener gets an empty list.
				Iterable<Uri> selectedPaths = Sequences.sequence(gridAdapter.getItems())
						.filter(item -> item.isChecked)
						.map(item -> Uri.fromFile(item.path))
						.toList();
				onResultSelectListener.onResultSelected(selectedPaths);
			}
		});
	}

	private Iterable<GalleryItem> scanGallery() {
		final Collection<GalleryItem> items = new LinkedList<>();
		final ContentResolver contentResolver = getActivity().getContentResolver();
		final Cursor cursor = contentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA},
				null,
				null,
				MediaStore.Images.Media.DATE_ADDED);

		// A null cursor, which query may return, leaves the gallery empty.
		if (cursor != null) {
			final int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

			while (cursor.moveToNext()) {
				final File imagePath = new File(cursor.getString(dataColumnIndex));

				// Store rows whose file no longer exists on disk are dropped.
				if (imagePath.exists()) {
					items.add(new GalleryItem(imagePath));
				}
			}

			cursor.close();
		}

		// The query sorts by date added in ascending order, so reversing puts the newest image
		// first.
		return Sequences.sequence(items).reverse();
	}

	public interface OnResultSelectListener {
		void onResultSelected(Iterable<Uri> imagePaths);
	}
}
