/*
 * Builds and drives the app's custom toolbar. configure makes the toolbar the support action bar,
 * inflates the custom bar layout, finds its title, description, icon, button containers and
 * notifier panel, adds the chat and info notice buttons and registers for config changes, so it
 * must run before any other method touches those views. Pages then call reset and addButtons to
 * set the left and right buttons, title, icon and colours. The leftButton and rightButton fields
 * record the view each slot should hold; they change at once, while the matching container edits
 * are posted to the UI thread.
 */
package com.midavel.android.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.BadgeButtonUpdated;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.buttons.NoticeIconButton;
import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.fragments.ListPage;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.view.ViewUtils;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.google.inject.Singleton;
import com.googlecode.totallylazy.Option;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * Guice scopes this as a singleton, so every injector caller shares the same view fields and
 * button state.
 */
@Singleton
public class ActionBarController extends Controller implements AppConfig.ConfigurationObserver {
	
    private Toolbar toolbar;
    
	/**
	 * The view meant to fill the left slot, or none. addView sets it before the posted swap runs,
	 * so a reader can see a button that is not yet attached.
	 */
	private Option<View> leftButton = Option.none();
	private Option<View> rightButton = Option.none();
	private ViewGroup leftButtonContainer;
	private ViewGroup rightButtonContainer;
	private View mActionBar;
	private LinearLayout titleBar;
	private LinearLayout noticesContainer;
	private TextView titleCaptionView;
	private TextView pageDescription;
	private ImageView titleIconView;
	private ImageView contextMenuIcon;
	//Panel notifiers
	private NoticeIconButton buttonChat;
	private NoticeIconButton buttonInfo;
	private FrameLayout chatContainer;
	private FrameLayout infoContainer;
	/**
	 * Static, so the value is shared by every instance; in this class only setNotificationsGravity
	 * writes it.
	 */
	public static NotifierGravity notifierGravity;
	//Left button
	private ActionBarButton leftMenuOpenButton;
	//Title on click
	private Option<Page.TitleOnClickListener> titleOnClickListener = Option.none();

	/**
	 * Picasso keeps only a weak reference to a Target, so this field keeps the pending title-icon
	 * load alive until its callback fires.
	 */
	private TitleIconTarget titleIconTarget;

	public enum NotifierGravity{
		RIGHT,
		CENTER,
	}	
	
	@Override
	public void configure() {
	    //new action bar
        toolbar = (Toolbar) getActivity().findViewById(R.id.new_actionbar);
        // Once the toolbar is the support action bar, the getSupportActionBar calls below return a
        // bar that wraps it.
        getActivity().setSupportActionBar(toolbar);
        
 		// Inflated without a parent. If the result is null, every view field below stays null,
 		// which the null checks in later methods guard against.
 		mActionBar = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);
		if (mActionBar != null) {		    
	 		leftButtonContainer = (ViewGroup) mActionBar.findViewById(R.id.leftButtonContainer);
	 		
	 		rightButtonContainer = (ViewGroup) mActionBar.findViewById(R.id.rightButtonContainer);
	 		
	 		titleBar = (LinearLayout) mActionBar.findViewById(R.id.titleLayout);
	 		
	 		titleIconView = (ImageView) mActionBar.findViewById(R.id.titleIcon);
	 		
	 		titleCaptionView = (TextView) mActionBar.findViewById(R.id.pageTitle);
			 		
	 		pageDescription = (TextView) mActionBar.findViewById(R.id.pageDescription);
						
			contextMenuIcon =  (ImageView) mActionBar.findViewById(R.id.contextMenuIcon);

            //buttons
			noticesContainer = (LinearLayout) mActionBar.findViewById(R.id.notifications);

			chatContainer = (FrameLayout) mActionBar.findViewById(R.id.btnIm);

			infoContainer = (FrameLayout) mActionBar.findViewById(R.id.btnInfo);

		    // Each notice button gets its own settings holding the idle image; updateInfoCounters
		    // and updateChatCounters swap that image later.
		    ButtonSetting chatsSettings = new ButtonSetting();
		    ButtonSetting infosSettings = new ButtonSetting();
		    
		    chatsSettings.icon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_im);
		    infosSettings.icon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_info);
		    
			buttonChat = new NoticeIconButton(getActivity(), chatsSettings);

			buttonInfo = new NoticeIconButton(getActivity(), infosSettings);

			chatContainer.addView(buttonChat);

			infoContainer.addView(buttonInfo);


            // The inflated layout becomes the bar's custom view, with the default title and home
            // views turned off so that only the custom view would draw.
            getActivity().getSupportActionBar().setCustomView(mActionBar);

            getActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
            getActivity().getSupportActionBar().setDisplayShowHomeEnabled(false);
            getActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);

            //Hide action bar - we use our with Toolbar
            getActivity().getSupportActionBar().hide();
        }

		// The menu button is created once and reused by addButtons whenever the navigator is on
		// its primary layer.
		leftMenuOpenButton = createLeftMenuOpenButton();

        setLeftButton(Option.some(leftMenuOpenButton));

        // Clears any TOP fragments left from earlier use before the notifier panel is wired.
        removeNotifiers();

		// Registration is the last step, so onAppConfigChanged cannot run before
		// leftMenuOpenButton exists.
		getActivity().getAppConfig().registerConfigurationObserver(this);
	}

	/**
	 * The icon is read from the config inside the posted task, so it reflects the config at the
	 * moment the UI thread runs.
	 */
	@Override
	public void onAppConfigChanged() {
		// The menu icon can only be swapped when the button is an ImageButton.
		Fn.ifSome(Fn.tryCast(leftMenuOpenButton, ImageButton.class), imageButton -> Utils.UI_HANDLER.post(() ->
				imageButton.setImageBitmap(getLeftMenuOpenButtonIcon())));
	}

	/**
	 * Builds the drawer toggle from the config's menu icon with badge code "menu" and subscribes
	 * it to badge events. A click opens the left drawer only when at least one LEFT fragment is
	 * registered; with none, the click does nothing.
	 */
	private ActionBarButton createLeftMenuOpenButton() {
		ButtonSetting buttonConfig = new ButtonSetting();
		buttonConfig.position = ButtonSetting.Position.LEFT;
		buttonConfig.icon = getLeftMenuOpenButtonIcon();
		buttonConfig.badgeCode = "menu";
		CustomButtonFactory buttonFactory = new CustomButtonFactory(getActivity());
		ActionBarButton button = buttonFactory.getButtonFromSettings(buttonConfig);

		BitrixMobile.events.subscribe(button, BadgeButtonUpdated.class,
				event -> onBadgeMenuButtonUpdated(event.badgeCode, event.badgeValue));
		button.setOnClickListener(v -> {
			DrawerLayoutController drawerController = ((AppActivity) getActivity()).drawerController;
			ArrayList<Fragment> menuFragments = drawerController.getFragments().getForType(Fragments.ItemType.LEFT);
			if (menuFragments != null && !menuFragments.isEmpty()) drawerController.openLeft();
		});

		return button;
	}

	/**
	 * Applies an event only when its code equals the menu button's badge code. For example, code
	 * "menu" with value 3 sets the counter to 3 on the UI thread, while other codes, or a button
	 * without a code, are ignored.
	 */
	private void onBadgeMenuButtonUpdated(String badgeCode, int badgeValue) {
		if (leftMenuOpenButton != null) {
			String buttonBadgeCode = leftMenuOpenButton.settings.badgeCode;
			if (
					buttonBadgeCode != null
							&& buttonBadgeCode.equals(badgeCode)
					) {
				Utils.UI_HANDLER.post(() -> leftMenuOpenButton.setBadgeCounter(badgeValue));
			}
		}
	}

	/**
	 * The config's "menu" entry must hold a Bitmap, or this cast throws.
	 */
	private Bitmap getLeftMenuOpenButtonIcon() {
		return (Bitmap) getActivity().getAppConfig().buttons.types.get("menu");
	}

	@Override
	public SliderContext getActivity() {
		// Narrows the base activity to SliderContext, which supplies the navigator, config,
		// preferences and support action bar used here; any other activity type makes this cast
		// throw.
		return (SliderContext) super.getActivity();
	}

	public enum ButtonType {
		LEFT,
		RIGHT
	}

    /**
     * Returns the bar to a blank state before a page fills it. That means an empty title, a
     * centred title bar, no icon, no title click handler (which hides the context-menu arrow), a
     * hidden notifier panel and no right button. On the primary layer it also rebinds the left
     * button's click to open the drawer; on other layers the left button keeps its handler.
     */
    public void reset()
    {
    	setTitle("");
		setTitleBarGravity(Page.TitleGravity.CENTER);
        setTitleIcon(Option.<Drawable>none());
        setTitleOnClickListener(Option.<Page.TitleOnClickListener>none());
        hideNotifiers();
        removeRightButton();
		
		Navigator navigator = getActivity().getNavigator();
		if (navigator.isOnPrimaryLayer())
		{
			Fn.ifSome(leftButton, View::setOnClickListener,
			v ->
			{
				DrawerLayoutController drawerController = ((AppActivity) getActivity()).drawerController;
				ArrayList<Fragment> menuFragments = drawerController.getFragments().getForType(Fragments.ItemType.LEFT);
				if (menuFragments != null && !menuFragments.isEmpty()) drawerController.openLeft();
			});
		}
    }
    
    public void addButtons(final Page page)
    {
    	// On the primary layer the shared menu button is always used. Otherwise the page's own
    	// left button is used, and a page without one clears the left slot.
    	setLeftButton(getActivity().getNavigator().isOnPrimaryLayer() ? Option.some(leftMenuOpenButton)
        		: page.getLeftButton());

		// For web and list pages, the right button goes to the fragment's bottom panel only when
		// the resource flag, the stored preference, a non-modal page and the page's modern style
		// all hold, and any toolbar right button is removed first. Otherwise the bottom panel is
		// hidden and the button goes in the toolbar. Other page types always use the toolbar.
		Fn.OptionMatcher.optionSwitch(page.getRightButton())
		.caseSome(pageRightButton -> {
			if (page instanceof WebViewPage) {
				WebViewFragment webFragment = page.as(WebViewPage.class).getFragment();
				if (getActivity().getResources().getBoolean(R.bool.usingModernStyleFlag) && getActivity().mPref.getModernStyleFlag() && !page.isModal() && page.isUsingBx24ModernStyle()) {
					//delete actionbarbutton in page if exist
					if (rightButton.isDefined()) removeRightButton();
					//set web fragment page button
					webFragment.setBottomPanelVisibility(true);
					webFragment.setBottomPanelButton(pageRightButton);
				} else {
					//delete web fragment button if exist
					if (rightButton.isDefined()) webFragment.removeBottomPanelButton();
					webFragment.setBottomPanelVisibility(false);
					//set page right button
					setRightButton(Option.some(pageRightButton));
				}
			} else if (page instanceof ListPage) {
				ListFragment listFragment = page.as(ListPage.class).getFragment();
				if (getActivity().getResources().getBoolean(R.bool.usingModernStyleFlag) && getActivity().mPref.getModernStyleFlag() && !page.isModal() && page.isUsingBx24ModernStyle()) {
					//delete actionbarbutton in page if exist
					if (rightButton.isDefined()) removeRightButton();
					//set list fragment page button
					listFragment.setBottomPanelVisibility(true);
					listFragment.addBottomPanelButtons(pageRightButton);
				} else {
					//delete list fragment button if exist
					if (rightButton.isDefined()) listFragment.removeBottomPanelButtons();
					listFragment.setBottomPanelVisibility(false);
					//set page right button
					setRightButton(Option.some(pageRightButton));
				}
			} else {
				//just set page right button
				setRightButton(Option.some(pageRightButton));
			}
		})
		.caseNone(() -> {
			// The page has no right button, so the toolbar slot is cleared. The fragment's
			// bottom-panel button is also removed and the panel hidden, but only while rightButton
			// still holds a view at this point.
			removeRightButton();
			if (rightButton.isDefined()) {
				//check page type and kill button and hide panel
				if (page instanceof WebViewPage) {
					//delete web fragment button if exist
					WebViewFragment webFragment = page.as(WebViewPage.class).getFragment();
					webFragment.removeBottomPanelButton();
					webFragment.setBottomPanelVisibility(false);
				} else if (page instanceof ListPage){
					//delete list fragment button if exist
					ListFragment listFragment = page.as(ListPage.class).getFragment();
					listFragment.removeBottomPanelButtons();
					listFragment.setBottomPanelVisibility(false);
				}
			}
		});
	}

	/**
	 * Runs on the UI thread and does nothing before configure has found the title bar. For one
	 * fixed package name, the bar shows only when the current page uses the modern style; every
	 * other package always shows it.
	 */
	public void showTitleBar()
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (titleBar != null)
				{
					//smart panel
					if (AppActivity.instance.getPackageName().equals("com.bitrix24.android")) {
						//check modern present and showing
						if (AppActivity.instance.getNavigator().getCurrentPage().isUsingBx24ModernStyle()) {
							//show in modern layout
							titleBar.setVisibility(View.VISIBLE);
						} else {
							titleBar.setVisibility(View.GONE);
						}
					} else {
						titleBar.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	public void hideTitleBar()
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (titleBar != null)
					titleBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * LEFT clears centring and anchors the title to the right of the left button container; CENTER
	 * does the reverse. A rule value of 0 removes that rule, so switching between the two leaves
	 * exactly one of them set. Any other gravity throws inside the UI-thread task, not in the
	 * caller.
	 */
	public void setTitleBarGravity(final Page.TitleGravity titleGravity)
	{
		if (titleBar == null)
			return;

		getActivity().runOnUiThread(() -> {
			switch (titleGravity)
			{
				case LEFT:
				{
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
					layoutParams.addRule(RelativeLayout.RIGHT_OF, leftButtonContainer.getId());
					titleBar.setLayoutParams(layoutParams);
					break;
				}
				case CENTER:
				{
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
					layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
					// CENTER drops the RIGHT_OF anchor and centers the title in the parent.
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					titleBar.setLayoutParams(layoutParams);
					break;
				}
				default:
					throw new IllegalStateException(String.format("unhandled title gravity: %s", titleGravity));
			}
		});
	}

	/**
	 * Acts only when the useInformers resource is true. The panel replaces the title bar unless
	 * the current page is modern-styled, the panel is made visible if it is not already, and any
	 * toolbar right button is made visible again.
	 */
	public void showNotifiers() {
		 if (AppActivity.instance.getResources().getBoolean(R.bool.useInformers)) {
			if (titleBar != null && !AppActivity.instance.getNavigator().getCurrentPage().isUsingBx24ModernStyle()) {
				titleBar.setVisibility(View.GONE);
			}

			if (noticesContainer != null) {
				if(noticesContainer.getVisibility() != View.VISIBLE) {
					noticesContainer.setVisibility(View.VISIBLE);
				}
			}

			Fn.ifSome(rightButton, View::setVisibility, View.VISIBLE);
		}
	}

	/**
	 * Unlike showNotifiers, this has no useInformers check and runs on the calling thread. isEmpty
	 * is tested first, so getCurrentPage is called only when the navigator has pages; the title
	 * returns only for a page that is not modern-styled.
	 */
	public void hideNotifiers() {
		Navigator navigator = AppActivity.instance.getNavigator();

		if (titleBar != null && !navigator.isEmpty() && !navigator.getCurrentPage().isUsingBx24ModernStyle()) {
			titleBar.setVisibility(View.VISIBLE);
		}

		if (noticesContainer != null) {
			if(noticesContainer.getVisibility() != View.GONE) {
				noticesContainer.setVisibility(View.GONE);
			}
		}
	}

	public View getActionBar() {
		return mActionBar;
	}
	
	public Option<View> getLeftButton() {
		return leftButton;
	}
	
	public void setLeftButton(final Option<View> leftButton)
	{
		Fn.OptionMatcher.optionSwitch(leftButton)
		.caseSome(button -> {
			addView(ButtonType.LEFT, button);
		})
		
		.caseNone(() -> removeLeftButton());
	}
	
	public Option<View> getRightButton() {
		return rightButton;
	}
	
	/**
	 * Some installs the view through addView; none clears the slot, which is also how
	 * setLeftButton works.
	 */
	public void setRightButton(final Option<View> rightButton) {
		Fn.OptionMatcher.optionSwitch(rightButton)
		.caseSome(button -> {
			addView(ButtonType.RIGHT, button);
		})
		.caseNone(() -> removeRightButton());
	}

	/**
	 * Detaching the view and resetting the field happen in one UI-thread task. Called from another
	 * thread, rightButton keeps its old value until that task runs.
	 */
	public void removeRightButton()
	{
		if (rightButton != null)
		{
			getActivity().runOnUiThread(() -> {
				rightButton.each(Fn.toCallable(rightButtonContainer::removeView));
				rightButton = Option.none();
			});
		}
	}

	public void removeLeftButton()
	{
		getActivity().runOnUiThread(() -> {
			leftButton.each(Fn.toCallable(leftButtonContainer::removeView));
			leftButton = Option.none();
		});
	}
	
	/**
	 * Swaps in two phases: the field is updated on the calling thread, and the posted task
	 * detaches the previous view and places whatever the field then holds. Take two left calls, A
	 * then B, before either task runs: the first task removes the old view and places B, and the
	 * second removes A, which was never attached, and places B again. A null view is ignored.
	 */
	private void addView(ButtonType type, final View current) {
	
		if (current != null) {
			
			if (type == ButtonType.LEFT) {
				final Option<View> previousLeftButton = leftButton;
				leftButton = Option.some(current);
				
				Utils.UI_HANDLER.post(() -> {
					previousLeftButton.each(Fn.toCallable(leftButtonContainer::removeView));
					leftButton.each(Fn.toCallable(button -> ViewUtils.show(button, leftButtonContainer)));
				});
			} else if (type == ButtonType.RIGHT) {
				final Option<View> previousRightButton = rightButton;
				rightButton = Option.some(current);
				
				Utils.UI_HANDLER.post(() -> {
					previousRightButton.each(Fn.toCallable(rightButtonContainer::removeView));
					rightButton.each(Fn.toCallable(button -> ViewUtils.show(button, rightButtonContainer)));
				});
			}
		}
	}

	/**
	 * The default drawable is built on the calling thread from the config's navigation-bar colour
	 * and images; the chosen drawable is applied to the toolbar on the UI thread.
	 */
	public void setBackground(final Option<Drawable> background) {
	    final Drawable defaultDrawable = AppConfig.createBackgroundConsideringLargeScreens(getActivity().getResources(), 
                getActivity().getAppConfig().controllerSettings.navigationBarBackground.color,
                getActivity().getAppConfig().controllerSettings.navigationBarBackground.image,
                getActivity().getAppConfig().controllerSettings.navigationBarBackground.imageLarge);
        
        Utils.UI_HANDLER.post(() -> AndroidCompatibility.setViewBackground(toolbar, background.getOrElse(defaultDrawable)));
	}

	/**
	 * Only plain colour drawables are used. Any other supplied drawable, such as a BitmapDrawable,
	 * falls back to the config colour. The result paints the app's top-most view group, not the
	 * toolbar.
	 */
	public void setStatusBarBackgroundColor(final Option<Drawable> background) {
	    final Drawable defaultDrawable = new ColorDrawable(getActivity().getAppConfig().controllerSettings.navigationBarBackground.color);
	    
		final Drawable usingDrawable = background.getOrElse(defaultDrawable);
		
		final Drawable drawable = usingDrawable instanceof ColorDrawable ? usingDrawable : defaultDrawable;
		
        Utils.UI_HANDLER.post(() -> AndroidCompatibility.setViewBackground(Utils.getAppTopMostViewGroup(), drawable));
	}
	
	
	/**
	 * A missing colour falls back to the config title colour; setDescriptionColor uses the same
	 * fallback.
	 */
	public void setTitleColor(final Option<Integer> color) {
	    Utils.UI_HANDLER.post(() -> titleCaptionView.setTextColor(color.getOrElse(getActivity().getAppConfig().controllerSettings.titleColor)));
	}

	public void setDescriptionColor(final Option<Integer> color) {
		Utils.UI_HANDLER.post(() -> pageDescription.setTextColor(color.getOrElse(getActivity().getAppConfig().controllerSettings.titleColor)));
	}

	/**
	 * None clears the drawable as well as hiding the view, so the old icon is not kept on the
	 * view.
	 */
	public void setTitleIcon(final Option<Drawable> icon) {
		Fn.OptionMatcher.optionSwitch(icon)
		.caseSome(dr -> Utils.UI_HANDLER.post(() -> {
			titleIconView.setImageDrawable(dr);
			titleIconView.setVisibility(View.VISIBLE);
		}))
		.caseNone(() -> Utils.UI_HANDLER.post(() -> {
			titleIconView.setImageDrawable(null);
			titleIconView.setVisibility(View.GONE);
		}));
	}
	
	/**
	 * A null title throws from equals. An empty title hides the caption view.
	 */
	public void setTitle(final String title)
	{
        //avoid unwanted messaging through ui handler
		if (!title.equals(titleCaptionView.getText().toString()))
		{
			Utils.UI_HANDLER.post(() -> {
				titleCaptionView.setText(title);
				titleCaptionView.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
			});
		}
	}

	/**
	 * Follows the same skip-if-unchanged rule as setTitle; an empty description hides the view.
	 */
	public void setDescription(final String description) {
		if (!description.equals(pageDescription.getText().toString()))
		{
			Utils.UI_HANDLER.post(() -> {
				pageDescription.setText(description);
				if (description.equalsIgnoreCase("")) {
					pageDescription.setVisibility(View.GONE);
				} else {
					pageDescription.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * The click handler reads the field at click time, so a later call changes what runs without
	 * rebinding. The context-menu arrow shows only while a listener is present.
	 */
	public void setTitleOnClickListener(final Option<Page.TitleOnClickListener> listener)
    {
        titleOnClickListener = listener;

        getActivity().runOnUiThread(() -> contextMenuIcon.setVisibility(listener.isEmpty() ? View.GONE : View.VISIBLE));

        titleBar.setOnClickListener(v -> {
            Fn.ifSome(titleOnClickListener, Page.TitleOnClickListener::call);
        });
    }

	/**
	 * Returns View.VISIBLE, INVISIBLE or GONE for the notifier panel.
	 */
	public int getNotificationsVisibility(){
		return noticesContainer.getVisibility();
	}

	/**
	 * RIGHT aligns the panel to the parent's right edge and moves the chat container to the end;
	 * CENTER centres the panel and moves the info container to the end. Removing and re-adding a
	 * child reorders it, so with just these two containers RIGHT gives info then chat, and CENTER
	 * gives chat then info.
	 */
	public void setNotificationsGravity(NotifierGravity gravity){
		notifierGravity = gravity;

		if (noticesContainer != null) {
			getActivity().runOnUiThread(() -> {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) noticesContainer.getLayoutParams();

				if (notifierGravity == NotifierGravity.RIGHT) {
					params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

					noticesContainer.removeView(chatContainer);
					noticesContainer.addView(chatContainer);
				} else if (notifierGravity == NotifierGravity.CENTER) {
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);

					noticesContainer.removeView(infoContainer);
					noticesContainer.addView(infoContainer);
				}

				noticesContainer.setLayoutParams(params);
			});
		}
	}

	/**
	 * One UI-thread task runs these steps in order: show the panel, drop old TOP fragments, wire
	 * the info and chat clicks, run showNotifiers, then bring the right button to the front of its
	 * container.
	 */
	public void initNoticesPanelButtons(String noticePageUrl) {
		if (noticesContainer != null) {

			getActivity().runOnUiThread(() -> {
				noticesContainer.setVisibility(View.VISIBLE);

				removeNotifiers();

				initNoticeButton(noticePageUrl);
				initChatButton();

				showNotifiers();

				rightButton.each(Fn.toCallable(View::bringToFront));
			});
		}
	}

	/**
	 * A click always posts the onNotificationsOpen event. Only with the modern-style preference on
	 * does it also open the URL as a modal web page. That page's fragment is registered as TOP so
	 * removeNotifiers can tear it down, its style comes from the current server's site map, and
	 * its close button removes it and every page after it.
	 */
	private void initNoticeButton(String url) {
		infoContainer.setOnClickListener(v -> {
			BitrixMobile.events.post(new BitrixMobile.JsCustomEvent("onNotificationsOpen"));

			if (getActivity().mPref.getModernStyleFlag()) {
				WebViewFragment fragment = new WebViewFragment(url, ((AppActivity) getActivity()));
				getFragments().addForType(Fragments.ItemType.TOP, fragment);
				WebViewPage page = new WebViewPage(fragment);
				page.setUsingBx24ModernStyle(getActivity().mPref.getSiteMap(getActivity().mPref.getServer()).isModernB24Style());
				page.setIsModal(true);
				page.setReplacedByNewPages(true);
				page.setTitleGravity(Page.TitleGravity.CENTER);
				ButtonSetting closeButtonSettings = new ButtonSetting();
				closeButtonSettings.icon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.close_page);
				CustomButtonFactory closeBtnFactory = new CustomButtonFactory(getActivity());
				ActionBarButton closeButton = closeBtnFactory.getButtonFromSettings(closeButtonSettings);
				page.setRightButton(Option.some(closeButton));
				closeButton.setOnClickListener(((view) -> {
					getActivity().getNavigator().removeCurrentAndSubsequentPages();
				}));
				getActivity().getNavigator().addPage(page);
			}
		});

	}

	/**
	 * Opens the right drawer only while the modern-style preference is on.
	 */
	private void initChatButton() {
		chatContainer.setOnClickListener(v -> {
			if (AppActivity.instance.mPref.getModernStyleFlag()) {
				AppActivity.instance.drawerController.openRight();
			}
		});
	}

	/**
	 * A value of 1 or more loads the highlighted icon, and 0 or less restores the idle one; the
	 * value goes to the badge unchanged, so 5 gives the highlighted icon with badge 5. The chat
	 * counter below follows the same rule.
	 */
	public void updateInfoCounters(int value) {
		Utils.UI_HANDLER.post(() -> {
			buttonInfo.updateContentIcon(
					BitmapFactory.decodeResource(getActivity().getResources(), value >= 1 ? R.drawable.ic_info_on : R.drawable.ic_info));
			buttonInfo.setBadgeCounter(value);
		});
	}

	public void updateChatCounters(int value) {
		Utils.UI_HANDLER.post(() -> {
			buttonChat.updateContentIcon(
					BitmapFactory.decodeResource(getActivity().getResources(), value >= 1 ? R.drawable.ic_im_on : R.drawable.ic_im));
			buttonChat.setBadgeCounter(value);
		});
	}

	/**
	 * Calls onDestroyView directly on every TOP web fragment, then drops the whole TOP entry from
	 * the fragments store. With no TOP entry, nothing happens.
	 */
	private void removeNotifiers() {
		ArrayList<Fragment> items = getFragments().getForType(Fragments.ItemType.TOP);
		if (items != null)
		{
			for(Fragment item : items) {
				if (item instanceof WebViewFragment) {
					WebViewFragment current = (WebViewFragment) item;
					current.onDestroyView();
				}
			}
			getFragments().get().remove(Fragments.ItemType.TOP);
		}
	}
	
	/**
	 * The URL passes through UrlRecognizer, and the load starts on the UI thread. A new call
	 * replaces titleIconTarget, so this controller references only the latest target.
	 */
	public void downloadAndCacheIcon(final Page page, final String url) {
		titleIconTarget = new TitleIconTarget(page);

		getActivity().runOnUiThread(() -> getActivity().getPicasso().load(UrlRecognizer.getFinalURL(url)).into(titleIconTarget));
	}

	private class TitleIconTarget implements Target {

		private final Page page;

		public TitleIconTarget(final Page page) {
			this.page = page;
		}

		/**
		 * The bitmap is always cached on the requesting page. It is shown only if that page is
		 * still current, compared by identity, so a late result cannot overwrite another page's
		 * icon.
		 */
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			page.setIcon(Option.some(bitmap));

			if (page == getActivity().getNavigator().getCurrentPage()) {
				setTitleIcon(Option.some(Utils.bitmapToDrawable(getActivity().getResources(), bitmap)));
			}
		}
		/**
		 * On failure the page's cached icon is cleared, and the title icon is hidden if that page
		 * is still current.
		 */
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			page.setIcon(Option.<Bitmap>none());

			if (page == getActivity().getNavigator().getCurrentPage()) {
				setTitleIcon(Option.<Drawable>none());
			}
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {}
	}
}
