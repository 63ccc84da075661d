/*
 * A native text-input panel made of an edit field, an optional plus button, an image or text
 * submit button, and a progress bar. A Cordova web page configures it with JSON, and its clicks
 * and text changes are sent back to that page as window.app.CallBackExecute calls. The calls are
 * built from the callback ids stored in the public fields. show and showWithParams configure the
 * whole panel, while setParams changes only the keys it is given. View changes are posted to the
 * views' message queues, so callers need not be on the UI thread. Clicks do nothing until
 * setTargetWebView has been called.
 */
package com.midavel.android.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.utils.EditTextAfterWatcher;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeInput implements View.OnClickListener {
  /**
   * This is the JavaScript id of the submit callback. While it is empty, submit clicks are
   * ignored.
   */
  public String callbackID="";
  /**
   * This is the JavaScript id of the plus-button callback. An empty value hides the plus button
   * when the panel is configured.
   */
  public String btnPlusCallBackId="";
  /**
   * When this is non-empty, every text change is reported to the page under this id.
   */
  public String onTextChangeJsCallback="";
  private LinearLayout input;
  private EditText editText;
  /**
   * This is written only inside the runnable posted by Loading. While it is true, submit clicks
   * are dropped.
   */
  private Boolean isLoading=false;
  private ImageView imgButton;
  private ImageView imgBtnPlus;
  private TextView btnSubmit;
  private CordovaWebView targetWebView=null;
  private ProgressBar progressBar;

  public NativeInput(LinearLayout nativeInput){
    input=nativeInput;
    imgBtnPlus =(ImageView)input.findViewById(R.id.btnPlus);
    editText=(EditText)input.findViewById(R.id.editTextInput);
    imgButton=(ImageView)input.findViewById(R.id.imgBtnInput);
    btnSubmit =(TextView)input.findViewById(R.id.btnSubmit);
    progressBar=(ProgressBar)input.findViewById(R.id.progressBarInput);
    editText.addTextChangedListener(new EditTextAfterWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Notify the page about every text change when it asked for it
        if(!onTextChangeJsCallback.isEmpty()){
          JSONObject prm=new JSONObject();
          try {
            prm.put("event", "onKeyPress");
            prm.put("text", s.toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // With callback 5 and text hi, the call is
          // window.app.CallBackExecute(5,{"event":"onKeyPress","text":"hi"});. The id is inserted
          // raw, so it must be a valid JavaScript expression.
          String jsCallback=String.format(
              "window.app.CallBackExecute(%s,%s);", onTextChangeJsCallback, prm.toString());
          targetWebView.sendJavascript(jsCallback);
        }

      }
    });
  }

  public void setTargetWebView(CordovaWebView targetWebView) {
    this.targetWebView = targetWebView;
  }

  /**
   * A missing useImageButton gives a text button here, and the text is left unchanged.
   * showWithParams instead defaults to the image button, uses the placeholder "Text", and replaces
   * the text.
   */
  public void show(JSONObject params) {
    // Visibility is checked on the calling thread, and the change is posted only when the panel is
    // not already visible.
    if (input.getVisibility() != View.VISIBLE) input.post(new Runnable() {
      public void run() {
        input.setVisibility(View.VISIBLE);
      }
    });
    setPlaceholder(params.optString("placeholder", ""));
    if (params.optString("plusAction") != null && !params.optString("plusAction").equalsIgnoreCase("")) {
      setPlusButtonCallback(params.optString("plusAction"));
      setPlusActionVisibility(true);
    } else {
      setPlusButtonCallback("");
      setPlusActionVisibility(false);
    }
    if (params.optString("useImageButton") != null && params.optString("useImageButton").equalsIgnoreCase("true")) {
      setImageButtonVisibility(true);
    } else {
      setButtonName(params.optString("button_name", ""));
      setImageButtonVisibility(false);
    }
    // A missing "action" stores an empty id, so the submit button then does nothing.
    setSubmitButtonCallback(params.optString("action"));
    onTextChangeJsCallback=params.optString("callback","");
  }

  public void showWithParams(final JSONObject params) {
    if (input.getVisibility() != View.VISIBLE) {
      input.post(() -> input.setVisibility(View.VISIBLE));
    }
    setPlaceholder(params.optString("placeholder", "Text"));
    setText(params.optString("text"));
    if (!params.optString("plusAction").equalsIgnoreCase("")) {
      setPlusButtonCallback(params.optString("plusAction"));
      setPlusActionVisibility(true);
    } else {
      setPlusButtonCallback("");
      setPlusActionVisibility(false);
    }
    // Only "NO", in any case, selects the text button here. Any other value, including a missing
    // key, shows the image button.
    if (params.optString("useImageButton").equalsIgnoreCase("NO")) {
      setButtonName(params.optString("button_name"));
      setImageButtonVisibility(false);
    } else {
      setImageButtonVisibility(true);
    }
    setSubmitButtonCallback(params.optString("action"));
    onTextChangeJsCallback=params.optString("callback");
  }

  public void setFocusOnKeyboard() {
    editText.post(new Runnable() {
      public void run() {
        // The keyboard is raised only for a visible panel; a show just before has run by now.
        if (input.getVisibility() != View.VISIBLE) return;
        editText.requestFocus();
        // The cursor is placed after the last character, so typing continues the existing text.
        editText.setSelection(editText.getText().length());
        InputMethodManager inputMethodManager = (InputMethodManager) AppActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
      }
    });
  }

  /**
   * Only the keys that are present are applied. For example, {"text":"abc"} replaces the text and
   * keeps the callbacks and buttons as they were.
   */
  public void setParams(JSONObject params) {
    if (params.has("action")) this.setSubmitButtonCallback(params.optString("action"));
    if (params.has("placeholder")) this.setPlaceholder(params.optString("placeholder"));
    if (params.has("text")) this.setText(params.optString("text"));
    if (params.has("plusAction")) {
      if (!params.optString("plusAction").equalsIgnoreCase("")) {
        this.setPlusButtonCallback(params.optString("plusAction"));
        this.setPlusActionVisibility(true);
      } else {
        this.setPlusButtonCallback("");
        this.setPlusActionVisibility(false);
      }
    }
    if (params.has("button_name")) this.setButtonName(params.optString("button_name"));
    // useImageButton acts only on YES or NO in any case. Any other value leaves the current button
    // choice.
    if (params.optString("useImageButton").equalsIgnoreCase("YES")) {
      this.setImageButtonVisibility(true);
    } else if (params.optString("useImageButton").equalsIgnoreCase("NO")) {
      this.setImageButtonVisibility(false);
    }
    if(params.has("callback")) onTextChangeJsCallback=params.optString("callback");
  }

  public void hide() {
    input.post(new Runnable() {
      public void run() {
        // The keyboard is closed in the same posted runnable that hides the panel, so it is
        // dismissed before the field disappears.
        InputMethodManager imm = (InputMethodManager) AppActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        input.setVisibility(View.GONE);
      }
    });
  }

  public void clear() {
    editText.post(new Runnable() {
      public void run() {
        editText.setText("");
      }
    });
  }

  public String getText() {
    // The text is escaped for a double-quoted JavaScript string. For example, a"b becomes a\"b, so
    // it cannot end the literal built in onClick.
    return  StringEscapeUtils.escapeEcmaScript(editText.getText().toString());
  }

  private void setPlaceholder(String placeholder) {
    editText.post(() -> editText.setHint(placeholder));
  }
  private void setText(final String text) {
    editText.post(new Runnable() {
      public void run() {
        editText.setText(text);
      }
    });
  }

  private void setButtonName(final String name) {
    btnSubmit.post(new Runnable() {
      public void run() {
        btnSubmit.setText(name);
      }
    });
  }

  private void setSubmitButtonCallback(String callback) {
    callbackID = callback;
  }

  private void setPlusButtonCallback(String callback) {
    btnPlusCallBackId = callback;
  }

  private void setPlusActionVisibility(boolean visibility) {
    if (visibility) {
      // The click listener is attached only when the button is shown. Hiding it changes only its
      // visibility.
      imgBtnPlus.setOnClickListener(this);
      imgBtnPlus.post(new Runnable() {
        public void run() {
          imgBtnPlus.setVisibility(View.VISIBLE);
        }
      });
    } else {
      imgBtnPlus.post(new Runnable() {
        public void run() {
          imgBtnPlus.setVisibility(View.GONE);
        }
      });
    }
  }

  private void setImageButtonVisibility(boolean visibility) {
    if (visibility) {
      imgButton.setOnClickListener(this);
      // The drawable is built from the app config on the calling thread, and it is applied in the
      // posted runnable together with the swap of the two buttons.
      final AppConfig.NativeInputPanel inputPanelParams = AppActivity.instance.getAppConfig().nativeInputPanel;
      final Drawable drawable = AppConfig.createBackground(AppActivity.instance.getResources(), 0, inputPanelParams.image);
      input.post(new Runnable() {
        public void run() {
          imgButton.setImageDrawable(drawable);
          btnSubmit.setVisibility(View.GONE);
          imgButton.setVisibility(View.VISIBLE);
        }
      });
    } else {
      // The text button and the image button share this listener, and onClick treats them both as
      // submit.
      btnSubmit.setOnClickListener(this);
      input.post(new Runnable() {
        public void run() {
          imgButton.setVisibility(View.GONE);
          btnSubmit.setVisibility(View.VISIBLE);
        }
      });
    }
  }

  /**
   * isLoading changes only when the posted runnable runs, not when this method is called. The
   * alpha dimming is applied only on API levels from Honeycomb up, while disabling the button
   * happens on every level.
   */
  public void Loading(final boolean loadingStatus) {
    input.post(new Runnable() {
      public void run() {
        if (loadingStatus) {
          isLoading = true;
          progressBar.setVisibility(View.VISIBLE);
          if (AndroidCompatibility.isApiLevelCompatibleWith(Build.VERSION_CODES.HONEYCOMB))
            btnSubmit.setAlpha(.4f);
          btnSubmit.setEnabled(false);
        } else {
          progressBar.setVisibility(View.GONE);
          isLoading = false;
          if (AndroidCompatibility.isApiLevelCompatibleWith(Build.VERSION_CODES.HONEYCOMB))
            btnSubmit.setAlpha(1f);
          btnSubmit.setEnabled(true);
        }
      }
    });
  }

  @Override
  public void onClick(View view) {
    if (targetWebView!=null) {
      String jsCallback;
      // A plus click that has its own callback sends only the id. Every other click takes the
      // submit path.
      if (view.getId() == imgBtnPlus.getId() && btnPlusCallBackId.length()!=0) {
        jsCallback = String.format("window.app.CallBackExecute(%s);",btnPlusCallBackId);
      } else {
        if (isLoading || callbackID.length()==0) return;
        // With callback 7 and the text He said "hi", the call is window.app.CallBackExecute(7,"He
        // said \"hi\"");.
        jsCallback = String.format("window.app.CallBackExecute(%s,\"%s\");",callbackID,getText());
      }
      if (!jsCallback.equalsIgnoreCase("")) targetWebView.sendJavascript(jsCallback);
    }
  }
}
