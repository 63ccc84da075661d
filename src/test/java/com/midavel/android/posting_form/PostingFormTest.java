/*
 * Drives the native posting form end to end: a page sends showPostForm with initial data, the test
 * taps the form's views, and the result is read from the callback script the app evaluates in the
 * page. Each test starts its own stub portal and main activity. The user lists and the gallery the
 * form opens are pages on the navigator too, and tap runs the looper after each click so those
 * page changes happen. The last test checks the conversion between BB code and styled spans in
 * both directions on the form's rich text editor.
 */
package com.midavel.android.posting_form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.posting_form.richedit.styles.BackgroundColorStyle;
import com.midavel.android.posting_form.richedit.styles.BoldStyle;
import com.midavel.android.posting_form.richedit.styles.ColorStyle;
import com.midavel.android.posting_form.richedit.styles.MentionStyle;
import com.midavel.android.posting_form.richedit.styles.QuoteStyle;
import com.midavel.android.posting_form.richedit.styles.UrlStyle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

/**
 * The native posting form (J14) as a portal page opens it with showPostForm, and the BB code of
 * a post in the form's rich text, with the tags PostingForm registers.
 */
@RunWith(RobolectricTestRunner.class)
public class PostingFormTest {
    private Portal portal;
    private MainActivity activity;
    private WebView page;

    @Before public void startAppOnThePortal() throws Exception {
        portal = Portal.start();
        activity = AppRunner.launchMain();
        page = AppRunner.web(activity.getNavigator().getCurrentPage());
    }

    @After public void stopPortal() {
        portal.stop();
    }

    /** The page calls showPostForm with the initial data (JSON text, keys as jobs.md §2.4). */
    private static PostingForm open(MainActivity activity, WebView page, String initialData) throws Exception {
        // The initial data is parsed by org.json, which accepts single quotes and unquoted keys;
        // the 500 ms run lets the navigator show the form before its fragment is taken.
        AppRunner.exec(page, "BitrixMobile", "showPostForm", "post", new JSONObject(initialData));
        AppRunner.run(500);
        return (PostingForm) activity.getNavigator().getCurrentPage().getFragment();
    }

    /** The data the app handed to the page's callback of that id, or null. */
    private static JSONObject callback(WebView page, int id) {
        // Scripts are searched from the first. The prefix ends with the comma, so id 7 does not
        // match a callback with id 70, and only the first match's data is returned.
        for (String script : AppRunner.scripts(page)) {
            if (script.startsWith("window.app.CallBackExecute(" + id + ",")) {
                return AppRunner.callbackData(script, String.valueOf(id));
            }
        }
        return null;
    }

    private ListView openedList() {
        // A pick list opens as a ListFragment page whose rows load asynchronously from the portal,
        // so the test waits until it is current and its list has more than one child view.
        assertTrue(AppRunner.runUntil(() -> activity.getNavigator().getCurrentPage().getFragment() instanceof ListFragment, 3000));
        ListFragment list = (ListFragment) activity.getNavigator().getCurrentPage().getFragment();
        assertTrue(AppRunner.runUntil(() -> list.getListView().getChildCount() > 1, 5000));
        return list.getListView();
    }

    /** The form is still the current page. */
    private void assertShowing(PostingForm form) {
        // Compares identity: this same form instance, not just any PostingForm, must still be the
        // current page.
        assertTrue(activity.getNavigator().getCurrentPage().getFragment() == form);
    }

    private void tap(View view) {
        // The 300 ms looper run lets posted work such as page changes and dialogs finish before
        // the next assertion.
        view.performClick();
        AppRunner.run(300);
    }

    @Test public void theFormStylesTheTextAddsEmoticonMentionAndRecipientsAndSendsThePostToThePage() throws Exception {
        PostingForm form = open(activity, page, "{message: {text: 'Hello [B]team[/B]'},"
                + " okButton: {name: 'Publish', callback: 7}, extraData: {postId: 5},"
                + " recipients: {title: 'To', dataSource: {url: '/mobile/users.php', name: 'Recipients'}},"
                + " mentionButton: {dataSource: {url: '/mobile/users.php', name: 'Mention'}},"
                + " smileButton: {dataSourceUrl: '" + portal.url() + "/mobile/emoticons.json'}}");
        View root = form.getView();
        RichEditText text = (RichEditText) root.findViewById(R.id.postContent);
        // The tags in the initial text are turned into spans when the form opens, so only the
        // plain text shows.
        assertEquals("Hello team", text.getText().toString());

        // the selection menu: B is checked on bold text and takes it off; I makes "Hello" italic
        ActionMode.Callback selectionMenu = text.getCustomSelectionActionModeCallback();
        // The selection action mode is driven by hand with a RoboMenu: onCreateActionMode fills
        // the menu, and onPrepareActionMode must follow each selection so the check marks match
        // the selected text.
        RoboMenu menu = new RoboMenu(activity);
        selectionMenu.onCreateActionMode(null, menu);
        // Characters 6 to 10 are "team", which carries the bold span, so the bold item is checked
        // and clicking it removes bold; 0 to 5 selects "Hello" for italic.
        text.setSelection(6, 10);
        selectionMenu.onPrepareActionMode(null, menu);
        assertTrue(menu.findItem(R.id.actionBold).isChecked());
        assertTrue(selectionMenu.onActionItemClicked(null, menu.findItem(R.id.actionBold)));
        text.setSelection(0, 5);
        selectionMenu.onActionItemClicked(null, menu.findItem(R.id.actionItalic));
        // spansToBBCode writes the current spans back as tags, showing bold gone and italic added.
        assertEquals("[I]Hello[/I] team", text.spansToBBCode(text.getText()));

        // the emoticons are the portal's list; a tap puts the symbol in after a space
        text.setSelection(text.length());
        tap(root.findViewById(R.id.postEmoticonAddButton));
        GridView emoticons = (GridView) root.findViewById(R.id.postEmoticonGrid);
        // The grid holds the three emoticons from the portal's JSON, and the third's image URL is
        // built from the portal's base URL.
        assertEquals(3, emoticons.getCount());
        assertEquals(portal.url() + "/mobile/images/wink.png", ((Emoticon) emoticons.getItemAtPosition(2)).imageUrl);
        tap(emoticons.getChildAt(2));
        // With the cursor at the end, tapping the third emoticon appends a space and its symbol.
        assertEquals("[I]Hello[/I] team ;)", text.spansToBBCode(text.getText()));

        // a mention is picked from the portal's user list
        tap(root.findViewById(R.id.postMentionAddButton));
        // Picking the list's second row inserts a USER tag with that user's id and name at the
        // cursor, with no space added before it.
        tap(openedList().getChildAt(1));
        assertEquals("[I]Hello[/I] team ;)[USER=2]Anna Petrova[/USER]", text.spansToBBCode(text.getText()));

        // recipients are mandatory here: no post without them
        View send = form.asPage().getRightButton().get();
        tap(send);
        assertEquals(activity.getString(R.string.post_choose_recipients), shadowOf((AlertDialog) AppRunner.shownDialog()).getMessage());
        AppRunner.shownDialog().dismiss();
        assertShowing(form);
        assertNull(callback(page, 7));

        // The recipient bar opens the user list; two rows are picked, the list page's right button
        // confirms them, and the bar joins the names with a comma.
        tap(root.findViewById(R.id.postRecipientBar));
        ListView users = openedList();
        tap(users.getChildAt(1));
        tap(users.getChildAt(2));
        tap(activity.getNavigator().getCurrentPage().getRightButton().get());
        assertEquals("Anna Petrova, Oleg Smirnov", ((TextView) root.findViewById(R.id.postRecipientList)).getText().toString());

        tap(send);
        // Sending closes the form first; the callback with the post arrives afterwards, so each
        // step has its own wait.
        assertTrue(AppRunner.runUntil(() -> !(activity.getNavigator().getCurrentPage().getFragment() instanceof PostingForm), 2000));
        assertTrue(AppRunner.runUntil(() -> callback(page, 7) != null, 3000));
        JSONObject post = callback(page, 7);
        assertEquals("[I]Hello[/I] team ;)[USER=2]Anna Petrova[/USER]", post.getString("text"));
        // Recipients go back under users as ID and NAME strings in the order picked; no files were
        // attached, and extraData comes back unchanged.
        assertEquals("[{\"ID\":\"2\",\"NAME\":\"Anna Petrova\"},{\"ID\":\"3\",\"NAME\":\"Oleg Smirnov\"}]",
                post.getJSONObject("selectedRecipients").getJSONArray("users").toString());
        assertEquals(0, post.getJSONArray("attachedFiles").length());
        assertEquals(5, post.getJSONObject("extraData").getInt("postId"));

        // the form logs into its encrypted file: records of RSA blocks, no plain text
        byte[] log = java.nio.file.Files.readAllBytes(new File(activity.getFilesDir(), "logs/post-form.log").toPath());
        assertTrue(log.length > 0);
        // The bytes are read as ISO-8859-1 so each byte maps to one char, and a recipient's name
        // must not appear anywhere in them.
        assertFalse(new String(log, java.nio.charset.StandardCharsets.ISO_8859_1).contains("Anna Petrova"));
    }

    /** Adds an image to the device's media store, the way the camera app would; returns its file. */
    private File deviceImage(String name, boolean fileExists) throws Exception {
        // Only a display name and a type are inserted; the media store supplies the DATA path.
        // With fileExists false nothing is written there, which stands for an image whose file is
        // gone.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri image = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = activity.getContentResolver().query(image, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            // moveToNext moves onto the inserted row before column 0, the DATA path, is read.
            cursor.moveToNext();
            File file = new File(cursor.getString(0));
            if (fileExists) {
                // The parent directories may be missing, so they are created before the name's
                // UTF-8 bytes are written as the file's content.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), name.getBytes("UTF-8"));
            }
            return file;
        }
    }

    @Test public void attachmentsFromTheDiskTheGalleryAndTheCameraGoWithThePost() throws Exception {
        // Three images are inserted, but only two have files; the gallery must list just those
        // two.
        File photo = deviceImage("photo", true);
        deviceImage("deleted", false);
        File other = deviceImage("other", true);
        // maxAttachedFilesCount is 2. The disk item has a dataSource, so its files come from the
        // portal's list.
        PostingForm form = open(activity, page, "{message: {text: 'Photos'}, okButton: {callback: 9},"
                + " attachButton: {items: [{id: 'disk', name: 'Drive', dataSource: {url: '/mobile/disk.php'}},"
                + "  {id: 'mediateka', name: 'Gallery'}, {id: 'camera', name: 'Camera'}]},"
                + " attachFileSettings: {resize: [50, 1, 1, 0, 0, 0, 0, 'no', 'yes', 'no'], maxAttachedFilesCount: 2}}");
        View root = form.getView();

        // a file of the portal's disk
        tap(root.findViewById(R.id.postAttachmentAddButton));
        // The gallery and camera buttons are looked up once and used again after the attachment
        // panel is reopened.
        View gallery = root.findViewById(R.id.postAttachGalleryButton);
        View camera = root.findViewById(R.id.postAttachCameraButton);
        tap(root.findViewById(R.id.postAttachBxDiskButton));
        // The first row of the disk list is a portal file, which later comes back with objectId
        // 101.
        tap(openedList().getChildAt(0));

        // the gallery lists the device's images whose files exist; one is chosen
        tap(root.findViewById(R.id.postAttachmentAddButton));
        tap(gallery);
        View galleryPage = activity.getNavigator().getCurrentPage().getFragment().getView();
        GridView images = (GridView) galleryPage.findViewById(R.id.galleryGrid);
        assertEquals(2, images.getCount());
        // The gallery's order is not assumed: photoAt is the position of photo, and the other
        // position must hold other.
        int photoAt = ((GalleryItem) images.getItemAtPosition(0)).path.equals(photo) ? 0 : 1;
        assertEquals(other, ((GalleryItem) images.getItemAtPosition(1 - photoAt)).path);
        // Tapping the cell's image view selects it; the done button then returns to the form.
        tap(images.getChildAt(photoAt).findViewById(R.id.imageView));
        tap(galleryPage.findViewById(R.id.galleryDoneButton));
        assertShowing(form);

        // the camera: the test plays the camera app and writes the picture where it was asked to
        tap(root.findViewById(R.id.postAttachmentAddButton));
        tap(camera);
        ShadowActivity.IntentForResult cameraApp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraApp.intent.getAction());
        // The form asks for the picture at the file URI in EXTRA_OUTPUT. The three bytes written
        // there are what the post later carries for the camera file.
        File picture = new File(((Uri) cameraApp.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        // The result has no intent, only RESULT_OK, as a camera app that wrote to the given
        // location would return.
        shadowOf(activity).receiveResult(cameraApp.intent, Activity.RESULT_OK, null);
        AppRunner.run(300);

        // two local files reach the limit of 2: gallery and camera are off, the disk still on
        assertEquals(activity.getString(R.string.post_files_attached, 3), ((TextView) root.findViewById(R.id.postAttachmentVisibilityButton)).getText().toString());
        assertFalse(gallery.isEnabled());
        assertFalse(camera.isEnabled());
        assertTrue(root.findViewById(R.id.postAttachBxDiskButton).isEnabled());

        tap(form.asPage().getRightButton().get());
        assertTrue(AppRunner.runUntil(() -> callback(page, 9) != null, 3000));
        JSONArray files = callback(page, 9).getJSONArray("attachedFiles");
        // Files come back in the order they were attached: disk file, gallery photo, camera
        // picture.
        assertEquals(3, files.length());
        assertEquals("101", files.getJSONObject(0).getString("objectId"));
        assertEquals(portal.url() + "/mobile/files/report.pdf", files.getJSONObject(0).getString("url"));
        // The expected base64 strings are the encodings of the bytes written to each file earlier
        // in this test.
        assertLocalFile(files.getJSONObject(1), photo, "cGhvdG8=");
        assertLocalFile(files.getJSONObject(2), picture, "AQID");
    }

    /**
     * Checks the fields a local attachment carries in the post: its file name, the jpg type, its
     * file URI and its content as base64.
     */
    private static void assertLocalFile(JSONObject json, File file, String base64) throws Exception {
        assertEquals(file.getName(), json.getString("name"));
        assertEquals("jpg", json.getString("type"));
        assertEquals(Uri.fromFile(file).toString(), json.getString("url"));
        assertEquals(base64, json.getString("base64"));
    }

    @Test public void cancelClosesTheFormAndAsksBeforeItDropsChanges() throws Exception {
        // The text is empty, with send callback 7 and cancel callback 8; the same data reopens the
        // form later.
        String initialData = "{message: {text: ''}, okButton: {callback: 7}, cancelButton: {name: 'Close', callback: 8}}";
        PostingForm form = open(activity, page, initialData);

        // an empty post is not sent
        tap(form.asPage().getRightButton().get());
        // Sending with empty text shows the empty-text warning as a dialog instead, and the form
        // stays.
        assertEquals(activity.getString(R.string.post_empty_text_warning), shadowOf((AlertDialog) AppRunner.shownDialog()).getMessage());
        AppRunner.shownDialog().dismiss();
        assertShowing(form);

        // nothing changed: the form closes at once and the page hears nothing
        tap(form.asPage().getLeftButton().get());
        assertFalse(activity.getNavigator().getCurrentPage().getFragment() instanceof PostingForm);
        assertNull(callback(page, 8));

        form = open(activity, page, initialData);
        RichEditText text = (RichEditText) form.getView().findViewById(R.id.postContent);
        // Appending to the editor's text counts as a change, so cancelling now asks first.
        text.getText().append("Draft");
        View cancel = form.asPage().getLeftButton().get();
        tap(cancel);
        AlertDialog prompt = (AlertDialog) AppRunner.shownDialog();
        assertEquals(activity.getString(R.string.post_cancel_warning), shadowOf(prompt).getMessage());
        // The negative button keeps the form open; the positive one below closes it and sends the
        // draft text to callback 8.
        tap(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertShowing(form);

        tap(cancel);
        tap(((AlertDialog) AppRunner.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(activity.getNavigator().getCurrentPage().getFragment() instanceof PostingForm);
        assertTrue(AppRunner.runUntil(() -> callback(page, 8) != null, 3000));
        assertEquals("Draft", callback(page, 8).getString("text"));
    }

    /** The one span of that class over the first occurrence of the text. */
    private static <T> T span(Spanned text, Class<T> type, String over) {
        // Takes the first occurrence of over, demands exactly one span of the type overlapping it,
        // and checks that the span covers exactly that text; over doubles as the assertion
        // message.
        int start = text.toString().indexOf(over);
        T[] spans = text.getSpans(start, start + over.length(), type);
        assertEquals(over, 1, spans.length);
        assertEquals(over, start, text.getSpanStart(spans[0]));
        assertEquals(over, start + over.length(), text.getSpanEnd(spans[0]));
        return spans[0];
    }

    @Test public void bbCodeBecomesStyledTextAndComesBackTheSame() throws Exception {
        // Each tag type appears once, so the round trip checks each conversion in turn.
        String post = "[B]Bold[/B] [COLOR=#ff0000]red[/COLOR] [URL=http://example.org/a]link[/URL][QUOTE]quoted[/QUOTE][USER=2]Anna Petrova[/USER]";
        PostingForm form = open(activity, page, "{message: {text: '" + post + "',"
                + " mentionStyle: {textColor: '#00ff00', backgroundColor: '#0000ff'}},"
                + " attachedFiles: [{id: 'n101', objectId: '101', name: 'report.pdf', type: 'pdf', url: '/mobile/files/report.pdf'}]}");
        RichEditText editor = (RichEditText) form.getView().findViewById(R.id.postContent);

        Spanned text = editor.getText();
        // The tags vanish from the plain text, and QUOTE adds a line break before and after its
        // content.
        assertEquals("Bold red link\nquoted\nAnna Petrova", text.toString());
        span(text, BoldStyle.class, "Bold");
        // #ff0000 becomes the opaque colour 0xffff0000.
        assertEquals(0xffff0000, span(text, ColorStyle.class, "red").color);
        assertEquals("http://example.org/a", span(text, UrlStyle.class, "link").url);
        span(text, QuoteStyle.class, "quoted");
        // A mention carries the user id and the mentionStyle colours from the initial data: text
        // colour 0xff00ff00 on the mention, and background 0xff0000ff as a separate span.
        MentionStyle mention = span(text, MentionStyle.class, "Anna Petrova");
        assertEquals("2", mention.userId);
        assertEquals(0xff00ff00, mention.textColor);
        assertEquals(0xff0000ff, span(text, BackgroundColorStyle.class, "Anna Petrova").color);
        // Converting the spans back gives the original post exactly.
        assertEquals(post, editor.spansToBBCode(text));

        // a colour that isn't #rrggbb stays text; a URL tag without value links its text; a disk
        // file of the form shows its name and is written back with its objectId, an unknown one stays text
        text = editor.bbCodeToSpans("[COLOR=red]x[/COLOR] [URL]example.org[/URL] [DISK FILE ID=n101] [DISK FILE ID=n9]");
        assertEquals("[COLOR=red]x[/COLOR] example.org report.pdf [DISK FILE ID=n9]", text.toString());
        assertEquals(0, text.getSpans(0, text.length(), ColorStyle.class).length);
        span(text, DiskFileStyle.class, "report.pdf");
        // On the way back a URL span without a value takes its text as the value, and the known
        // disk file is written with objectId 101 instead of n101.
        assertEquals("[COLOR=red]x[/COLOR] [URL=example.org]example.org[/URL] [DISK FILE ID=101] [DISK FILE ID=n9]", editor.spansToBBCode(text));

        // text right after a tag that starts with a tag's name is text
        text = editor.bbCodeToSpans("[B]CODE review[/B] and [I]COLOR chart[/I]");
        // CODE and COLOR right after an opening tag stay plain text, so the bold span covers all
        // of "CODE review".
        assertEquals("CODE review and COLOR chart", text.toString());
        span(text, BoldStyle.class, "CODE review");
    }
}
