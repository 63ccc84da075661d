/*
 * Setters fill the request fields, then showPicker opens one native dialog on the UI thread. A
 * date dialog either reports at once or hands its Calendar on to a time dialog, and the time
 * dialog always reports. The same Calendar instance goes through both dialogs, so the picked time
 * is added to the picked date. sendResult formats the result with the pattern that parsed the
 * inputs. The dialog field tracks the one open dialog, so showing or hiding first dismisses the
 * one before.
 */
package com.midavel.android.widgets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;

import com.midavel.android.AppActivity;
import com.midavel.android.web.WebView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * Native date/time picker of the JS showDatePicker action. The page gives a SimpleDateFormat
 * pattern (format), the dates as text in that pattern (start, min, max; an empty min or max means
 * no limit), the kind of picker (type: "date", "time" or "datetime", where datetime asks the date
 * and then the time) and a callback id. A picked value is sent to the page as
 * {@code window.app.CallBackExecute('<callback>',"<value in format>");}; a cancelled picker sends
 * nothing.
 */
public class DatePicker {
    private final AppActivity activity;
    private final CordovaWebView webView;

    /**
     * Every field keeps its value between requests, so a request sets only what differs from the
     * one before; type defaults to a plain date picker.
     */
    private String format = "";
    private String startDate = "";
    private String minDate = "";
    private String maxDate = "";
    private String type = "date";
    private String callback = "";

    /**
     * The dialog opened last, or null once hidden; a dialog the user closed stays referenced here
     * until the next show or hide.
     */
    private Dialog dialog = null;

    public DatePicker(AppActivity activity, CordovaWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setMinDate(String minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(String maxDate) {
        this.maxDate = maxDate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    /**
     * May be called from any thread; the dialog is shown on the UI thread. A start date that does
     * not parse with the format starts the picker at the current time.
     */
    public void showPicker() {
        activity.runOnUiThread(() -> {
            // Dismisses any dialog still open, so at most one picker is on screen.
            hideDialog();

            // This Calendar is handed through the dialogs and changed by their listeners; without
            // a parsable start it holds the current time, seconds included.
            final Calendar calendar = Calendar.getInstance();
            Date start = parse(startDate);
            if (start != null) {
                calendar.setTime(start);
            }

            if (type.equalsIgnoreCase("time")) {
                showTimeDialog(calendar);
            } else {
                // Any type other than "time", unknown ones included, opens the date dialog; only
                // "datetime" chains the time dialog after it.
                showDateDialog(calendar, type.equalsIgnoreCase("datetime"));
            }
        });
    }

    public void hidePicker() {
        activity.runOnUiThread(this::hideDialog);
    }

    private void showDateDialog(final Calendar calendar, final boolean thenTime) {
        DatePickerDialog dateDialog = new DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
            // Month is zero-based in both the listener and Calendar, so it passes through
            // unchanged; hour, minute and seconds stay as they were.
            calendar.set(year, month, dayOfMonth);
            if (thenTime) {
                // The time dialog takes this one's place in the dialog field, and its result keeps
                // the date just picked.
                showTimeDialog(calendar);
            } else {
                sendResult(calendar);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Limits are parsed with the current format when the dialog opens; with format yyyy-MM-dd,
        // a min of 2020-01-01 blocks earlier days, and an unparsable limit is ignored.
        Date min = parse(minDate);
        if (min != null) {
            dateDialog.getDatePicker().setMinDate(min.getTime());
        }
        Date max = parse(maxDate);
        if (max != null) {
            dateDialog.getDatePicker().setMaxDate(max.getTime());
        }

        show(dateDialog);
    }

    private void showTimeDialog(final Calendar calendar) {
        show(new TimePickerDialog(activity, (view, hourOfDay, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            // Seconds and milliseconds are left as they are, so a format that shows them prints
            // those of the start date or of the current time.
            calendar.set(Calendar.MINUTE, minute);
            sendResult(calendar);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity)));
    }

    private void show(Dialog dialog) {
        this.dialog = dialog;
        dialog.show();
    }

    private void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void sendResult(Calendar calendar) {
        // A new SimpleDateFormat in the default locale on each call; the page gets the value in
        // the same pattern it used for the inputs, quoted as a JSON string.
        String value = new SimpleDateFormat(format).format(calendar.getTime());
        ((WebView) webView).getParentFragment().executeCallback(callback, JSONObject.quote(value));
    }

    /**
     * @return null for an empty text or one that does not parse with the format
     */
    private Date parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient and ignores trailing text, so with yyyy-MM-dd the text
            // 2020-13-05x parses as 2021-01-05 instead of failing.
            return new SimpleDateFormat(format).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
