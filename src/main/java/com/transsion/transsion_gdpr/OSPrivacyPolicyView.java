/*
 * A view that inflates the privacy-consent layout under a resolved theme, shows an announcement in
 * which the user-agreement and privacy-policy phrases become tappable links, and forwards button
 * and link taps to a GdprCallback. The constructors run init, which inflates, looks up the three
 * views and builds the text from resource strings; setCustomConfig later swaps in caller text and
 * rebuilds it. setCallbackListener wires the buttons, while the links read the listener at tap
 * time and fall back to mDefaultCallback when it is null.
 */
package com.transsion.transsion_gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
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

/**
 * 隐私政策协议的动态布局
 */
public class OSPrivacyPolicyView extends RelativeLayout {
    private Button mCancelBtn;
    private Button mAgreeBtn;
    private TextView mContentTv;
    private GdprCallback mCallbackListener;
    private GdprUtil.GDPRConfig mGDPRConfig;
    /**
     * Empty positive and negative handlers; only its user-agreement and privacy-policy methods are
     * reached here, from the link spans when no listener is set.
     */
    private final DefaultGdprCallback mDefaultCallback = new DefaultGdprCallback() {
        @Override
        public void onPositiveCallback(Activity activity) {}

        @Override
        public void onNegativeCallback(Activity activity) {}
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
        // 根据themeStyle获取对应自定义theme
        int[] attr = new int[]{R.attr.gdprTheme};
        // Reads gdprTheme from the caller's theme; if that theme does not set it,
        // R.style.gdprDialogContent is used. The TypedArray is recycled at once because only the
        // id is kept.
        TypedArray ta = context.obtainStyledAttributes(attr);
        int themeResId = ta.getResourceId(0, R.style.gdprDialogContent);
        ta.recycle();
        Context themeWrapper = new ContextThemeWrapper(context, themeResId);

        // Inflating through the wrapper makes the layout's views take the resolved theme instead
        // of the context's own.
        inflate(themeWrapper, R.layout.os_gdpr_user_agreement_layout, this);
        mContentTv = findViewById(R.id.contentTv);
        mCancelBtn = findViewById(R.id.cancelBtn);
        mAgreeBtn = findViewById(R.id.agreeBtn);
        // Runs with mGDPRConfig still null, so the first text always comes from resources.
        updateUserAgreement();
    }

    public void setCallbackListener(GdprCallback listener) {
        this.mCallbackListener = listener;
        // The buttons have no click handling while the listener is null.
        if (mCallbackListener != null) {
            mAgreeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons pass null as the activity, so the callback cannot rely on that
                    // argument.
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
            Resources resources = getResources();
            String announcementText;
            // A null config or an empty field falls back to the resource string; the same rule
            // applies to both link phrases below.
            if (mGDPRConfig != null && !TextUtils.isEmpty(mGDPRConfig.getAnnouncementText())) {
                announcementText = mGDPRConfig.getAnnouncementText();
            } else {
                announcementText = resources.getString(R.string.os_gdpr_privacy_announcement_splash);
            }
            SpannableString announcementStr = new SpannableString(announcementText);

            String clickUserAgreementText;
            if (mGDPRConfig != null && !TextUtils.isEmpty(mGDPRConfig.getClickUserAgreementText())) {
                clickUserAgreementText = mGDPRConfig.getClickUserAgreementText();
            } else {
                clickUserAgreementText = resources.getString(R.string.os_gdpr_user_agreement);
            }

            String clickPrivacyPolicyText;
            if (mGDPRConfig != null && !TextUtils.isEmpty(mGDPRConfig.getClickPrivacyPolicyText())) {
                clickPrivacyPolicyText = mGDPRConfig.getClickPrivacyPolicyText();
            } else {
                clickPrivacyPolicyText = resources.getString(R.string.os_gdpr_privacy_policy);
            }
            // Only the first occurrence is linked, and the phrase must appear exactly as written.
            // Example: announcement "Read Terms and Privacy" with phrase "Terms" gives start 5 and
            // end 10; if the phrase is absent, indexOf returns -1 and no link is added.
            int startIndex = announcementText.indexOf(clickUserAgreementText);
            int endIndex;
            if (startIndex != -1) {
                endIndex = startIndex + clickUserAgreementText.length();
                announcementStr.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        // The listener is checked on each tap, so a listener set after this text
                        // was built still receives link taps.
                        if (mCallbackListener != null) {
                            mCallbackListener.onUserAgreementCallback(view);
                        }else {
                            mDefaultCallback.onUserAgreementCallback(view);
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Draws the phrase in the paint's link color without an underline.
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false);
                    }
                },startIndex,endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // The search is in announcementText, which has no spans, so it works whether or not
            // the first phrase was linked.
            startIndex = announcementText.indexOf(clickPrivacyPolicyText);
            if (startIndex != -1) {
                endIndex = startIndex + clickPrivacyPolicyText.length();
                announcementStr.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        if (mCallbackListener != null) {
                            mCallbackListener.onPrivacyAgreementCallback(view);
                        }else {
                            mDefaultCallback.onPrivacyAgreementCallback(view);
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false);
                    }
                },startIndex,endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            mContentTv.setText(announcementStr);
            // Without LinkMovementMethod the TextView does not send taps to the ClickableSpans.
            mContentTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * 设置自定义描述文案，可以不设置，默认显示资源中的文案
     * @param gdprConfig 自定义描述文案配置
     */
    public void setCustomConfig(@NonNull GdprUtil.GDPRConfig gdprConfig) {
        this.mGDPRConfig = gdprConfig;
        // Empty button texts leave the current labels in place rather than blanking them.
        if (!TextUtils.isEmpty(gdprConfig.getNegativeButtonText())) {
            mCancelBtn.setText(gdprConfig.getNegativeButtonText());
        }
        if (!TextUtils.isEmpty(gdprConfig.getPositiveButtonText())) {
            mAgreeBtn.setText(gdprConfig.getPositiveButtonText());
        }
        // Rebuilds the announcement so the new config's text and link phrases replace the ones set
        // by init.
        updateUserAgreement();
    }
}
