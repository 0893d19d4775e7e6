/*
 * A RelativeLayout that inflates the GDPR user-agreement layout under the theme named by the
 * gdprTheme attribute. It then turns the user-agreement and privacy-policy phrases inside the
 * announcement text into clickable links. Link taps go to the listener set by setCallbackListener,
 * or to a built-in DefaultGdprCallback when none is set. The agree and cancel buttons are wired
 * only while a listener is set. Every constructor runs init, so views are looked up and the text
 * is built before any listener can be attached.
 */
package com.transsion.transsion_gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class OSPrivacyPolicyView extends RelativeLayout {

    private GdprCallback mCallbackListener;
    private TextView mContentTv;

    private Button mCancelBtn;

    private Button mAgreeBtn;

    /**
     * Fallback used only for link taps while no listener is set, so links still open through
     * DefaultGdprCallback's intents. Its empty button methods are never reached, because the
     * buttons call only mCallbackListener.
     */
    private final DefaultGdprCallback mDefaultCallback = new DefaultGdprCallback() {
        @Override
        public void onNegativeCallback(Activity activity) {
        }

        @Override
        public void onPositiveCallback(Activity activity) {
        }
    };

    public OSPrivacyPolicyView(Context context) {
        super(context);
        init(context);
    }

    public OSPrivacyPolicyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OSPrivacyPolicyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Reads gdprTheme from the context's theme. If the theme does not set it, getResourceId
        // falls back to gdprDialogContent.
        int[] attrSet = { R.attr.gdprTheme };
        TypedArray typedArray = context.obtainStyledAttributes(attrSet);
        int customContextThemeId = typedArray.getResourceId(0, R.style.gdprDialogContent);
        // The id is copied out before recycling; the TypedArray must not be used after this.
        typedArray.recycle();
        Context customContext = new ContextThemeWrapper(context, customContextThemeId);

        // Inflating through the wrapped context applies the chosen theme to the inflated children,
        // which are attached to this layout.
        View.inflate(customContext, R.layout.os_gdpr_user_agreement_layout, this);
        mContentTv = findViewById(R.id.contentTv);
        mCancelBtn = findViewById(R.id.cancelBtn);
        mAgreeBtn = findViewById(R.id.agreeBtn);
        // This must run after mContentTv is looked up. It does nothing if the layout has no
        // contentTv.
        updateUserAgreement();
    }

    public void setCallbackListener(GdprCallback listener) {
        this.mCallbackListener = listener;
        // A null listener removes the button listeners.
        if (mCallbackListener != null) {
            mAgreeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons pass a null Activity, so listener implementations must not rely
                    // on that argument here.
                    mCallbackListener.onPositiveCallback(null);
                }
            });
            mCancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbackListener.onNegativeCallback(null);
                }
            });
        } else {
            mAgreeBtn.setOnClickListener(null);
            mCancelBtn.setOnClickListener(null);
        }
    }

    private void updateUserAgreement() {
        if (mContentTv != null) {
            Resources res = getResources();
            String txtInformation = res.getString(R.string.os_gdpr_privacy_announcement_splash);
            String mUserAgreement = res.getString(R.string.os_gdpr_privacy_policy);
            SpannableString builder = new SpannableString(txtInformation);
            String useragreement = res.getString(R.string.os_gdpr_user_agreement);
            // indexOf matches only the first occurrence, and a phrase missing from the
            // announcement gets no span. For example, with the announcement "Read our User
            // Agreement now" and the phrase "User Agreement", start is 9 and end is 9 + 14 = 23,
            // so characters 9 to 22 become the link.
            int useragreementStart = txtInformation.indexOf(useragreement);
            if (useragreementStart != -1) {
                int useragreementEnd = useragreementStart + useragreement.length();
                ClickableSpan clickUserAgreementSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // The listener is read at tap time, so one set later through
                        // setCallbackListener still receives link taps.
                        if (mCallbackListener != null) {
                            mCallbackListener.onUserAgreementCallback(widget);
                        } else {
                            mDefaultCallback.onUserAgreementCallback(widget);
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Keeps the theme's link colour but drops the default underline.
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false);
                    }
                };
                builder.setSpan(clickUserAgreementSpan, useragreementStart, useragreementEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // mUserAgreement holds the os_gdpr_privacy_policy text, and its span routes to
            // onPrivacyAgreementCallback. If the two phrases overlap, both spans cover the shared
            // characters.
            int mUserAgreementStart = txtInformation.indexOf(mUserAgreement);
            if (mUserAgreementStart != -1) {
                int mUserAgreementEnd = mUserAgreementStart + mUserAgreement.length();
                ClickableSpan clickSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        if (mCallbackListener != null) {
                            mCallbackListener.onPrivacyAgreementCallback(widget);
                        } else {
                            mDefaultCallback.onPrivacyAgreementCallback(widget);
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false);
                    }
                };
                builder.setSpan(clickSpan, mUserAgreementStart, mUserAgreementEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            mContentTv.setText(builder);
            // Without LinkMovementMethod the spans are drawn in link colour, but taps on them do
            // nothing.
            mContentTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
