package com.midavel.android.posting_form;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.webkit.WebView;

import com.midavel.android.R;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.posting_form.richedit.styles.BackgroundColorStyle;
import com.midavel.android.posting_form.richedit.styles.BoldStyle;
import com.midavel.android.posting_form.richedit.styles.ColorStyle;
import com.midavel.android.posting_form.richedit.styles.MentionStyle;
import com.midavel.android.posting_form.richedit.styles.QuoteStyle;
import com.midavel.android.posting_form.richedit.styles.UrlStyle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

/** BB code of a post and the posting form's rich text, with the tags PostingForm registers. */
@RunWith(RobolectricTestRunner.class)
public class BBCodeTest {
    private Portal portal;

    @Before public void startPortal() throws Exception {
        portal = Portal.start();
    }

    @After public void stopPortal() {
        portal.stop();
    }

    /** The one span of that class over the first occurrence of the text. */
    private static <T> T span(Spanned text, Class<T> type, String over) {
        int start = text.toString().indexOf(over);
        T[] spans = text.getSpans(start, start + over.length(), type);
        assertEquals(over, 1, spans.length);
        assertEquals(over, start, text.getSpanStart(spans[0]));
        assertEquals(over, start + over.length(), text.getSpanEnd(spans[0]));
        return spans[0];
    }

    @Test public void bbCodeBecomesStyledTextAndComesBackTheSame() throws Exception {
        MainActivity activity = AppRunner.launch(MainActivity.class, 0);
        WebView page = AppRunner.awaitPage(activity);
        String post = "[B]Bold[/B] [COLOR=#ff0000]red[/COLOR] [URL=http://example.org/a]link[/URL][QUOTE]quoted[/QUOTE][USER=2]Anna Petrova[/USER]";
        PostingForm form = PostingFormTest.open(activity, page, "{message: {text: '" + post + "',"
                + " mentionStyle: {textColor: '#00ff00', backgroundColor: '#0000ff'}},"
                + " attachedFiles: [{id: 'n101', objectId: '101', name: 'report.pdf', type: 'pdf', url: '/mobile/files/report.pdf'}]}");
        RichEditText editor = (RichEditText) form.getView().findViewById(R.id.postContent);

        Spanned text = editor.getText();
        assertEquals("Bold red link\nquoted\nAnna Petrova", text.toString());
        span(text, BoldStyle.class, "Bold");
        assertEquals(0xffff0000, span(text, ColorStyle.class, "red").color);
        assertEquals("http://example.org/a", span(text, UrlStyle.class, "link").url);
        span(text, QuoteStyle.class, "quoted");
        MentionStyle mention = span(text, MentionStyle.class, "Anna Petrova");
        assertEquals("2", mention.userId);
        assertEquals(0xff00ff00, mention.textColor);
        assertEquals(0xff0000ff, span(text, BackgroundColorStyle.class, "Anna Petrova").color);
        assertEquals(post, editor.spansToBBCode(text));

        // a colour that isn't #rrggbb stays text; a URL tag without value links its text; a disk
        // file of the form shows its name and is written back with its objectId, an unknown one stays text
        text = editor.bbCodeToSpans("[COLOR=red]x[/COLOR] [URL]example.org[/URL] [DISK FILE ID=n101] [DISK FILE ID=n9]");
        assertEquals("[COLOR=red]x[/COLOR] example.org report.pdf [DISK FILE ID=n9]", text.toString());
        assertEquals(0, text.getSpans(0, text.length(), ColorStyle.class).length);
        span(text, DiskFileStyle.class, "report.pdf");
        assertEquals("[COLOR=red]x[/COLOR] [URL=example.org]example.org[/URL] [DISK FILE ID=101] [DISK FILE ID=n9]", editor.spansToBBCode(text));
    }
}
