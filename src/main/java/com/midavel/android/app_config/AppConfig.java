/*
 * Holds the app's look and behaviour settings as a tree of public volatile fields, each tagged
 * with @Param giving its config key, so that config data can be written into it field by field.
 * Nested static classes mirror nested keys, and dotted paths such as config.table.row_height in
 * fallback, overriddenBy and deprecatedBy point from one field to another in that tree. The static
 * helpers turn a color-and-image pair into a Drawable, and a nonzero color always wins, which
 * matches the overriddenBy link from each background image to its color. Observers registered on
 * an instance run through notifyConfigurationObservers, which AppConfigInitializer calls on its
 * worker thread once applyServerConfig returns.
 */
package com.midavel.android.app_config;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.annotation.ColorInt;

import com.midavel.android.AppActivity;
import com.midavel.android.graphics.BackgroundDrawable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AppConfig {
	/**
	 * Zero means the color is unset, so a configured 0, which as an ARGB int is fully transparent
	 * black, cannot be told apart from no color and falls through to the image in the three
	 * background helpers.
	 */
	public static final int EMPTY_COLOR_VALUE = 0;

	/**
	 * The only fill_mode strings that getBackgroundFillMode recognises; they are compared with
	 * equals, so the match is exact and case-sensitive.
	 */
	private static final String BACKGROUND_FILL_MODE_STRETCH = "stretch";
	private static final String BACKGROUND_FILL_MODE_REPEAT = "repeat";
	private static final String BACKGROUND_FILL_MODE_CROP = "crop";
	/**
	 * Each top-level section starts null, so code that reads one before settings are written sees
	 * null; volatile makes a section assigned on one thread visible to readers on other threads
	 * without a lock.
	 */
	@Param(name = "buttons")
	public volatile Buttons buttons = null;
	@Param(name = "controller_settings")
	public volatile ControllerSettings controllerSettings = null;
	@Param(name = "table")
	public volatile Table table = null;
	@Param(name = "button_badge")
	public volatile ButtonBadge buttonBadge = null;
	@Param(name = "notification_badge")
	public volatile NotificationBadge notificationBadge = null;
	@Param(name = "pull_down")
	public volatile PullDown pullDown = null;
	@Param(name = "notification_icons")
	public volatile NotificationIcons notificationIcons = null;
	@Param(name = "category_switcher")
	public volatile CategorySwitcher categorySwitcher = null;
	@Param(name = "sliding_panel")
	public volatile SlidingPanel slidingPanel = null;
	@Param(name = "native_input_panel")
	public volatile NativeInputPanel nativeInputPanel = null;
	@Param(name = "slider")
	public volatile Slider slider = null;
	/**
	 * The Java name differs from the key here: the section keyed additional is held in
	 * appSettings.
	 */
	@Param(name = "additional")
	public volatile AppSettings appSettings = null;
	@Param(name = "offline")
	public volatile Offline offline = null;
	/**
	 * A copy-on-write set: each add or remove copies the whole backing array, while iterating
	 * takes no lock and works on a snapshot.
	 */
	private final Set<ConfigurationObserver> configurationObservers =
			new CopyOnWriteArraySet<>();

	/**
	 * Maps a fill_mode string to a FillMode: stretch gives STRETCH, repeat gives REPEAT and crop
	 * gives FIT_WITH_CROP, while anything else, such as Crop or fit, also gives REPEAT. The
	 * argument must not be null, because equals is called on it.
	 */
	public static BackgroundDrawable.FillMode getBackgroundFillMode(String
			stringRepresentation) {
		return stringRepresentation.equals(BACKGROUND_FILL_MODE_STRETCH) ?
				BackgroundDrawable.FillMode.STRETCH : (stringRepresentation.equals(BACKGROUND_FILL_MODE_REPEAT) ?
				BackgroundDrawable.FillMode.REPEAT :
				(stringRepresentation.equals(BACKGROUND_FILL_MODE_CROP) ? BackgroundDrawable.FillMode.FIT_WITH_CROP :
						BackgroundDrawable.FillMode.REPEAT));
	}

	/**
	 * Returns a ColorDrawable and ignores image when color is nonzero; otherwise it wraps image in
	 * a BitmapDrawable built with resources, which sets the drawable's target density. For
	 * example, 0xFFFFFFFF gives a white ColorDrawable, while 0 gives the bitmap.
	 */
	public static Drawable createBackground(Resources resources, int color, Bitmap
			image) {
		return color != EMPTY_COLOR_VALUE ? new ColorDrawable(color) :
				new BitmapDrawable(resources, image);
	}

	/**
	 * Applies the same color rule as createBackground. With a zero color on a display that
	 * AppActivity.instance.displayInfo reports as large, it uses largeImage when that is non-null
	 * and image otherwise. On other displays largeImage is ignored, and AppActivity.instance must
	 * already be set whenever color is zero.
	 */
	public static Drawable createBackgroundConsideringLargeScreens(Resources
																	resources, @ColorInt int color, Bitmap image, Bitmap largeImage) {
		Drawable background;
		if (color != EMPTY_COLOR_VALUE) {
			background = new ColorDrawable(color);
		} else if (AppActivity.instance.displayInfo.isLarge()) {
			background = largeImage != null ? new BitmapDrawable(resources, largeImage) : new BitmapDrawable(resources, image);
		} else {
			background = new BitmapDrawable(resources, image);
		}

		return background;
	}

	/**
	 * Applies the same color rule, then picks landscapeImage while the display is in landscape and
	 * image otherwise. Unlike the large-screen helper, it passes landscapeImage on as given, with
	 * no null check; the image_landscape parameters declare image as their fallback.
	 */
	public static Drawable createBackgroundConsideringLandscapeOrientation(Resources resources, @ColorInt int color, Bitmap image, Bitmap landscapeImage) {
		Drawable background;
		if (color != EMPTY_COLOR_VALUE) {
			background = new ColorDrawable(color);
		} else if (AppActivity.instance.displayInfo.isOrientationLandscape()) {
			background = new BitmapDrawable(resources, landscapeImage);
		} else {
			background = new BitmapDrawable(resources, image);
		}

		return background;
	}

	/**
	 * Observers are kept in a set, so registering the same instance twice has no effect. The set
	 * may change on any thread while observers are notified.
	 */
	public void registerConfigurationObserver(AppConfig.ConfigurationObserver
													   observer) {
		this.configurationObservers.add(observer);
	}

	public void unregisterConfigurationObserver(AppConfig.ConfigurationObserver
														 observer) {
		// Removing an observer that was never registered does nothing.
		this.configurationObservers.remove(observer);
	}

	/**
	 * Package-private, and called by AppConfigInitializer after a server config has been applied;
	 * observers run on the calling thread, which in asyncApplyServerConfig is a newly started
	 * worker thread.
	 */
	void notifyConfigurationObservers() {
		// Looper.prepare throws if the thread already has a Looper, hence the check. A plain new
		// Thread starts without one, so this gives observers a Looper on the current thread.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		// The loop runs over the observers registered when it starts.
		for (AppConfig.ConfigurationObserver observer : this.configurationObservers) {
			// An exception thrown by one observer ends the loop: observers after it are not told,
			// and the exception goes to the caller.
			observer.onAppConfigChanged();
		}

	}

	/**
	 * onAppConfigChanged takes no arguments and does not say which settings changed.
	 */
	public interface ConfigurationObserver {
		void onAppConfigChanged();
	}

	/**
	 * Settings under the offline key, held as raw strings; file_list is a Dictionary whose values
	 * are declared as String.
	 */
	public static class Offline {
		@Param(
				name = "change_mark"
		)
		public volatile String changeMark = null;
		@Param(
				name = "launch_mode"
		)
		public volatile String launchMode = null;
		@Param(
				name = "main"
		)
		public volatile String main = null;
		@Param(
				name = "left"
		)
		public volatile String left = null;
		@Param(
				name = "right"
		)
		public volatile String right = null;
		@Param(
				name = "file_list",
				valueClass = String.class
		)
		public volatile Dictionary fileList = null;

		public Offline() {
		}
	}

	/**
	 * Java names differ from the keys here: use_top_bar sets useActionBar and use_slider sets
	 * useSwipePage.
	 */
	public static class AppSettings {
		@Param(
				name = "use_top_bar"
		)
		public volatile boolean useActionBar = false;
		@Param(
				name = "use_slider"
		)
		public volatile boolean useSwipePage = false;

		public AppSettings() {
		}
	}

	/**
	 * These keys are camel case, enableLeft and enableRight, unlike the snake-case keys used
	 * elsewhere in this file.
	 */
	public static class Slider {
		@Param(
				name = "enableLeft"
		)
		public volatile boolean enableLeft = false;
		@Param(
				name = "enableRight"
		)
		public volatile boolean enableRight = false;

		public Slider() {
		}
	}

	public static class NativeInputPanel {
		@Param(
				name = "button_image"
		)
		public volatile Bitmap image = null;

		public NativeInputPanel() {
		}
	}

	public static class SlidingPanel {
		@Param(
				name = "background"
		)
		public volatile AppConfig.SlidingPanel.Background background = null;
		/**
		 * valueClass = Color.class marks an int field as a color rather than a plain number; 0
		 * keeps the EMPTY_COLOR_VALUE meaning of unset.
		 */
		@Param(
				name = "text_color",
				valueClass = Color.class
		)
		public volatile int textColor = 0;

		public SlidingPanel() {
		}

		/**
		 * A color-or-image background. Both images name color in overriddenBy, the same precedence
		 * that createBackground applies, and image_large names image as its fallback, the pair
		 * that createBackgroundConsideringLargeScreens takes.
		 */
		public static class Background {
			@Param(
					name = "color",
					valueClass = Color.class
			)
			@ColorInt
			public volatile int color = 0;
			@Param(
					name = "image",
					overriddenBy = "config.sliding_panel.background.color"
			)
			public volatile Bitmap image = null;
			@Param(
					name = "image_large",
					fallback = "config.sliding_panel.background.image",
					overriddenBy = "config.sliding_panel.background.color"
			)
			public volatile Bitmap imageLarge = null;

			public Background() {
			}
		}
	}

	public static class CategorySwitcher {
		@Param(
				name = "background_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int backgroundColor = 0;
		@Param(
				name = "button_text_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int buttonTextColor = 0;
		@Param(
				name = "button_text_color_selected",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int buttonTextColorSelected = 0;
		@Param(
				name = "button_background_color_selected",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int buttonBackgroundColorSelected = 0;
		@Param(
				name = "button_width"
		)
		public volatile float buttonWidth = 0.0F;
		@Param(
				name = "button_height"
		)
		public volatile float buttonHeight = 0.0F;
		/**
		 * button_height_landscape declares button_height as its fallback.
		 */
		@Param(
				name = "button_height_landscape",
				fallback = "config.category_switcher.button_height"
		)
		public volatile float buttonHeightLandscape = 0.0F;

		public CategorySwitcher() {
		}
	}

	public static class NotificationIcons {
		@Param(
				name = "left_icon"
		)
		public volatile Bitmap leftIcon = null;
		@Param(
				name = "left_icon_act"
		)
		public volatile Bitmap leftIconActive = null;
		@Param(
				name = "right_icon"
		)
		public volatile Bitmap rightIcon = null;
		@Param(
				name = "right_icon_act"
		)
		public volatile Bitmap rightIconActive = null;

		public NotificationIcons() {
		}
	}

	public static class PullDown {
		/**
		 * arrow_color is kept as a String with valueClass String, unlike the int colors elsewhere
		 * in this section.
		 */
		@Param(
				name = "arrow_color",
				valueClass = String.class
		)
		@ColorInt
		public volatile String arrowColor = null;
		@Param(
				name = "background"
		)
		public volatile AppConfig.PullDown.Background background = null;
		@Param(
				name = "icon"
		)
		public volatile Bitmap icon = null;
		@Param(
				name = "text_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int textColor = 0;
		@Param(
				name = "text_style"
		)
		public volatile String textStyle = null;
		@Param(
				name = "date_text_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int dateTextColor = 0;

		public PullDown() {
		}

		/**
		 * A color and an image with no large or landscape variant, matching the two inputs of
		 * createBackground.
		 */
		public static class Background {
			@Param(
					name = "color",
					valueClass = Color.class
			)
			@ColorInt
			public volatile int color = 0;
			@Param(
					name = "image",
					overriddenBy = "config.pull_down.background.color"
			)
			public volatile Bitmap image = null;

			public Background() {
			}
		}
	}

	/**
	 * Has the same six keys as ButtonBadge, but in its own section, so each badge is configured
	 * separately.
	 */
	public static class NotificationBadge {
		@Param(
				name = "radius"
		)
		public volatile float radius = 0.0F;
		@Param(
				name = "background_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int backgroundColor = 0;
		@Param(
				name = "text_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int textColor = 0;
		@Param(
				name = "border_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int borderColor = 0;
		@Param(
				name = "show_frame"
		)
		public volatile boolean showFrame = false;
		@Param(
				name = "show_shining"
		)
		public volatile boolean showShining = false;

		public NotificationBadge() {
		}
	}

	/**
	 * Has the same six keys as NotificationBadge, read from the button_badge section.
	 */
	public static class ButtonBadge {
		@Param(
				name = "radius"
		)
		public volatile float radius = 0.0F;
		@Param(
				name = "background_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int backgroundColor = 0;
		@Param(
				name = "text_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int textColor = 0;
		@Param(
				name = "border_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int borderColor = 0;
		@Param(
				name = "show_frame"
		)
		public volatile boolean showFrame = false;
		@Param(
				name = "show_shining"
		)
		public volatile boolean showShining = false;

		public ButtonBadge() {
		}
	}

	public static class Table {
		@Param(
				name = "cell_background"
		)
		public volatile AppConfig.Table.CellBackground cellBackground = null;
		/**
		 * An older flat cell background key. deprecatedBy names its replacement under
		 * cell_background, and group cell-bg-old holds both old keys, while the new pair uses
		 * group cell_bg.
		 */
		@Param(
				name = "background_cell_color",
				valueClass = Color.class,
				deprecatedBy = "config.table.cell_background.color",
				group = "cell-bg-old"
		)
		@ColorInt
		public volatile int backgroundCellColor = 0;
		@Param(
				name = "background_cell_image",
				overriddenBy = "config.table.background_cell_color",
				deprecatedBy = "config.table.cell_background.image",
				group = "cell-bg-old"
		)
		public Bitmap backgroundCellImage = null;
		@Param(
				name = "row_height"
		)
		public volatile float rowHeight = 0.0F;
		/**
		 * row_height_large declares row_height as its fallback, in the same way the large image
		 * variants fall back to image.
		 */
		@Param(
				name = "row_height_large",
				fallback = "config.table.row_height"
		)
		public volatile float rowHeightLarge = 0.0F;
		@Param(
				name = "sections_text_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int sectionsTextColor = 0;
		@Param(
				name = "sections_background_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int sectionsBackgroundColor = 0;
		@Param(
				name = "cell_text_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int cellTextColor = 0;
		@Param(
				name = "cell_detail_text_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int cellDetailTextColor = 0;

		public Table() {
		}

		public static class CellBackground {
			@Param(
					name = "color",
					group = "cell_bg",
					valueClass = Color.class
			)
			@ColorInt
			public volatile int color = 0;
			@Param(
					name = "image",
					group = "cell_bg",
					overriddenBy = "config.table.cell_background.color"
			)
			public volatile Bitmap image = null;

			public CellBackground() {
			}
		}
	}

	public static class ControllerSettings {
		@Param(
				name = "main_background"
		)
		public volatile AppConfig.ControllerSettings.MainBackground mainBackground = null;
		@Param(
				name = "loading_background"
		)
		public volatile AppConfig.ControllerSettings.LoadingBackground loadingBackground = null;
		@Param(
				name = "navigation_bar_background"
		)
		public volatile AppConfig.ControllerSettings.NavigationBarBackground navigationBarBackground = null;
		@Param(
				name = "toolbar_background"
		)
		public volatile AppConfig.ControllerSettings.ToolbarBackground toolbarBackground = null;
		@Param(
				name = "title_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int titleColor = 0;
		/**
		 * Four older flat image keys. Each deprecatedBy points at the image or image_large field
		 * of navigation_bar_background or toolbar_background, and the groups navbar-bg-old and
		 * toolbar-bg-old pair them by bar.
		 */
		@Param(
				name = "navigation_bar_image",
				deprecatedBy = "config.controller_settings.navigation_bar_background.image",
				group = "navbar-bg-old"
		)
		public volatile Bitmap navigationBarImage = null;
		@Param(
				name = "navigation_bar_image_large",
				deprecatedBy = "config.controller_settings.navigation_bar_background.image_large",
				group = "navbar-bg-old"
		)
		public volatile Bitmap navigationBarImageLarge = null;
		@Param(
				name = "toolbar_bar_image",
				deprecatedBy = "config.controller_settings.toolbar_background.image",
				group = "toolbar-bg-old"
		)
		public volatile Bitmap toolbarBarImage = null;
		@Param(
				name = "toolbar_bar_image_large",
				deprecatedBy = "config.controller_settings.toolbar_background.image_large",
				group = "toolbar-bg-old"
		)
		public volatile Bitmap toolbarBarImageLarge = null;
		@Param(
				name = "show_notification"
		)
		public volatile boolean showNotification = false;
		@Param(
				name = "indicator_offset"
		)
		public volatile float indicatorOffset = 0.0F;
		@Param(
				name = "progressbar_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int progressBarColor = 0;

		public ControllerSettings() {
		}

		/**
		 * Has color, image and image_large under group toolbar-bg. color overrides both images,
		 * and image_large falls back to image.
		 */
		public static class ToolbarBackground {
			@Param(
					name = "color",
					group = "toolbar-bg",
					valueClass = Color.class
			)
			@ColorInt
			public volatile int color = 0;
			@Param(
					name = "image",
					group = "toolbar-bg",
					overriddenBy = "config.controller_settings.toolbar_background.color"
			)
			public volatile Bitmap image = null;
			@Param(
					name = "image_large",
					group = "toolbar-bg",
					fallback = "config.controller_settings.toolbar_background.image",
					overriddenBy = "config.controller_settings.toolbar_background.color"
			)
			public volatile Bitmap imageLarge = null;

			public ToolbarBackground() {
			}
		}

		/**
		 * Has the same shape, precedence and fallback as ToolbarBackground, under group navbar-bg.
		 */
		public static class NavigationBarBackground {
			@Param(
					name = "color",
					group = "navbar-bg",
					valueClass = Color.class
			)
			@ColorInt
			public volatile int color = 0;
			@Param(
					name = "image",
					group = "navbar-bg",
					overriddenBy = "config.controller_settings.navigation_bar_background.color"
			)
			public volatile Bitmap image = null;
			@Param(
					name = "image_large",
					group = "navbar-bg",
					fallback = "config.controller_settings.navigation_bar_background.image",
					overriddenBy = "config.controller_settings.navigation_bar_background.color"
			)
			public volatile Bitmap imageLarge = null;

			public NavigationBarBackground() {
			}
		}

		/**
		 * Unlike the bar backgrounds, the second image here is for landscape rather than for large
		 * screens, matching createBackgroundConsideringLandscapeOrientation.
		 */
		public static class LoadingBackground {
			@Param(
					name = "color",
					group = "loading-bg",
					valueClass = Color.class
			)
			@ColorInt
			public volatile int color = 0;
			@Param(
					name = "image",
					group = "loading-bg",
					overriddenBy = "config.controller_settings.loading_background.color"
			)
			public volatile Bitmap image = null;
			@Param(
					name = "image_landscape",
					group = "loading-bg",
					fallback = "config.controller_settings.loading_background.image",
					overriddenBy = "config.controller_settings.loading_background.color"
			)
			public volatile Bitmap imageLandscape = null;
			/**
			 * Stays null when the key is absent, and getBackgroundFillMode cannot take it while it
			 * is null.
			 */
			@Param(
					name = "fill_mode"
			)
			public volatile String fillMode = null;

			public LoadingBackground() {
			}
		}

		/**
		 * Has the same shape as LoadingBackground under group main-bg, with image_landscape
		 * falling back to image and color overriding both.
		 */
		public static class MainBackground {
			@Param(
					name = "color",
					group = "main-bg",
					valueClass = Color.class
			)
			@ColorInt
			public volatile int color = 0;
			@Param(
					name = "image",
					group = "main-bg",
					overriddenBy = "config.controller_settings.main_background.color"
			)
			public volatile Bitmap image = null;
			@Param(
					name = "image_landscape",
					group = "main-bg",
					fallback = "config.controller_settings.main_background.image",
					overriddenBy = "config.controller_settings.main_background.color"
			)
			public volatile Bitmap imageLandscape = null;
			@Param(
					name = "fill_mode"
			)
			public volatile String fillMode = null;

			public MainBackground() {
			}
		}
	}

	public static class Buttons {
		@Param(
				name = "stretchable"
		)
		public volatile AppConfig.Buttons.Stretchable stretchable = null;
		/**
		 * The key is type, but the field is types. valueClass = Bitmap.class declares the
		 * Dictionary's values as bitmaps, whereas Offline.fileList declares String.
		 */
		@Param(
				name = "type",
				valueClass = Bitmap.class
		)
		public volatile Dictionary types = null;
		@Param(
				name = "button_width"
		)
		public volatile float buttonWidth = 0.0F;
		@Param(
				name = "button_height"
		)
		public volatile float buttonHeight = 0.0F;
		/**
		 * This is the only parameter in the file that sets hasDefaultValue = false.
		 */
		@Param(
				name = "main_background_image",
				hasDefaultValue = false
		)
		public volatile Bitmap mainBackgroundImage = null;
		@Param(
				name = "text_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int textColor = 0;
		/**
		 * The android_ prefix on these three keys sets them apart from the shared button keys
		 * above.
		 */
		@Param(
				name = "android_use_square_buttons"
		)
		public volatile boolean useSquareButtons = false;
		@Param(
				name = "android_use_button_separator"
		)
		public volatile boolean useButtonSeparator = false;
		@Param(
				name = "android_button_separator_color",
				valueClass = Color.class
		)
		@ColorInt
		public volatile int squareButtonSeparatorColor = 0;

		public Buttons() {
		}

		/**
		 * Keyed stretchable inside buttons; its fields read false or 0.0 until they are set.
		 */
		public static class Stretchable {
			@Param(
					name = "flag"
			)
			public volatile boolean flag = false;
			@Param(
					name = "main_position_horizontal"
			)
			public volatile float mainPositionHorizontal = 0.0F;
			@Param(
					name = "main_position_vertical"
			)
			public volatile float mainPositionVertical = 0.0F;

			public Stretchable() {
			}
		}
	}
}
