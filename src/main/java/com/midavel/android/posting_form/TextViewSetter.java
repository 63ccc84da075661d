/*
 * Writes each String value it receives into the TextView captured at construction, as a
 * Fn.VoidUnary.
 */
package com.midavel.android.posting_form;

import android.widget.TextView;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

final class TextViewSetter implements Fn.VoidUnary {
    private final TextView textView;

    private TextViewSetter(TextView textView) {
        this.textView = textView;
    }

    private static Fn.VoidUnary newInstance(TextView textView) {
        return new TextViewSetter(textView);
    }

    public static Fn.VoidUnary lambdaFactory$(TextView textView) {
        return new TextViewSetter(textView);
    }

    @Override
    @LambdaForm$Hidden
    public void apply(Object value) {
        // Each call replaces the view's whole text, and the value must be a String or null for the
        // cast to pass.
        textView.setText((String) value);
    }
}
