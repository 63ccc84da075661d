/*
 * Shows a photo gallery in a popup window sized to the display and anchored over the current web
 * page's view. configure creates and sizes the popup and must run before the other methods, since
 * they all use mWindow. show builds a pager and circle indicator from the given photos on the UI
 * thread, opens on the default photo when its url matches, then displays the popup. rebuild
 * resizes the popup, and rebuildShow re-displays it with its existing content.
 */
package com.midavel.android.controllers;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.functional.Fn;
import com.midavel.android.gallery.CirclePageIndicator;
import com.midavel.android.gallery.GalleryPagerAdapter;
import com.midavel.android.web.WebViewPage;
import com.google.inject.Singleton;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Predicates;
import com.googlecode.totallylazy.numbers.Numbers;

@Singleton
public class GalleryController extends Controller {
	public static class Parameters {
		public GalleryPagerAdapter.Photo[] photos = new GalleryPagerAdapter.Photo[0];
		public String default_photo = "";
	}

	private PopupWindow mWindow;
	private ViewPager imageViewPager;
	private CirclePageIndicator imageViewIndicator;

	@Override
	public void configure() {
		mWindow = new PopupWindow(getActivity());

		// setAttachedInDecor exists only from API level 22, so older devices skip this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
			mWindow.setAttachedInDecor(false);

		// A background drawable is set so the popup can react to touches outside it.
		mWindow.setBackgroundDrawable(new BitmapDrawable());
		mWindow.setTouchable(true);
		mWindow.setOutsideTouchable(true);
		// Dismiss the popup when the user touches outside of it
		mWindow.setTouchInterceptor((view, motionEvent) -> {
			// Outside touches arrive because of setOutsideTouchable; returning false lets touches
			// inside reach the pager.
			if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
				mWindow.dismiss();
				return true;
			}
			return false;
		});

		updatePopupWindowSize();
	}

	public boolean isShowing() {
		return mWindow != null && mWindow.isShowing();
	}

	public void show(Parameters parameters) {
		if (mWindow != null) {
			final SliderContext activity = getActivity();

			activity.runOnUiThread(() -> {
				try {
					LinearLayout imageGalleryLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.image_gallery, null);
					imageViewPager = (ViewPager) imageGalleryLayout.findViewById(R.id.pager);
					// Keeps two pages on each side of the current one built.
					imageViewPager.setOffscreenPageLimit(2);
					GalleryPagerAdapter pagerAdapter = new GalleryPagerAdapter(parameters.photos);
					imageViewPager.setAdapter(pagerAdapter);
					imageViewIndicator = (CirclePageIndicator) imageGalleryLayout.findViewById(R.id.indicator);
					imageViewIndicator.setViewPager(imageViewPager, 0);

					// An empty default_photo skips the search. For photos with urls a, b, c and
					// default "b", indices 0 to 2 are paired with photos, the first url match
					// gives index 1, and the pager moves to item 1; with no match it stays on item
					// 0.
					Option.some(parameters.default_photo)
							.filter(Predicates.not(String::isEmpty))
							.each(default_photo -> {
								return Numbers.range(0).map(Number::intValue).take(parameters.photos.length)
										.map(index -> Pair.pair(index, parameters.photos[index]))
										.find(photo -> photo.second().url.equals(default_photo))
										.map(Pair::first)
										.each(Fn.toCallable(imageViewPager::setCurrentItem));
							});

					mWindow.setAnimationStyle(R.style.Animation);
					mWindow.setContentView(imageGalleryLayout);
				} catch (Exception e) {
					// Build failures are only printed, and the display step below still runs.
					e.printStackTrace();
				}

				// The popup appears only when the current page is a WebViewPage, filling the
				// screen over its web view.
				Fn.ifSome(Option.option(activity.getNavigator().getCurrentPage())
								.flatMap(Fn.tryCast(WebViewPage.class)).map(WebViewPage::getFragment),
						fragment -> mWindow.showAtLocation(fragment.getWeb(), Gravity.FILL, 0, 0));
			});
		}
	}

	public void rebuild() {
		getActivity().runOnUiThread(() -> {
			updatePopupWindowSize();
			mWindow.setAnimationStyle(R.style.Animation);
		});
	}

	private void updatePopupWindowSize() {
		// Width and height come from the current display, so calling this again resizes an
		// existing popup.
		DisplayInfo di = new DisplayInfo(getActivity());
		mWindow.setWidth(di.getWidth());
		mWindow.setHeight(di.getHeight());
	}

	public void rebuildShow() {
		// Unlike show, this reuses whatever content view the popup already holds.
		Fn.ifSome(Option.option(getActivity().getNavigator().getCurrentPage())
						.flatMap(Fn.tryCast(WebViewPage.class)).map(WebViewPage::getFragment),
				fragment -> mWindow.showAtLocation(fragment.getWeb(), Gravity.FILL, 0, 0));
	}

	public void hide() {
		mWindow.dismiss();
	}

	@Override
	public SliderContext getActivity() {
		return (SliderContext) super.getActivity();
	}
}
