/*
 * Builds a HomeDialog from values a Builder collects: each setter stores its value and returns the
 * same builder so calls can be chained, and create() copies everything into a new dialog. create()
 * does not show the dialog, so the caller still has to call show() on the result. Calling a setter
 * twice keeps only the last value.
 */
package com.github.tvbox.osc.view;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog of the main screen: a title, a message and up to two buttons (positive, neutral).
 */
public class HomeDialog extends AlertDialog {

    protected HomeDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private String neutralText;
        private DialogInterface.OnClickListener neutralListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        public HomeDialog create() {
            HomeDialog dialog = new HomeDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // A button is added only when its text is non-null; a listener given together with
            // null text is dropped, and a button whose text was never set does not appear.
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (neutralText != null) {
                dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            }
            return dialog;
        }
    }
}
