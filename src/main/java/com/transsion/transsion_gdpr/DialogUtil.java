/*
 * Wraps a platform Dialog in a fluent builder: the private constructor creates the dialog without
 * a title, each setter changes that dialog at once and returns the builder for chaining, and build
 * hands back the same dialog. Setters therefore take effect in the order they are called.
 */
package com.transsion.transsion_gdpr;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Builds the untitled dialog that PrivacyDialogFragment shows its view in.
 */
public class DialogUtil {

    public static Builder newDialogBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Dialog mDialog;

        private Builder(Context context) {
            mDialog = new Dialog(context);
            // The title feature must go before any content is set.
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        public Builder setCustomView(View view) {
            mDialog.setContentView(view);
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            mDialog.setCanceledOnTouchOutside(cancel);
            return this;
        }

        /**
         * The window is as wide as its parent and as tall as its content.
         */
        public Builder setMatchParent() {
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return this;
        }

        /**
         * Returns the one dialog made in the constructor, so calling build twice gives the same
         * object, not a copy.
         */
        public Dialog build() {
            return mDialog;
        }
    }
}
