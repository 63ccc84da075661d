/*
 * A modal fragment lets the user write a post in a rich text editor. The user can pick recipients,
 * insert mentions and emoticons, and attach files from a disk list, the gallery or the camera. A
 * JSON object passed as the initial-data argument configures all of this. onViewCreated reads that
 * JSON, builds the attachment and emoticon panels, registers BBCode tags on the editor and then
 * loads the starting text, so the tag table exists before that text is parsed. Picker pages are
 * pushed onto the activity's navigator while an input blocker covers the form, and the blocker
 * drops when the matching page is removed. Sending or a confirmed cancel turns the editor spans
 * back into BBCode, gathers recipients, attachments and extra data into one JSON object inside an
 * async task, hands it to the registered listener and closes the page.
 */
package com.midavel.android.posting_form;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.StateSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.adapters.ListMultipleAdapter;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.Buttons;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.concurrency.Async;
import com.midavel.android.context.ConfigurationChange;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.fragments.ListPage;
import com.midavel.android.functional.Fn;
import com.midavel.android.json.JsonUtils;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.log.Logger;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageRemoved;
import com.midavel.android.net.HttpsTweakAwareDownloader;
import com.midavel.android.posting_form.bbcode.BBParser;
import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.posting_form.richedit.StyleToBBTagConverter;
import com.midavel.android.posting_form.richedit.TextRange;
import com.midavel.android.posting_form.richedit.styles.BackgroundColorStyle;
import com.midavel.android.posting_form.richedit.styles.BoldStyle;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.richedit.styles.CodeStyle;
import com.midavel.android.posting_form.richedit.styles.ColorStyle;
import com.midavel.android.posting_form.richedit.styles.FontNameStyle;
import com.midavel.android.posting_form.richedit.styles.FontSizeStyle;
import com.midavel.android.posting_form.richedit.styles.ItalicStyle;
import com.midavel.android.posting_form.richedit.styles.MentionStyle;
import com.midavel.android.posting_form.richedit.styles.MonospaceStyle;
import com.midavel.android.posting_form.richedit.styles.QuoteStyle;
import com.midavel.android.posting_form.richedit.styles.StrikethroughStyle;
import com.midavel.android.posting_form.richedit.styles.UnderlineStyle;
import com.midavel.android.posting_form.richedit.styles.UrlStyle;
import com.midavel.android.utils.EditTextAfterWatcher;
import com.midavel.android.view.LayoutUpdater;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Exceptions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import flexjson.JSONDeserializer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.CameraLauncher;
import org.apache.cordova.camera.FileHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.googlecode.totallylazy.Sequences.sequence;

/**
 * The form is a fragment wrapped in its own Page, and it also acts as the activity's key
 * interceptor so the hardware back key can go through the cancel flow.
 */
public class PostingForm extends Fragment implements AppActivity.KeyInterceptor {
	public static final String ARGUMENT_INITIAL_DATA = "initial-data";
	private static final String SEND_FILE_METHOD_BASE64 = "base64";
	/**
	 * Chosen recipients, each tagged with a category. They are filled from the initial data or the
	 * recipient picker, and when the list is non-empty they are sent grouped by category.
	 */
	private final Collection<Recipient> recipients = new ArrayList<>();
	private JSONObject initialData = null;
	private Attachments attachments = null;
	private Emoticons emoticons = null;
	private TextView postRecipientsTextView = null;
	private ViewGroup postActionPanel = null;
	private View attachMethodPanel = null;
	private ImageButton postAttachmentAddButton = null;
	private Button postAttachmentVisibilityButton = null;
	private RichEditText postContent = null;
	private ImageButton bxDiskButton = null;
	private TextView bxDiskButtonTextView = null;
	private ImageButton galleryButton = null;
	private TextView galleryButtonTextView = null;
	private ImageButton cameraButton = null;
	private TextView cameraButtonTextView = null;
	private View inputBlocker = null;
	private JSONObject bxdiskDataSource = null;
	private JSONArray cordovaCameraSettings = null;
	private JSONObject cancelButtonJson = null;
	private JSONObject sendButtonJson = null;
	private View cancelButton = null;
	private OnSubmitListener onSubmitListener = null;
	private OnCancelListener onCancelListener = null;
	/**
	 * Defined only when the initial data has a recipients object. Its presence both shows the
	 * recipient bar and makes at least one recipient mandatory when sending.
	 */
	private Option<JSONObject> recipientSettings = Option.none();
	/**
	 * Set in initAttachments with base64 as the default. generateAttachmentJson embeds file bytes
	 * only when the value equals that constant.
	 */
	private String sendLocalFileMethod = null;
	private JSONObject extraData = null;
	/**
	 * None means createMentionStyles falls back to the mention color resources.
	 */
	private Option<Integer> mentionTextColor = Option.none();
	private Option<Integer> mentionBackgroundColor = Option.none();
	/**
	 * Set by any text edit, any attachment change or a confirmed recipient choice. Its only effect
	 * is deciding whether cancelling asks for confirmation first.
	 */
	private boolean postIsModified = false;
	/**
	 * Counter behind generateLocalFileId.
	 */
	private int nextFileId = 0;
	/**
	 * Limits local files only; disk attachments are not counted. The default is 10 when the
	 * settings omit it.
	 */
	private int maxAttachedFilesCount = 0;
	private final Page page = new Page(this);
	/**
	 * Taken from the static instance at construction, so the constructor can build buttons before
	 * the fragment is attached. getActivity() is checked where attachment matters.
	 */
	private final AppActivity activity = AppActivity.instance;
	private final Logger logger = new Logger(getClass().getSimpleName());
	private final CustomButtonFactory customButtonFactory;
	private final InputMethodManager inputMethodManager;
	private final Picasso picasso;
	private final CustomButtonFactory buttonFactory;
	private final ButtonSetting cancelButtonSettings;
	private final ButtonSetting sendButtonSettings;

	/**
	 * Builds both bar buttons with default texts before any view exists. onViewCreated may rebuild
	 * them with titles from the JSON. Picasso gets the HTTPS-aware downloader, and every remote
	 * icon in this form loads through it.
	 */
	public PostingForm() {
		this.logger.setFileName("post-form.log");
		this.customButtonFactory = new CustomButtonFactory(this.activity);
		this.inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.picasso = new Picasso.Builder(this.activity)
			.downloader(new HttpsTweakAwareDownloader())
			.build();
		this.buttonFactory = new CustomButtonFactory(this.activity);
		this.cancelButtonSettings = new ButtonSetting();
		this.cancelButtonSettings.position = ButtonSetting.Position.LEFT;
		this.cancelButtonSettings.format = ButtonSetting.Format.WIDE;
		this.cancelButtonSettings.text = this.activity.getString(R.string.cancel);
		// getActivity() is still null at this point, so this call only records the button on the
		// page and skips the action bar.
		this.setCancelButton(this.cancelButtonSettings);
		this.sendButtonSettings = new ButtonSetting();
		this.sendButtonSettings.position = ButtonSetting.Position.LEFT;
		this.sendButtonSettings.format = ButtonSetting.Format.WIDE;
		this.sendButtonSettings.text = this.activity.getString(R.string.post_send);
		this.setSendButton(this.sendButtonSettings);
		this.page.setTitleGravity(Page.TitleGravity.LEFT);
		this.page.setIsModal(true);
	}

	/**
	 * The page the navigator shows. It already carries both bar buttons set in the constructor.
	 */
	public Page asPage() {
		return this.page;
	}

	/**
	 * Acts only on the back key's release, and only while this form is the navigator's current
	 * page. Back presses while a picker page is on top are not consumed here. Clicking the cancel
	 * button reuses the same confirmation a tap would get. Returns true to consume the event.
	 */
	@Override public boolean interceptKey(int keyCode, KeyEvent event) {
		boolean result = false;

		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_BACK && this.activity.getNavigator().getCurrentPage().getFragment() == this) {
				this.cancelButton.callOnClick();
				result = true;
			}
		}

		return result;
	}

	/**
	 * Creates a new cancel view on each call, so a new title means a new view. The click asks for
	 * confirmation only when postIsModified is set. Confirming goes through cancel(), which
	 * reports form data to the cancel listener; an unmodified form closes without calling that
	 * listener at all.
	 */
	private void setCancelButton(ButtonSetting cancelButtonSettings) {
		this.cancelButton = this.buttonFactory.getButtonFromSettings(cancelButtonSettings);
		this.cancelButton.setOnClickListener(v -> {
			if (this.postIsModified) {
				new AlertDialog.Builder(this.activity)
					.setMessage(R.string.post_cancel_warning)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton(R.string.nope, (dialog, which) -> {})
					.setPositiveButton(R.string.yes, (dialog, which) -> {
						this.cancel();
					})
					.show();
			} else {
				this.close();
			}
		});
		this.page.setLeftButton(Option.some(this.cancelButton));

		// The action bar is only updated once the fragment is attached. Earlier calls rely on the
		// page carrying the button.
		if (this.getActivity() != null) {
			this.activity.mActionBarController.setLeftButton(this.page.getLeftButton());
		}
	}

	/**
	 * Validates on each tap. Empty text and missing mandatory recipients each raise their own
	 * dialog, so both can show at once. Only a form that passes both checks and has a submit
	 * listener is submitted and closed; without a listener the tap does nothing more.
	 */
	private void setSendButton(ButtonSetting sendButtonSettings) {
		final View button = this.buttonFactory.getButtonFromSettings(sendButtonSettings);
		button.setOnClickListener(v -> {
			final boolean postHasContent = this.postContent.getText().length() > 0;

			if (!postHasContent) {
				new AlertDialog.Builder(this.activity)
					.setMessage(R.string.post_empty_text_warning)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.yes, (dialog, which) -> {})
					.show();
			}

			// Mandatory simply means the initial data had a recipients object, whatever it
			// contains.
			final boolean recipientsAreMandatoryButNoneChosen = this.recipientSettings.isDefined() && this.recipients.isEmpty();

			if (recipientsAreMandatoryButNoneChosen) {
				new AlertDialog.Builder(this.activity)
					.setMessage(R.string.post_choose_recipients)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.yes, (dialog, which) -> {})
					.show();
			}

			if (postHasContent && !recipientsAreMandatoryButNoneChosen) {
				if (this.onSubmitListener != null) {
					// close() is called right after the task is started, not from its callback, so
					// the page is removed without waiting for the listener.
					this.generateFormData(this.onSubmitListener::onSubmit);
					this.close();
				}
			}
		});
		this.page.setRightButton(Option.some(button));

		if (this.getActivity() != null) {
			this.activity.mActionBarController.setRightButton(this.page.getRightButton());
		}
	}

	/**
	 * Only reached from the confirmation dialog. The cancel listener gets the same JSON shape as a
	 * submit.
	 */
	private void cancel() {
		if (this.onCancelListener != null) {
			this.generateFormData(this.onCancelListener::onCancel);
		}

		this.close();
	}

	/**
	 * Unsubscribing with this as the key drops every subscription this form made: both
	 * ConfigurationChange handlers and, from the navigator, all PageRemoved handlers.
	 */
	private void close() {
		this.activity.unregisterKeyEventInterceptor(this);
		this.activity.events.unsubscribe(this);
		this.activity.getNavigator().events.unsubscribe(this);
		// Removes this form's page and anything stacked above it. The keyboard is then hidden
		// through the editor's window token, so postContent must already be set by onViewCreated.
		this.activity.getNavigator().removeCurrentAndSubsequentPages();
		this.inputMethodManager.hideSoftInputFromWindow(this.postContent.getWindowToken(), 0);
	}

	/**
	 * Builds the JSON inside an async task, between showing and hiding the progress indicator. The
	 * Box carries the result from the action step to the after step, where the callback receives
	 * it. Checked exceptions are wrapped so the action lambda can throw them, and onException only
	 * prints the trace.
	 */
	private void generateFormData(Fn.VoidUnary<JSONObject> callback) {
		final Fn.Box<JSONObject> formData = new Fn.Box<>();
		final Async.Task task = new Async.Task();
		task
			.before(Utils::showOperationProgress)
			.action(() -> {
				try {
					formData.put(this.generateFormData());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			})
			.after(() -> {
				Utils.hideOperationProgress();
				callback.apply(formData.get());
			})
			.onException(Throwable::printStackTrace)
			.execute();
	}

	/**
	 * Collects the post. The text is written as BBCode from the editor spans. selectedRecipients
	 * is added only when recipients exist. attachedFiles is always present, as an empty array when
	 * nothing is attached. extraData is copied from the initial data when it exists.
	 */
	private JSONObject generateFormData() throws JSONException, IOException {
		final JSONObject formData = new JSONObject();
		formData.put("text", this.postContent.spansToBBCode(this.postContent.getText()));

		if (!this.recipients.isEmpty()) {
			formData.put("selectedRecipients", this.generateRecipients());
		}

		final JSONArray attachmentListJson = new JSONArray();

		for (final Attachment attachment: this.attachments.getAttachmentList()) {
			// An attachment that has originalJson is sent back as exactly that object; the others
			// are built by generateAttachmentJson.
			JSONObject attachmentData = attachment.originalJson;

			if (attachmentData == null) {
				attachmentData = this.generateAttachmentJson(attachment);
			}

			attachmentListJson.put(attachmentData);
		}

		formData.put("attachedFiles", attachmentListJson);

		if (this.extraData != null) {
			formData.put("extraData", this.extraData);
		}

		return formData;
	}

	/**
	 * Groups recipients by category into an object of arrays. For example, two recipients in
	 * category U give {U: [{ID, NAME}, {ID, NAME}]}. A category appears only when at least one
	 * recipient has it.
	 */
	private JSONObject generateRecipients() {
		return sequence(this.recipients)
			.groupBy(Recipient::category)
			.fold(new JSONObject(), (jsonObject, byCategory) -> {
				return jsonObject.put(byCategory.key(), byCategory.map(recipient -> {
					return new JSONObject()
						.put("ID", recipient.id)
						.put("NAME", recipient.name);
				}).fold(new JSONArray(), JSONArray::put));
			});
	}

	/**
	 * Writes name and type, then loops over the Option of the data URI, which runs zero or one
	 * time, to add its url. A file URI is also read fully into memory and embedded as base64 text
	 * when sendLocalFileMethod is base64. A read failure surfaces to the caller as IOException.
	 */
	private JSONObject generateAttachmentJson(Attachment attachment) throws JSONException, IOException {
		final JSONObject json = new JSONObject();
		json.put("name", attachment.filename);
		json.put("type", attachment.type);

		for (final Uri dataUri: attachment.dataUri) {
			json.put("url", dataUri.toString());
			final String dataUriScheme = dataUri.getScheme();

			if (dataUriScheme != null && dataUriScheme.equals("file")) {
				if (this.sendLocalFileMethod.equals(SEND_FILE_METHOD_BASE64)) {
					final File path = new File(dataUri.getPath());
					final String dataInBase64 = new String(Base64.encodeBase64(FileUtils.readFileToByteArray(path)), "UTF-8");
					json.put("base64", dataInBase64);
				}
			}
		}

		return json;
	}

	public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
		this.onSubmitListener = onSubmitListener;
	}

	public void setOnCancelListener(OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.posting_form, container, false);
	}

	/**
	 * Wires the whole form from the initial-data JSON in a fixed order. If the argument fails to
	 * parse, the method logs and returns before any panel or listener is set up.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		try {
			this.initialData = new JSONObject(this.getArguments().getString(PostingForm.ARGUMENT_INITIAL_DATA));
		} catch (JSONException e) {
			this.logger.log(Logger.Level.ERROR, "missing fragment argument '%s'", PostingForm.ARGUMENT_INITIAL_DATA);
			return;
		}

		this.logger.log(Logger.Level.INFO, "----POST FORM DATA----\n%s", this.initialData);
		// Attachments are loaded before the editor text is parsed, so DISK FILE ID tags in the
		// initial text can find their attachments.
		this.initAttachments(view);
		this.initEmoticons(view);
		final ViewGroup postContentContainer = (ViewGroup) view.findViewById(R.id.postContentContainer);
		this.postActionPanel = (ViewGroup) view.findViewById(R.id.postActionPanel);
		// Re-applies the action panel height from resources on each configuration change.
		this.activity.events.subscribe(this, ConfigurationChange.class, e -> {
			LayoutUpdater.with(this.postActionPanel).heightResource(R.dimen.postActionPanelHeight).update();
		});

		this.postContent = (RichEditText) postContentContainer.findViewById(R.id.postContent);
		// Focusing the editor closes any emoticon or attach panel. This is the counterpart of
		// showActionPanel clearing the focus.
		this.postContent.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				this.hideActionPanel();
			}
		});

		final JSONObject message = JsonUtils.optJson(this.initialData, "message").getOrElse(JSONObject::new);
		final String contentHint = message.optString("placeholder", this.getString(R.string.post_text_hint));
		this.postContent.setHint(contentHint);

		final Option<JSONObject> mentionStyle = JsonUtils.optJson(message, "mentionStyle");
		// A missing or unparsable color stays none, and createMentionStyles falls back to the
		// resource defaults. Read before bbCodeToSpans, so mentions in the initial text get them too.
		this.mentionTextColor = mentionStyle.flatMap(JsonUtils.optString("textColor")).flatMap(Utils::parseColor);
		this.mentionBackgroundColor = mentionStyle.flatMap(JsonUtils.optString("backgroundColor")).flatMap(Utils::parseColor);

		// Tags are registered before bbCodeToSpans below parses the initial text with them.
		this.addBBTagsToRichEdit(this.postContent);

		final String contentText = JsonUtils.optJson(this.initialData, "message").flatMap(JsonUtils.optString("text")).getOrElse("");
		// A missing message or text gives an empty editor.
		this.postContent.setText(this.postContent.bbCodeToSpans(contentText));

		// Added after setText, so loading the initial text does not mark the post as modified.
		this.postContent.addTextChangedListener(new EditTextAfterWatcher() {
			@Override public void afterTextChanged(Editable editable) {
				PostingForm.this.postIsModified = true;
			}
		});

		this.postRecipientsTextView = (TextView) view.findViewById(R.id.postRecipientList);
		final View postRecipientBar = view.findViewById(R.id.postRecipientBar);
		postRecipientBar.setOnClickListener(v -> {
			this.chooseRecipients();
		});

		this.recipientSettings = JsonUtils.optJson(this.initialData, "recipients");

		// Without recipient settings the bar is hidden and sending needs no recipients.
		Fn.ifNone(this.recipientSettings, () -> {
			postRecipientBar.setVisibility(View.GONE);
		});

		// Preselected recipients from the JSON, grouped by category, seed the list shown in the
		// bar.
		Fn.ifSome(this.recipientSettings.flatMap(JsonUtils.optJson("selectedRecipients")), selectedRecipients -> {
			Iterables.addAll(this.recipients, this.parseSelectedRecipients(selectedRecipients));
			this.updateRecipientsTextView(this.recipients);
		});

		Fn.ifSome(this.recipientSettings.flatMap(JsonUtils.optString("title")), ((TextView) view.findViewById(R.id.postToWhom))::setText);
		final ImageView postAddRecipientIcon = (ImageView) view.findViewById(R.id.postAddRecipientIcon);

		// A malformed URL fails URI parsing and becomes a Left. It is then dropped, so no image
		// load starts.
		Fn.ifSome(
			this.recipientSettings.flatMap(JsonUtils.optString("imageUrl"))
				.map(Exceptions.either(url -> new URI(url).toString()))
				.flatMap(Either::rightOption),
			imageUrl -> {
				this.picasso.load(imageUrl).noFade().into(postAddRecipientIcon);
			}
		);

		// A missing showAddButton means the icon is shown. A present value is parsed by
		// Boolean.valueOf, so any text other than true, in any letter case, hides the icon.
		if (!this.recipientSettings.flatMap(JsonUtils.optString("showAddButton")).map(Boolean::valueOf).getOrElse(true)) {
			postAddRecipientIcon.setVisibility(View.GONE);
		}

		final ImageButton postMentionAddButton = (ImageButton) view.findViewById(R.id.postMentionAddButton);
		postMentionAddButton.setOnClickListener(v -> {
			this.chooseMention();
		});
		// The mention button is shown only when the JSON has a mentionButton object.
		postMentionAddButton.setVisibility(this.initialData.optJSONObject("mentionButton") != null ? View.VISIBLE : View.GONE);

		this.postContent.requestFocus();
		this.inputMethodManager.showSoftInput(this.postContent, 0);

		this.cancelButtonJson = JsonUtils.optJson(this.initialData, "cancelButton").getOrElse(JSONObject::new);

		final String cancelButtonTitle = this.cancelButtonJson.optString("name", null);

		// Only a name in cancelButton or okButton changes a button. The rebuilt button replaces
		// the one from the constructor, and since the fragment is now attached it also reaches the
		// action bar.
		if (cancelButtonTitle != null) {
			this.cancelButtonSettings.text = cancelButtonTitle;
			this.setCancelButton(this.cancelButtonSettings);
		}

		this.sendButtonJson = JsonUtils.optJson(this.initialData, "okButton").getOrElse(JSONObject::new);
		final String sendButtonTitle = this.sendButtonJson.optString("name", null);

		if (sendButtonTitle != null) {
			this.sendButtonSettings.text = sendButtonTitle;
			this.setSendButton(this.sendButtonSettings);
		}

		// Passed through untouched into the submitted and cancelled form data.
		this.extraData = this.initialData.optJSONObject("extraData");
		// Registered last and unregistered in close(). While it is registered, back presses reach
		// interceptKey.
		this.activity.registerKeyEventInterceptor(this);
		this.inputBlocker = view.findViewById(R.id.postInputBlocker);
	}

	/**
	 * Wraps the attachment in a DiskFileStyle whose click opens it. Only non-local attachments get
	 * a click listener that inserts their styled filename at the cursor. Local gallery and camera
	 * files are only listed.
	 */
	private void addAttachment(Attachment attachment) {
		final CloneableStyle style = new DiskFileStyle(attachment, (view, diskFileStyle) -> {
			this.attachments.openAttachment(attachment);
		});

		if (!attachment.isLocalFile) {
			attachment.setOnClickListener(Option.some(view -> {
				this.insertTextWithStyles(attachment.filename, Sequences.sequence(style));
			}));
		}

		this.attachments.add(attachment);
	}

	/**
	 * Yields local_0, local_1 and so on. The counter only grows, so ids stay unique even after
	 * attachments are removed.
	 */
	private String generateLocalFileId() {
		return String.format("local_%s", this.nextFileId++);
	}

	/**
	 * Linear search that matches the id against either the attachment's id or its objectId. The
	 * first match wins; no match gives none.
	 */
	private Option<Attachment> findAttachmentById(String id) {
		for (final Attachment attachment: this.attachments.getAttachmentList()) {
			if (attachment.id.filter(id::equals).isDefined() || attachment.objectId.filter(id::equals).isDefined()) {
				return Option.some(attachment);
			}
		}

		return Option.none();
	}

	private void logMissingOrInvalidParameter(String parameterName) {
		this.logger.log(Logger.Level.ERROR, "parameter '%s' is missing or has invalid format", parameterName);
	}

	/**
	 * Reads attachFileSettings and attachButton, then builds the attach method panel and the
	 * attachment list. Any attachedFiles from the initial data are loaded before the data change
	 * listener is installed, so they do not set postIsModified.
	 */
	private void initAttachments(View rootView) {
		Attachment.sharedInit(this.getActivity());

		final Option<JSONObject> attachFileSettings = JsonUtils.optJson(this.initialData, "attachFileSettings");
		Fn.ifNone(attachFileSettings, () -> {
			this.logMissingOrInvalidParameter("attachFileSettings");
		});

		// The resize array becomes the camera plugin's argument list. Without it, takePicture does
		// nothing.
		this.cordovaCameraSettings = attachFileSettings.flatMap(JsonUtils.optJsonArray("resize")).getOrNull();

		if (this.cordovaCameraSettings != null) {
			try {
				// Entries 7 to 9 are normalized through Utils.yesOrTrue before the plugin reads
				// them. A failing put is only printed.
				this.cordovaCameraSettings.put(7, Utils.yesOrTrue(this.cordovaCameraSettings.optString(7)));
				this.cordovaCameraSettings.put(8, Utils.yesOrTrue(this.cordovaCameraSettings.optString(8)));
				this.cordovaCameraSettings.put(9, Utils.yesOrTrue(this.cordovaCameraSettings.optString(9)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			this.logMissingOrInvalidParameter("attachFileSettings.resize");
		}

		// Example: with the default of 10 and three local files attached, the gallery may select
		// seven more. At ten, the gallery and camera buttons are disabled.
		this.maxAttachedFilesCount = attachFileSettings.flatMap(JsonUtils.optInt("maxAttachedFilesCount")).getOrElse(10);
		this.sendLocalFileMethod = attachFileSettings.flatMap(JsonUtils.optString("sendLocalFileMethod")).getOrElse(PostingForm.SEND_FILE_METHOD_BASE64);
		this.postAttachmentAddButton = (ImageButton) rootView.findViewById(R.id.postAttachmentAddButton);
		this.postAttachmentVisibilityButton = (Button) rootView.findViewById(R.id.postAttachmentVisibilityButton);
		final ImageView postAttachmentVisibilityArrow = (ImageView) rootView.findViewById(R.id.postAttachmentVisibilityArrow);
		this.attachments = new Attachments(this.getActivity());
		// The panel is built once and reused; showActionPanel swaps it into postActionPanel on
		// each tap.
		this.attachMethodPanel = this.getActivity().getLayoutInflater().inflate(R.layout.post_attach_methods, this.postActionPanel, false);
		final int panelWidth = (int) this.activity.getResources().getDimension(R.dimen.postAttachMethodContainerWidth);
		FrameLayout.LayoutParams panelLayoutParams = new FrameLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		panelLayoutParams.gravity = Gravity.CENTER;
		this.attachMethodPanel.setLayoutParams(panelLayoutParams);
		this.activity.events.subscribe(this, ConfigurationChange.class, e -> {
			LayoutUpdater.with(this.attachMethodPanel).widthResource(R.dimen.postAttachMethodContainerWidth).update();
		});

		this.postAttachmentAddButton.setOnClickListener(view -> {
			this.showActionPanel(this.attachMethodPanel);
		});
		this.postAttachmentVisibilityButton.setOnClickListener(view -> {
			this.attachments.togglePanelVisibility();
		});

		this.bxDiskButton = (ImageButton) this.attachMethodPanel.findViewById(R.id.postAttachBxDiskButton);
		this.bxDiskButton.setOnClickListener(view -> {
			this.chooseBitrixDiskFile();
		});
		this.bxDiskButtonTextView = (TextView) this.attachMethodPanel.findViewById(R.id.postAttachBxDiskButtonText);
		this.galleryButton = (ImageButton) this.attachMethodPanel.findViewById(R.id.postAttachGalleryButton);
		this.galleryButton.setOnClickListener(view -> {
			this.showGallery();
		});
		this.galleryButtonTextView = (TextView) this.attachMethodPanel.findViewById(R.id.postAttachGalleryButtonText);
		this.cameraButton = (ImageButton) this.attachMethodPanel.findViewById(R.id.postAttachCameraButton);
		this.cameraButton.setOnClickListener(view -> {
			this.takePicture();
		});
		this.cameraButtonTextView = (TextView) this.attachMethodPanel.findViewById(R.id.postAttachCameraButtonText);
		this.attachments.setOnPanelVisibilityListener(isVisible -> {
			final int arrowDrawableId = isVisible ? R.drawable.post_attachment_arrow_down : R.drawable.post_attachment_arrow_up;
			postAttachmentVisibilityArrow.setImageDrawable(this.getResources().getDrawable(arrowDrawableId));
			final int textColorId = isVisible ? R.color.postFilesAttachedColorVisible : R.color.postFilesAttachedColorHidden;
			postAttachmentVisibilityButton.setTextColor(this.getResources().getColor(textColorId));
		});
		final ViewGroup postContentContainer = (ViewGroup) rootView.findViewById(R.id.postContentContainer);
		postContentContainer.addView(this.attachments.createView(postContentContainer));
		final Option<JSONObject> attachButtonSettings = JsonUtils.optJson(this.initialData, "attachButton");

		Fn.ifSome(
			attachButtonSettings
				.flatMap(JsonUtils.optString("imageUrl"))
				.map(Exceptions.either(url -> new URI(url).toString()))
				.flatMap(Either::rightOption),
			imageUrl -> {
				this.picasso.load(imageUrl).noFade().into(this.postAttachmentAddButton);
			}
		);

		// Each item configures one attach method. A container is made visible only by its item, so
		// methods not listed keep the visibility the layout gives them.
		Fn.ifSome(attachButtonSettings.flatMap(JsonUtils.optJsonArray("items")), panelSettings -> {
			for (int i = 0; i < panelSettings.length(); i++) {
				Fn.ifSome(Option.option(panelSettings.optJSONObject(i)), this::applyAttachPanelMethodSettings);
			}
		});

		// Without attachButton settings all three attachment controls are hidden, but preloaded
		// attachments below are still added.
		Fn.ifNone(attachButtonSettings, () -> {
			this.postAttachmentAddButton.setVisibility(View.GONE);
			this.postAttachmentVisibilityButton.setVisibility(View.GONE);
			postAttachmentVisibilityArrow.setVisibility(View.GONE);
		});

		final JSONArray attachedFiles = this.initialData.optJSONArray("attachedFiles");

		if (attachedFiles != null) {
			// A malformed entry is skipped with a printed trace, and the remaining entries still
			// load.
			for (int i = 0; i < attachedFiles.length(); i++) {
				try {
					this.addAttachment(Attachment.fromInitialData(attachedFiles.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		this.attachments.setOnDataChangeListener(new Attachments.OnDataChangeListener() {
			@Override public void onDataChanged() {
				PostingForm.this.postIsModified = true;
				PostingForm.this.updateAttachmentUi();
			}

			// Deletes from the text every span bound to the removed attachment, so the sent BBCode
			// carries no tag for it. getSpans returns an array, so replacing text inside the loop
			// does not disturb the iteration. Spans of other attachments are skipped.
			@Override public void onRemoved(Attachment attachment) {
				final Editable text = PostingForm.this.postContent.getText();

				for (final Object _style: text.getSpans(0, PostingForm.this.postContent.length(), DiskFileStyle.class)) {
					if (_style instanceof UploadFileStyle) {
						final UploadFileStyle style = (UploadFileStyle) _style;

						if (style.attachment != attachment) {
							continue;
						}
					} else if (_style instanceof DiskFileStyle) {
						final DiskFileStyle style = (DiskFileStyle) _style;

						if (style.attachment != attachment) {
							continue;
						}
					} else {
						continue;
					}

					final int start = text.getSpanStart(_style);
					final int end = text.getSpanEnd(_style);
					text.replace(start, end, "");
				}
			}
		});
		// Sets the initial label and button state for the preloaded attachments.
		this.updateAttachmentUi();
	}

	/**
	 * The label counts every attachment, while the limit counts only local files. The disk button
	 * is never disabled here.
	 */
	private void updateAttachmentUi() {
		final String filesAttached = this.getActivity().getResources()
			.getString(R.string.post_files_attached, this.attachments.getAttachmentList().size());
		this.postAttachmentVisibilityButton.setText(filesAttached);
		final int newAttachmentCount = this.getLocalFileCount();
		final boolean newAttachmentsEnabled = newAttachmentCount < this.maxAttachedFilesCount;
		this.galleryButton.setEnabled(newAttachmentsEnabled);
		this.cameraButton.setEnabled(newAttachmentsEnabled);
	}

	/**
	 * Maps the item id to its container, button and label; unknown ids are logged and ignored.
	 * Custom icons need both URLs. For disk, the dataSource is kept for chooseBitrixDiskFile.
	 */
	final void applyAttachPanelMethodSettings(JSONObject settings) {
		final String attachMethod = settings.optString("id");

		if (attachMethod == null) {
			this.logger.log(Logger.Level.WARNING, "no attach method specified in json:\n%s", settings);
		} else {
			final int containerResourceId;
			final ImageButton button;
			final TextView buttonTextView;

			switch (attachMethod) {
				case "disk":
					containerResourceId = R.id.postAttachMethodBxDisk;
					button = this.bxDiskButton;
					buttonTextView = this.bxDiskButtonTextView;
					break;
				case "mediateka":
					containerResourceId = R.id.postAttachMethodGallery;
					button = this.galleryButton;
					buttonTextView = this.galleryButtonTextView;
					break;
				case "camera":
					containerResourceId = R.id.postAttachMethodCamera;
					button = this.cameraButton;
					buttonTextView = this.cameraButtonTextView;
					break;
				default:
					this.logger.log(Logger.Level.WARNING, "invalid attach method '%s' in json:\n%s", attachMethod, settings);
					return;
			}

			final View container = this.attachMethodPanel.findViewById(containerResourceId);
			container.setVisibility(View.VISIBLE);
			final String title = settings.optString("name", null);

			if (title != null) {
				buttonTextView.setText(title);
			}

			final String enabledIconUrl = settings.optString("imageUrl", null);
			final String disabledIconUrl = settings.optString("imageUrlDisable", null);

			if (enabledIconUrl != null && disabledIconUrl != null) {
				this.customizeAttachMethodButton(button, enabledIconUrl, disabledIconUrl);
			}

			if (attachMethod.equals("disk")) {
				this.bxdiskDataSource = settings.optJSONObject("dataSource");
			}
		}
	}

	/**
	 * Loads the enabled icon, then the disabled one, and only then installs a state list. The
	 * state_enabled entry shows the first bitmap and the wildcard entry the second, so a disabled
	 * button shows the second. Picasso holds targets weakly, so each pending target is kept alive
	 * in the button's tag until its load ends. A failed load leaves the original image.
	 */
	private void customizeAttachMethodButton(ImageButton button, String enabledIconUrl, String disabledIconUrl) {
		final Target enabledIconTarget = new SimplePicassoTarget() {
			private Target disabledIconTarget = null;
			private Bitmap enabledIcon = null;

			@Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				this.enabledIcon = bitmap;
				this.disabledIconTarget = new SimplePicassoTarget() {
					@Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						// Both loads are done, so the references are dropped and the targets can
						// be collected.
						disabledIconTarget = null;
						button.setTag(null);
						final Resources resources = PostingForm.this.activity.getResources();
						final Drawable enabledIconDrawable = new BitmapDrawable(resources, enabledIcon);
						final Drawable disabledIconDrawable = new BitmapDrawable(resources, bitmap);
						final StateListDrawable buttonDrawable = new StateListDrawable();
						buttonDrawable.addState(new int[] { android.R.attr.state_enabled }, enabledIconDrawable);
						buttonDrawable.addState(StateSet.WILD_CARD, disabledIconDrawable);
						button.setImageDrawable(buttonDrawable);
					}
				};
				button.setTag(this.disabledIconTarget);
				PostingForm.this.picasso.load(disabledIconUrl).into(this.disabledIconTarget);
			}
		};
		button.setTag(enabledIconTarget);
		this.picasso.load(enabledIconUrl).into(enabledIconTarget);
	}

	/**
	 * Emoticon clicks insert their text at the cursor with a leading space. The delete button
	 * sends a DEL key press to the editor, so deletion follows normal editing.
	 */
	private void initEmoticons(View rootView) {
		this.emoticons = new Emoticons(this.activity);
		this.emoticons.setOnEmoticonClickListener(emoticon -> {
			this.insertText(" " + emoticon.text);
		});
		this.emoticons.setOnDeleteButtonClickListener(() -> {
			this.postContent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		});
		final Option<JSONObject> emoticonSettings = JsonUtils.optJson(this.initialData, "smileButton");
		final Option<String> dataSourceUrl = emoticonSettings.flatMap(JsonUtils.optString("dataSourceUrl"));
		// Emoticons are fetched from the given URL through the http storage. With no URL or a
		// failed fetch, the default collection is used.
		final Option<JSONArray> emoticonCollectionJson = dataSourceUrl.flatMap(url -> {
			return Option.option(CacheManager.getHttpStorage().get(url, JSONArray.class));
		});
		final Collection<Emoticon> emoticonCollection = emoticonCollectionJson.map(this.emoticons::parseFromServer).getOrElse(this.emoticons::loadBuiltin);
		sequence(emoticonCollection).each(Fn.toCallable(this.emoticons::add));
		final ImageButton postEmoticonAddButton = (ImageButton) rootView.findViewById(R.id.postEmoticonAddButton);

		// The emoticon panel and its button exist only when smileButton is configured; the
		// collection above is loaded either way.
		Fn.OptionMatcher.optionSwitch(emoticonSettings)
			.caseSome(json -> {
				final View postEmoticonPanel = this.emoticons.createView(this.postActionPanel);
				postEmoticonAddButton.setOnClickListener(v -> {
					this.showActionPanel(postEmoticonPanel);
				});
			})
			.caseNone(() -> {
				postEmoticonAddButton.setVisibility(View.GONE);
			});
	}

	/**
	 * Opens the disk file list as a modal page. Without a dataSource from the disk attach item, it
	 * only logs.
	 */
	private void chooseBitrixDiskFile() {
		if (this.bxdiskDataSource == null) {
			this.logger.log(Logger.Level.ERROR, "bxdiskDataSource is not initialized");
		} else {
			final TableSettings listSettings = new TableSettings(this.bxdiskDataSource);
			listSettings.setFileListType();

			final ListFragment listFragment = new ListFragment();
			listFragment.setSettings(listSettings);
			final ListPage page = new ListPage(listFragment);
			listFragment.setOnItemClickListener(Option.some((item, view) -> {
				// Browsing may push further pages. Picking an item first pops back to the list
				// page, then removes it and everything above, which returns to the form.
				while (this.activity.getNavigator().getCurrentPage() != page) {
					this.activity.getNavigator().switchToPreviousPage();
				}

				this.activity.getNavigator().removeCurrentAndSubsequentPages();

				try {
					this.addAttachment(Attachment.fromBxDisk(item.data));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}));
			final Bundle fragmentParams = new Bundle();
			fragmentParams.putString("url", listSettings.getUrl());
			listFragment.setArguments(fragmentParams);
			page.setUsingBx24ModernStyle(false);
			page.setIsModal(true);
			page.setTitle(listSettings.getTitle());
			page.setRightButton(Option.some(Buttons.with(this.activity).createPageCloseButton()));
			// The blocker covers the form until this list page is removed.
			this.inputBlocker.setVisibility(View.VISIBLE);
			this.hideInputBlockerOnPageRemove(page);
			this.activity.getNavigator().addPage(page);
		}
	}

	/**
	 * The gallery may select only the remaining local slots. Each selected URI becomes a local
	 * attachment named by its last path segment, with an id from generateLocalFileId. The gallery
	 * page is then removed.
	 */
	private void showGallery() {
		final Gallery gallery = new Gallery();
		final Bundle galleryArguments = new Bundle();
		galleryArguments.putInt(Gallery.ARGUMENT_MAX_SELECTED, this.maxAttachedFilesCount - this.getLocalFileCount());
		gallery.setArguments(galleryArguments);
		gallery.setOnResultSelectListener(uris -> {
			for (final Uri uri: uris) {
				final String filename = new File(FileHelper.stripFileProtocol(uri.toString())).getName();
				this.addAttachment(Attachment.fromLocalFile(uri, filename, uri, Attachment.ThumbnailType.PREVIEW, this.generateLocalFileId()));
			}

			this.activity.getNavigator().removeCurrentAndSubsequentPages();
		});
		this.inputBlocker.setVisibility(View.VISIBLE);
		final Page page = new Page(gallery);
		page.setTitle(this.activity.getString(R.string.post_gallery_title));
		page.setIsModal(true);
		this.hideInputBlockerOnPageRemove(page);
		this.activity.getNavigator().addPage(page);
	}

	/**
	 * Runs the camera plugin directly with the resize settings as its arguments, and does nothing
	 * when they are missing. The blocker is raised before the launch and lowered on any result
	 * status or on a JSON error.
	 */
	private void takePicture() {
		if (this.cordovaCameraSettings != null) {
			final CameraLauncher cameraLauncher = new CameraLauncher();
			cameraLauncher.privateInitialize(AppActivity.instance, null, new CordovaPreferences());

			try {
				this.inputBlocker.setVisibility(View.VISIBLE);
				cameraLauncher.execute("takePicture", this.cordovaCameraSettings, new CallbackContextAdapter(pluginResult -> {
					if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal()) {
						// The OK message is a JSON string, so it is deserialized to the bare URI
						// text before parsing.
						final String photoUriString = (String) new JSONDeserializer<>().deserialize(pluginResult.getMessage());
						final Uri photoUri = Uri.parse(photoUriString);
						final String filename = new File(FileHelper.stripFileProtocol(photoUriString)).getName();
						this.addAttachment(Attachment.fromLocalFile(photoUri, filename, photoUri, Attachment.ThumbnailType.PREVIEW, this.generateLocalFileId()));
					}

					this.inputBlocker.setVisibility(View.GONE);
				}));
			} catch (JSONException e) {
				e.printStackTrace();
				this.inputBlocker.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The action panel holds one content at a time and replaces whatever it held. The keyboard is
	 * hidden so the panel takes its place. Clearing focus lets a later tap in the editor hide the
	 * panel through the focus listener.
	 */
	private void showActionPanel(View content) {
		this.postContent.clearFocus();
		this.postActionPanel.removeAllViews();
		this.postActionPanel.setVisibility(View.VISIBLE);
		this.postActionPanel.addView(content);
		this.inputMethodManager.hideSoftInputFromWindow(this.postContent.getWindowToken(), 0);
	}

	private void hideActionPanel() {
		this.postActionPanel.setVisibility(View.GONE);
	}

	/**
	 * Opens the recipient table in multiple-mark mode with the current recipients preselected by
	 * category. The Done button on the page applies the result.
	 */
	private void chooseRecipients() {
		try {
			final Option<JSONObject> tableJson = JsonUtils.optJson(this.initialData, "recipients").flatMap(JsonUtils.optJson("dataSource"));

			if (tableJson.isEmpty()) {
				this.logMissingOrInvalidParameter("recipients.dataSource");
			} else {
				final TableSettings tSettings = new TableSettings(tableJson.get());
				tSettings.setMarkmode(true);
				tSettings.setMultiple(true);
				tSettings.setSelectedIn(this.createListSelectedItemData(this.recipients));
				final ListFragment listFragment = new ListFragment();
				listFragment.setSettings(tSettings);
				final Bundle fragmentParams = new Bundle();
				fragmentParams.putString("url", tSettings.getUrl());
				listFragment.setArguments(fragmentParams);
				final ListPage page = new ListPage(listFragment);
				page.setUsingBx24ModernStyle(false);
				page.setIsModal(true);
				page.setTitle(tSettings.getTitle());
				page.setRightButton(Option.some(this.createRecipientSelectionResultButton(listFragment)));
				this.inputBlocker.setVisibility(View.VISIBLE);
				this.hideInputBlockerOnPageRemove(page);
				this.activity.getNavigator().addPage(page);
				this.inputMethodManager.hideSoftInputFromWindow(this.postContent.getWindowToken(), 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads an object mapping category names to arrays of recipient objects. Categories that are
	 * not arrays are skipped. A JSON error stops only the rest of its own category. A null names()
	 * means an empty object, giving an empty list.
	 */
	private Collection<Recipient> parseSelectedRecipients(JSONObject selectedRecipients) {
		final Collection<Recipient> parsedRecipients = new ArrayList<>();

		if (selectedRecipients.names() != null) {
			for (int categoryIndex = 0; categoryIndex < selectedRecipients.names().length(); categoryIndex++) {
				try {
					final String category = selectedRecipients.names().getString(categoryIndex);
					final JSONArray recipientsInCategory = selectedRecipients.optJSONArray(category);

					if (recipientsInCategory != null) {
						for (int recipientIndex = 0; recipientIndex < recipientsInCategory.length(); recipientIndex++) {
							final JSONObject recipientData = recipientsInCategory.getJSONObject(recipientIndex);
							parsedRecipients.add(new Recipient(category, recipientData));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return parsedRecipients;
	}

	/**
	 * Builds the preselection object for the table, mapping each category to its ids. HashMultimap
	 * stores a repeated category and id pair only once.
	 */
	private JSONObject createListSelectedItemData(Iterable<Recipient> recipients) throws JSONException {
		final Multimap<String, String> idsByCategory = HashMultimap.create();

		for (final Recipient recipient: recipients) {
			idsByCategory.put(recipient.category(), recipient.id);
		}

		final JSONObject json = new JSONObject();

		for (String category: idsByCategory.keys()) {
			final JSONArray items = new JSONArray();

			for (String id: idsByCategory.get(category)) {
				items.put(id);
			}

			json.put(category, items);
		}

		return json;
	}

	/**
	 * Single-choice table. The picked row's NAME is inserted at the cursor with mention styles
	 * keyed by its ID, then focus returns to the editor. A missing ID or NAME becomes an empty
	 * string.
	 */
	private void chooseMention() {
		final Option<JSONObject> tableJson = JsonUtils.optJson(this.initialData, "mentionButton").flatMap(JsonUtils.optJson("dataSource"));

		if (tableJson.isEmpty()) {
			this.logMissingOrInvalidParameter("mentionButton.dataSource");
		} else {
			final TableSettings tSettings = new TableSettings(tableJson.get());
			tSettings.setMarkmode(true);
			tSettings.setMultiple(false);

			final ListFragment listFragment = new ListFragment();
			listFragment.setSettings(tSettings);
			listFragment.setOnItemClickListener(Option.some((item, view) -> {
				final String userId = item.data.optString("ID", "");
				final String userName = item.data.optString("NAME", "");
				this.insertTextWithStyles(userName, this.createMentionStyles(userId));
				this.activity.getNavigator().removeCurrentAndSubsequentPages();
				this.postContent.requestFocus();
			}));
			final Bundle fragmentParams = new Bundle();
			fragmentParams.putString("url", tSettings.getUrl());
			listFragment.setArguments(fragmentParams);
			final ListPage page = new ListPage(listFragment);
			page.setUsingBx24ModernStyle(false);
			page.setIsModal(true);
			page.setTitle(tSettings.getTitle());
			page.setRightButton(Option.some(Buttons.with(this.activity).createPageCloseButton()));
			this.inputBlocker.setVisibility(View.VISIBLE);
			this.hideInputBlockerOnPageRemove(page);
			this.activity.getNavigator().addPage(page);
			this.inputMethodManager.hideSoftInputFromWindow(this.postContent.getWindowToken(), 0);
		}
	}

	/**
	 * Done replaces the recipients only when the table reports a selection with at least one
	 * category; otherwise the old list stays. Either way the bar is refreshed, the page closed and
	 * the post marked modified.
	 */
	private View createRecipientSelectionResultButton(ListFragment listFragment) {
		final ButtonSetting buttonSettings = new ButtonSetting();
		buttonSettings.text = this.activity.getString(R.string.done);
		buttonSettings.format = ButtonSetting.Format.WIDE;
		buttonSettings.position = ButtonSetting.Position.RIGHT;
		final View button = this.customButtonFactory.getButtonFromSettings(buttonSettings);
		button.setOnClickListener(v -> {
			final ListMultipleAdapter listMultipleAdapter = (ListMultipleAdapter) listFragment.getListAdapter();
			final JSONObject selection = listMultipleAdapter.getJSONSelectedItems();

			if (selection != null && selection.names() != null) {
				this.recipients.clear();
				Iterables.addAll(this.recipients, this.parseSelectedRecipients(selection));
			}

			this.updateRecipientsTextView(this.recipients);
			this.activity.getNavigator().removeCurrentAndSubsequentPages();
			this.postIsModified = true;
			this.postContent.requestFocus();
		});

		return button;
	}

	/**
	 * Counts only local files, the ones limited by maxAttachedFilesCount.
	 */
	private int getLocalFileCount() {
		return sequence(this.attachments.getAttachmentList()).filter(a -> { return a.isLocalFile; }).size();
	}

	/**
	 * Joins names with commas, and a recipient with a bubble color gets that color on its name
	 * only. Example: recipients A and Bob give A, Bob with Bob's span covering offsets 3 to 6.
	 * With no recipients the bar shows the choose-recipients prompt.
	 */
	private void updateRecipientsTextView(Iterable<Recipient> recipients) {
		if (recipients.iterator().hasNext()) {
			final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

			for (final Recipient recipient: recipients) {
				if (spannableStringBuilder.length() > 0) {
					spannableStringBuilder.append(", ");
				}

				final int recipientPosition = spannableStringBuilder.length();
				spannableStringBuilder.append(recipient.name);

				for (final int color: recipient.bubbleTextColor) {
					spannableStringBuilder.setSpan(new ForegroundColorSpan(color), recipientPosition, recipientPosition + recipient.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			this.postRecipientsTextView.setText(spannableStringBuilder);
		} else {
			this.postRecipientsTextView.setText(R.string.post_choose_recipients);
		}
	}

	/**
	 * Replaces the selection, or inserts at the cursor. Negative positions are clamped to 0 and a
	 * reversed selection is reordered. Example: start 8 and end 3 replace offsets 3 to 8.
	 */
	private void insertText(CharSequence text) {
		final int start = Math.max(this.postContent.getSelectionStart(), 0);
		final int end = Math.max(this.postContent.getSelectionEnd(), 0);
		this.postContent.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
	}

	/**
	 * Uses the same clamping as insertText. Each style prototype is then applied with SET over
	 * exactly the inserted range; for example, a 5-character name inserted at offset 10 is styled
	 * from 10 to 15.
	 */
	private void insertTextWithStyles(CharSequence text, Iterable<CloneableStyle> stylePrototypes) {
		final int start = Math.max(this.postContent.getSelectionStart(), 0);
		final int end = Math.max(this.postContent.getSelectionEnd(), 0);
		final int selectionStart = Math.min(start, end);
		final int selectionEnd = Math.max(start, end);
		this.postContent.getText().replace(selectionStart, selectionEnd, text);

		for (final CloneableStyle stylePrototype: stylePrototypes) {
			this.postContent.applyStyle(stylePrototype, this.postContent.getText(), new TextRange(selectionStart, selectionStart + text.length()), RichEditText.StyleApplyMethod.SET);
		}
	}

	/**
	 * Each page adds its own subscription to the navigator's events. They are all removed
	 * together in close().
	 */
	private void hideInputBlockerOnPageRemove(Page page) {
		// Raises the blocker itself, so it is shown whether or not the caller already did.
		this.inputBlocker.setVisibility(View.VISIBLE);
		this.activity.getNavigator().events.subscribe(this, PageRemoved.class, event -> {
			// Removals of other pages leave the blocker up.
			if (event.page == page) {
				this.inputBlocker.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Registers each BBCode tag with five parts: its spec, a factory turning a parsed tag into
	 * styles, an optional display text for single tags, the style class it maps back from, and a
	 * converter that writes the tag from a style. Parsing the initial text and spansToBBCode in
	 * generateFormData both rely on this table.
	 */
	private void addBBTagsToRichEdit(RichEditText richEditText) {
		richEditText.registerBBTag(new BBTagSpec(
			"DISK FILE ID",
			BBTagSpec.NO_ARGUMENTS,
			Option.some((name, value) -> {
				// Only ids that match a current attachment are valid. The style and text lambdas
				// below call get() on the lookup and depend on this check.
				return this.findAttachmentById(value).isDefined();
			}),
			BBTagSpec.TagHasValue.YES,
			BBTagSpec.TagValueIsMandatory.YES,
			BBTagSpec.IsPair.NO,
			BBTagSpec.DisableInnerTags.NO,
			BBTagSpec.IsBlock.NO
		), bbTag -> {
			return sequence(new DiskFileStyle(this.findAttachmentById(bbTag.value.get()).get(), (view, diskFileStyle) -> {
				this.attachments.openAttachment(diskFileStyle.attachment);
			}));
		}, Option.option(bbTag -> {
			// The tag is not a pair, so the text shown in the editor is the attachment's filename.
			return this.findAttachmentById(bbTag.value.get()).get().filename;
		}), DiskFileStyle.class, (diskFileStyle, isOpen, spec) -> {
			// Written back with objectId when present, otherwise with id.
			return spec.generateOpening(diskFileStyle.attachment.objectId.orElse(diskFileStyle.attachment.id));
		});
		richEditText.registerBBTag(new BBTagSpec(
			"USER",
			BBTagSpec.NO_ARGUMENTS,
			Option.some((name, value) -> {
				// A USER tag needs a non-empty user id as its value.
				return !value.isEmpty();
			}),
			BBTagSpec.TagHasValue.YES,
			BBTagSpec.TagValueIsMandatory.YES,
			BBTagSpec.IsPair.YES,
			BBTagSpec.DisableInnerTags.NO,
			BBTagSpec.IsBlock.NO
		),
		bbTag -> {
			return this.createMentionStyles(bbTag.value.get());
		}, Option.none(), MentionStyle.class, (mentionSpan, isOpen, spec) -> {
			// The user id stored in the mention style becomes the tag value, so an inserted
			// mention is sent as a USER tag carrying that id.
			return isOpen == StyleToBBTagConverter.IsOpen.YES ? spec.generateOpening(Option.some(mentionSpan.userId)) : spec.generateClosing();
		});
		richEditText.registerBBTag(
			new BBTagSpec("B",
				BBTagSpec.NO_ARGUMENTS,
				Option.none(),
				BBTagSpec.TagHasValue.NO,
				BBTagSpec.TagValueIsMandatory.NO,
				BBTagSpec.IsPair.YES,
				BBTagSpec.DisableInnerTags.NO,
				BBTagSpec.IsBlock.NO
			),
			bbTag -> { return sequence(new BoldStyle()); },
			Option.none(),
			BoldStyle.class,
			simpleStyleToBBTagConverter()
		);
		richEditText.registerBBTag(
			new BBTagSpec("I",
				BBTagSpec.NO_ARGUMENTS,
				Option.none(),
				BBTagSpec.TagHasValue.NO,
				BBTagSpec.TagValueIsMandatory.NO,
				BBTagSpec.IsPair.YES,
				BBTagSpec.DisableInnerTags.NO,
				BBTagSpec.IsBlock.NO
			),
			bbTag -> { return sequence(new ItalicStyle()); },
			Option.none(),
			ItalicStyle.class,
			simpleStyleToBBTagConverter()
		);
		richEditText.registerBBTag(
			new BBTagSpec("U",
				BBTagSpec.NO_ARGUMENTS,
				Option.none(),
				BBTagSpec.TagHasValue.NO,
				BBTagSpec.TagValueIsMandatory.NO,
				BBTagSpec.IsPair.YES,
				BBTagSpec.DisableInnerTags.NO,
				BBTagSpec.IsBlock.NO
			),
			bbTag -> { return sequence(new UnderlineStyle()); },
			Option.none(),
			UnderlineStyle.class,
			simpleStyleToBBTagConverter()
		);
		richEditText.registerBBTag(
			new BBTagSpec("S",
				BBTagSpec.NO_ARGUMENTS,
				Option.none(),
				BBTagSpec.TagHasValue.NO,
				BBTagSpec.TagValueIsMandatory.NO,
				BBTagSpec.IsPair.YES,
				BBTagSpec.DisableInnerTags.NO,
				BBTagSpec.IsBlock.NO
			),
			bbTag -> { return sequence(new StrikethroughStyle()); },
			Option.none(),
			StrikethroughStyle.class,
			simpleStyleToBBTagConverter()
		);
		richEditText.registerBBTag(
			new BBTagSpec("URL",
				BBTagSpec.NO_ARGUMENTS,
				Option.none(),
				BBTagSpec.TagHasValue.YES,
				BBTagSpec.TagValueIsMandatory.NO,
				BBTagSpec.IsPair.YES,
				BBTagSpec.DisableInnerTags.YES,
				BBTagSpec.IsBlock.NO
			),
			bbTag -> {
				// Without a value, the URL is built from the tag's inner content by
				// BBParser.untagifySequence. Inner tags are disabled for URL.
				return sequence(new UrlStyle(bbTag.value.getOrElse(BBParser.untagifySequence(bbTag.children))));
			},
			Option.none(),
			UrlStyle.class,
			(urlSpan, isOpen, spec) -> {
				return isOpen == StyleToBBTagConverter.IsOpen.YES ? spec.generateOpening(Option.some(urlSpan.url)) : spec.generateClosing();
			}
		);
		richEditText.registerBBTag(
			new BBTagSpec("QUOTE",
				BBTagSpec.NO_ARGUMENTS,
				Option.none(),
				BBTagSpec.TagHasValue.NO,
				BBTagSpec.TagValueIsMandatory.NO,
				BBTagSpec.IsPair.YES,
				BBTagSpec.DisableInnerTags.NO,
				BBTagSpec.IsBlock.YES
			),
			bbTag -> {
				return sequence(new QuoteStyle());
			},
			Option.none(),
			QuoteStyle.class,
			simpleStyleToBBTagConverter()
		);
		richEditText.registerBBTag(
			new BBTagSpec("CODE",
				BBTagSpec.NO_ARGUMENTS,
				Option.none(),
				BBTagSpec.TagHasValue.NO,
				BBTagSpec.TagValueIsMandatory.NO,
				BBTagSpec.IsPair.YES,
				BBTagSpec.DisableInnerTags.YES,
				BBTagSpec.IsBlock.YES
			),
			bbTag -> {
				// CODE yields two styles, but only CodeStyle maps back to the tag.
				return sequence(new CodeStyle(), new MonospaceStyle());
			},
			Option.none(),
			CodeStyle.class,
			simpleStyleToBBTagConverter()
		);
		richEditText.registerBBTag(
			new BBTagSpec("COLOR",
				BBTagSpec.NO_ARGUMENTS,
				Option.some((name, value) -> {
					// Accepts only # followed by six hex digits, such as #1A2b3C; color names and
					// short forms are rejected.
					return value.matches("#\\p{XDigit}{6}");
				}),
				BBTagSpec.TagHasValue.YES,
				BBTagSpec.TagValueIsMandatory.YES,
				BBTagSpec.IsPair.YES,
				BBTagSpec.DisableInnerTags.NO,
				BBTagSpec.IsBlock.NO
			),
			bbTag -> {
				return sequence(new ColorStyle(Color.parseColor(bbTag.value.get())));
			},
			Option.none(),
			ColorStyle.class,
			(colorStyle, isOpen, spec) -> {
				// The alpha byte is masked off, so a color of 0xFFAB12CD is written as #ab12cd.
				return isOpen == StyleToBBTagConverter.IsOpen.YES ?
					spec.generateOpening(Option.some(String.format("#%06x", colorStyle.color & 0xffffff))) :
					spec.generateClosing();
			}
		);
		richEditText.registerBBTag(
			new BBTagSpec("SIZE",
				BBTagSpec.NO_ARGUMENTS,
				Option.some((name, value) -> {
					// Only whole points with the pt suffix pass, such as 12pt. The factory strips
					// pt and parses 12, and the converter writes 12pt back.
					return value.matches("\\d+pt");
				}),
				BBTagSpec.TagHasValue.YES,
				BBTagSpec.TagValueIsMandatory.YES,
				BBTagSpec.IsPair.YES,
				BBTagSpec.DisableInnerTags.NO,
				BBTagSpec.IsBlock.NO
			),
			bbTag -> {
				return sequence(new FontSizeStyle(Integer.parseInt(bbTag.value.get().replace("pt", ""))));
			},
			Option.none(),
			FontSizeStyle.class,
			(fontSizeStyle, isOpen, spec) -> {
				return isOpen == StyleToBBTagConverter.IsOpen.YES ?
					spec.generateOpening(Option.some(String.format("%spt", fontSizeStyle.size))) :
					spec.generateClosing();
			}
		);
		richEditText.registerBBTag(
			new BBTagSpec("FONT",
				BBTagSpec.NO_ARGUMENTS,
				Option.none(),
				BBTagSpec.TagHasValue.YES,
				BBTagSpec.TagValueIsMandatory.YES,
				BBTagSpec.IsPair.YES,
				BBTagSpec.DisableInnerTags.NO,
				BBTagSpec.IsBlock.NO
			),
			bbTag -> {
				// Any font name is accepted as the value, since this spec has no validator.
				return sequence(new FontNameStyle(bbTag.value.get()));
			},
			Option.none(),
			FontNameStyle.class,
			(fontNameStyle, isOpen, spec) -> {
				return isOpen == StyleToBBTagConverter.IsOpen.YES ? spec.generateOpening(Option.some(fontNameStyle.name)) : spec.generateClosing();
			}
		);
	}

	/**
	 * Colors from the mentionStyle JSON win; otherwise the default mention color resources are
	 * used. Returns a mention style carrying the user id and text color, plus a background style.
	 */
	private Iterable<CloneableStyle> createMentionStyles(String userId) {
		final int textColor = this.mentionTextColor.getOrElse(this.getResources().getColor(R.color.defaultMentionTextColor));
		final int backgroundColor = this.mentionBackgroundColor.getOrElse(this.getResources().getColor(R.color.defaultMentionBackgroundColor));

		return sequence(
			new MentionStyle(userId, textColor),
			new BackgroundColorStyle(backgroundColor)
		);
	}

	/**
	 * For tags without values: writes a bare opening or closing tag with no argument.
	 */
	private static <Style extends CloneableStyle> StyleToBBTagConverter<Style> simpleStyleToBBTagConverter() {
		return (style, isOpen, spec) -> {
			return isOpen == StyleToBBTagConverter.IsOpen.YES ? spec.generateOpening(Option.none()) : spec.generateClosing();
		};
	}

	/**
	 * Receives the form JSON after a send that passed validation.
	 */
	public interface OnSubmitListener {
		void onSubmit(JSONObject formData);
	}

	/**
	 * Receives the same JSON shape after a confirmed cancel of a modified form.
	 */
	public interface OnCancelListener {
		void onCancel(JSONObject formData);
	}

	/**
	 * Ignores failures and placeholders, so a failed icon load changes nothing on the button.
	 */
	private abstract class SimplePicassoTarget implements Target {
		@Override public void onBitmapFailed(Drawable errorDrawable) {
		}

		@Override public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	}

	/**
	 * Lets the camera plugin report through a lambda. It is created with no id or web view and
	 * forwards every plugin result to the callback.
	 */
	private class CallbackContextAdapter extends CallbackContext {
		private final Fn.VoidUnary<PluginResult> callback;

		public CallbackContextAdapter(Fn.VoidUnary<PluginResult> callback) {
			super(null, null);
			this.callback = callback;
		}

		@Override public void sendPluginResult(PluginResult pluginResult) {
			this.callback.apply(pluginResult);
		}
	}
}
