/*
 * Manages one shared server-address form that is shown over the app's top-most view group while
 * the navigation drawers are locked. Saving hides the keyboard, then either shows an error when
 * the field is empty or starts the app-map request task with the trimmed, normalized address. A QR
 * button opens the barcode capture screen for a result. All state is static and bound to the
 * activity instance present when the class first loads.
 */
package com.midavel.android.auth;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.barcodescanner.BarcodeCaptureActivity;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.net.BitrixMobileAppMap;
import com.midavel.android.view.ViewUtils;

public class BitrixMobileAuthForm
{
    /**
     * Read once when the class loads, so AppActivity.instance must already be set before any
     * member here is used.
     */
    static AppActivity activity = AppActivity.instance;
    static LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    /**
     * Inflated once with no parent and reused by every show and hide.
     */
    static View view = layoutInflater.inflate(R.layout.auth_form_bitrix_mobile, null);
    static EditText edTxtServer;
    static Button btnSave;

    public static void addNewUser(){
        // A null server leaves the field blank.
        showForm(null);
    }

    public static void editUser(String savedServerName){
        showForm(savedServerName);
    }

    public static void hideAuthForm(){
        ViewUtils.hide(view);
    }

    public static void insertServerIntoField(final String server){
        // The text is posted to the UI thread so callers on other threads can fill the field.
        // edTxtServer is only assigned in showForm, so showForm must run first.
        activity.runOnUiThread(() -> edTxtServer.setText(server));
    }

    private static void showForm(String savedServerName){
        ViewUtils.show(view, Utils.getAppTopMostViewGroup());
        activity.drawerController.lockDrawers();

        // The views are looked up each time the form is shown, and the new click listeners replace
        // the earlier ones.
        Button qrCodeBtn = (Button) view.findViewById(R.id.qrcode_btn);
        edTxtServer = (EditText) view.findViewById(R.id.server);
        btnSave = (Button) view.findViewById(R.id.buttonSave);

        insertServerIntoField(savedServerName);

        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                hideSoftKeyboard();
                String url = edTxtServer.getText().toString();
                // Only an exactly empty string is rejected. Text made only of whitespace passes
                // this check and is trimmed only when it is passed on.
                if (url.isEmpty()){
                    MessageBoxFragment.show(
                            Utils.getResourceString(R.string.accountDataMessageBoxTitle),
                            Utils.getResourceString(R.string.errorAllFieldsMustBeFilled)
                    );
                }else {
                    new BitrixMobileAppMap(activity, false).execute(Utils.makeValidUrl(url.trim()));
                }
            }

        });

        qrCodeBtn.setOnClickListener(v -> {
            Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
            // The extra limits the scanner to QR codes. The scan result returns to the activity's
            // onActivityResult under request code 9009.
            intent.putExtra("use_only_qr_code", true);
            activity.startActivityForResult(intent, 9009);
        });
    }

    private static void hideSoftKeyboard(){
        InputMethodManager inputMethodManager =
                (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The form's window token is used, so the keyboard closes whichever field has focus.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
