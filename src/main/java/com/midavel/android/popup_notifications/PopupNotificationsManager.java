package com.midavel.android.popup_notifications;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageChanged;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps created notifications by group and id, and at most one visible notification per group,
 * keyed by group id.
 */
public class PopupNotificationsManager {

	// Static data members (singleton clear implementation)
	private static volatile PopupNotificationsManager uniqueInstance;
	private static AppActivity activity;

	// Holds data about a popup notifications that were created from actions.
	// The structure of the "createdNotifications" is:
	// HM<groupId, HM<notificationId, PopupNotification>>
	private static HashMap<String, HashMap<String, PopupNotification>> createdNotifications = new HashMap<String, HashMap<String, PopupNotification>>();

	// Holds visible popup notifications.
	private static HashMap<String, PopupNotification> visibleNotifications = new HashMap<String, PopupNotification>();

	private PopupNotificationsManager() {
	}

	/**
	 * Only the first call stores the context and subscribes to page changes. Later calls return
	 * the same instance and ignore their argument.
	 */
	public static PopupNotificationsManager getInstance(AppActivity context) {
		// Implementation of a double check singleton pattern.
		if (uniqueInstance == null) {
			synchronized (PopupNotificationsManager.class) {
				if (uniqueInstance == null) {
					activity = context;
					uniqueInstance = new PopupNotificationsManager();

					// auto-hide notifications on page changes
					activity.getNavigator().events.subscribe(activity,
							PageChanged.class, e -> uniqueInstance.hideAllVisibleNotifications());
				}
			}
		}
		return uniqueInstance;
	}

	public void handleAddAction(JSONObject params) {
		// Create a notification.
		PopupNotification freshNotice = new PopupNotification(activity, params);
		// Get notifications group.
		HashMap<String, PopupNotification> existingNotices = createdNotifications
				.get(freshNotice.getGroupId());
		// Check for the new group.
		if(existingNotices == null){
			// Groups are created on the first add. Adding the same id again replaces the earlier
			// entry in that group.
			existingNotices = new HashMap<String, PopupNotification>();
		}
		// Add notification to the group.
		existingNotices.put(freshNotice.getId(), freshNotice);
		// Put updated group back to storage.
		createdNotifications.put(freshNotice.getGroupId(), existingNotices);
		// Notify JS that notification has been created.
		((WebViewFragment) freshNotice.getOwner()).executeCallback(
				params.optString("onCreate"), null);
	}

	public void handleShowAction(WebViewFragment caller, JSONObject params) {
		// Get active page.
		Page currentPage = activity.getNavigator().getCurrentPage();
		// Create a notification which should be showned.
		PopupNotification freshNotice = new PopupNotification(activity, params);
		// Pull a notification from created notifications with its id.
		HashMap<String, PopupNotification> noticeGroup = createdNotifications
				.get(freshNotice.getGroupId());
		// The group is null when no add action has used this group id yet, so an unknown group
		// never shows anything.
		PopupNotification noticeFromBase = noticeGroup != null ? noticeGroup
				.get(freshNotice.getId()) : null;

		// Check whether we have such notification and was created by the same
		// WebViewFragment
		// and if this notification is global, then show on any web view page.
		if (noticeFromBase != null
				&& caller == noticeFromBase.getOwner()
				&& currentPage instanceof WebViewPage
				&& (caller == currentPage.getFragment() || noticeFromBase.isGlobal())) {

			// Create a fresh instance of notification using data from the
			// existing one.
			PopupNotification noticeToVisible = new PopupNotification(activity,
					noticeFromBase.getParams());
			// Cache some popup attributes for convenience.
			String noticeGroupId = noticeToVisible.getGroupId();
			// Initialize notification view.
			View freshView = noticeToVisible.getNotificationView();
			// Get Current WebViewFragment.
			WebViewFragment currentFragment = currentPage
					.as(WebViewPage.class).getFragment();
			// Set gestures behavior.
			setGesturesBehavior(currentFragment, freshView, noticeToVisible);
			// Get currently visible notice from group.
			PopupNotification visibleNotice = visibleNotifications
					.get(noticeGroupId);
			// Special case which handles the appearance of new notifications
			// form one group.
			if (visibleNotice != null) {
				// Try to replace visible notification with the fresh one.
				replaceNotification(currentFragment, visibleNotice,
						noticeToVisible);
			} else {
				// Show the fresh notification.
				showNotification(noticeToVisible, currentFragment, freshView);
			}
			// Set the current WebViewFragment to which we display popups.
			noticeToVisible.setDisplayParent(currentFragment);
			// Save a notification which is visible now.
			visibleNotifications.put(noticeGroupId, noticeToVisible);
		}
	}

	public void handleHideAction(JSONObject params) {

		// Create a notification which should be hidden.
		PopupNotification freshNotice = new PopupNotification(activity, params);
		// Only the group id from the params is used, so this hides whichever notification of that
		// group is visible, whatever id was passed.
		String noticeGroupId = freshNotice.getGroupId();
		// Pull's visible notification from its group.
		PopupNotification visibleNotice = visibleNotifications
				.get(noticeGroupId);
		// Get active page.
		Page currentPage = activity.getNavigator().getCurrentPage();
		// Check if we have a visible notification from the group
		// and if the active page is a web view page.
		if (visibleNotice != null && (currentPage instanceof WebViewPage)) {
			hideNotification(currentPage.as(WebViewPage.class).getFragment(),
					visibleNotice, true);
			// Remove notification from visible notifications.
			visibleNotifications.remove(noticeGroupId);
		}
	}

	/*
	 * Utils.
	 */
	// Setting gestures and click behavours.
	private void setGesturesBehavior(final WebViewFragment displayParent,
			final View view, final PopupNotification notice) {
		view.setOnTouchListener(new OnSwipeTouchListener(activity) {

			@Override
			public void onClick() {
				String callbackId = notice.getOnTap();
				JSONObject jsonObject = createCallbackParams(notice);
				// The tap callback is skipped when onTap is empty or the callback params could not
				// be built.
				if (!callbackId.isEmpty() && jsonObject != null) {
					((WebViewFragment) notice.getOwner()).executeCallback(
							callbackId, jsonObject.toString());
				}
				// Specific situation when user decides to hide notification on
				// tap, so we remove notification from visible notifications.
				if (notice.isHideOnTap()) {
					hideNotification(displayParent, notice, false);
					// A tap-hide clears the group's visible entry at once, so a pending timer for
					// this notice finds nothing to hide.
					visibleNotifications.remove(notice.getGroupId());
				}
			}

			@Override
			public void onSwipeRight() {
				// "Animate" view while swipe right gesture.
				AnimatorSet animation = new AnimatorSet();
				// The view slides right by its own width and fades from alpha 1 to 0 over 1500 ms.
				animation
						.setDuration(1500)
						.playTogether(
								ObjectAnimator.ofFloat(view, "translationX",
										0, view.getWidth()),
								ObjectAnimator.ofFloat(view, "alpha", 1, 0));
				animation.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						// When animation will be over, we hide notification.
						hideNotification(displayParent, notice, false);
						// And also remove notification from visible
						// notifications.
						visibleNotifications.remove(notice.getGroupId());
					}
				});
				// The notice stays in visibleNotifications until the animation ends. A show for
				// the same group during the slide replaces it there first, and the end listener
				// then removes the newer entry for that group.
				animation.start();
			}
		});

	}

	// Add view for notification
	private void showNotification(PopupNotification notice,
			WebViewFragment displayParent, View view) {
		// Get notification container fot the displayParent/
		final ViewGroup notificationContainer = displayParent
				.getNotificationContainer();
		if (notificationContainer != null) {
			// The view is added on the UI thread, but the auto-hide timer starts right away, so
			// the timeout counts from this call.
			activity.runOnUiThread(() -> notificationContainer.addView(view));
			// Set auto-hiding if its need.
			setVisibilityTimeout(notice, displayParent, notice.getGroupId(),
					notice.getAutoHideTimeout());
		}
	}

	// We use this during replacing notifications (section : show ACTION).
	private void showNotificationAtPosition(PopupNotification notice,
			WebViewFragment displayParent, View view, int position) {
		// Get notification container fot the displayParent/
		final ViewGroup notificationContainer = displayParent
				.getNotificationContainer();
		if (notificationContainer != null) {
			activity.runOnUiThread(() -> notificationContainer.addView(view,
					position));
			// Set auto-hiding if its need.
			setVisibilityTimeout(notice, displayParent, notice.getGroupId(),
					notice.getAutoHideTimeout());
		}
	}

	// Set auto-hide timeout.
	private void setVisibilityTimeout(final PopupNotification notice,
			final WebViewFragment displayParent, final String groupId,
			long timeout) {
		// If > 0, then we can create a handler for hiding notification after
		// some delay.
		if (timeout > 0) {
			// The Handler is bound to the calling thread's looper. The delayed hide acts only if
			// this exact instance is still the visible one in its group, so a notice that was
			// replaced or hidden earlier makes the timer do nothing.
			new Handler().postDelayed(
				    () -> {
					// Pull's life a notification from visibleNotifications.
					PopupNotification currentNotice = visibleNotifications
							.get(groupId);
					// As we can have notifications in group, but at the moment
					// some specific (newest)
					// call hideNotification routine, we should check either
					// there is a newest (the one that launched timer) viewing.
					if (currentNotice != null && currentNotice == notice) {
						hideNotification(displayParent, currentNotice, true);
						visibleNotifications.remove(groupId);
					}
				}, timeout);
		}

	}

	// Hide notification.
	private void hideNotification(final WebViewFragment displayParent,
			PopupNotification notice, boolean isAutoHide) {
		// Removal runs on the UI thread, while the JS callback below is sent without waiting for
		// it.
		activity.runOnUiThread(() -> displayParent.getNotificationContainer().removeView(
				notice.getNotificationView()));

		// Create params for JS callback and callback id.
		JSONObject jsonObject = createCallbackParams(notice);
		String callbackId = notice.getOnHideAfter();
		// Send callback.
		if (!callbackId.isEmpty() && jsonObject != null) {
			try {
				// isAutoHide is true for timeouts, hide actions, replacements and page changes. It
				// is false only for tap and swipe.
				jsonObject.put("isAutoHide", isAutoHide);
				((WebViewFragment) notice.getOwner()).executeCallback(
						callbackId, jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// When we get show action of notification, we should handle the appearance
	// of new ones
	// from one group and that is what we do here.
	private void replaceNotification(final WebViewFragment displayParent,
			PopupNotification oldNotice, PopupNotification freshNotice) {
		// Pull's target (old) and fresh views.
		View oldView = oldNotice.getNotificationView();
		View freshView = freshNotice.getNotificationView();
		// Checking for existence of view parent.
		if (oldView.getParent() != null) {
			// Calculate old view position in its container.
			int position = ((ViewGroup) oldView.getParent())
					.indexOfChild(oldView);
			// Hide old notification, reported to JS as an auto-hide.
			hideNotification(displayParent, oldNotice, true);
			// Now show fresh view at the old position in container.
			showNotificationAtPosition(freshNotice, displayParent, freshView,
					position);
		} else
			// Simple case (show notification).
			showNotification(freshNotice, displayParent, freshView);
	}

	// Hides a notifications which are visible at the moments. For example,
	// page change => handler call this method.
	private void hideAllVisibleNotifications() {
		// Iterate visibleNotofication HShMap and hiding an view and does an JS
		// callback for each notice.
		for (String groupId : visibleNotifications.keySet()) {
			// hideNotification does not change the map, so reading it while iterating is allowed.
			// The whole map is cleared after the loop.
			PopupNotification currentNotice = visibleNotifications.get(groupId);
			hideNotification((WebViewFragment) currentNotice.getDisplayParent(),
					currentNotice, true);
		}
		// Clear visible notifications.
		visibleNotifications.clear();
	}

	// Create JSONObject for PopupNotification which is used for callbacks.
	private JSONObject createCallbackParams(PopupNotification notice) {
		// Returns null if any field cannot be added, and callers then send no callback.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("id", notice.getId());
			jsonObject.put("groupId", notice.getGroupId());
			jsonObject.put("extra", notice.getExtra());
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
	}

}
