/*
 * An abstract GdprCallback that answers the two link taps by starting an activity. By default it
 * uses a settings intent action for each document; after setNetworkLink it uses an ACTION_VIEW
 * intent whose URL comes from a string resource that callers can replace. The positive and
 * negative callbacks are left to subclasses. Failures to start the activity are logged and not
 * rethrown.
 */
package com.transsion.transsion_gdpr;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

public abstract class DefaultGdprCallback implements GdprCallback{
    private static final String TAG = "DefaultGdprCallback";
    private static final String PRIVACY_POLICY_ACTION = "com.transsion.settings.PrivacyPolicy";
    private static final String USER_AGREEMENT_ACTION = "android.settings.USER_DISCLAIMER";
    private static final int DEFAULT_PRIVACY_POLICY_LINK = R.string.os_gdpr_default_privacy_link;
    private static final int DEFAULT_USER_AGREEMENT_LINK = R.string.os_gdpr_user_agreement_link;
    private static final int SETTING_LINK = 0;
    private static final int NETWORK_LINK = 1;
    /**
     * Starts as SETTING_LINK. No method here switches back once setNetworkLink has been called.
     */
    private int mLinkType = SETTING_LINK;
    private int mPrivacyLink = DEFAULT_PRIVACY_POLICY_LINK;
    private int mUserAgreementLink = DEFAULT_USER_AGREEMENT_LINK;

    public void setNetworkLink() {
        mLinkType = NETWORK_LINK;
    }

    /**
     * Takes a string resource id, not a URL. The id is resolved only in NETWORK_LINK mode, at tap
     * time, through the tapped view's context.
     */
    public void setPrivacyLinkRes(int link) {
        mPrivacyLink = link;
    }

    public void setUserAgreementLinkRes(int link) {
        mUserAgreementLink = link;
    }

    @Override
    public void onUserAgreementCallback(View view) {
        Intent intent;
        if (mLinkType == SETTING_LINK) {
            intent = new Intent(USER_AGREEMENT_ACTION);
        } else {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Uri.parse does not validate the string. If no app can view the result, startActivity
            // fails and the catch below logs it.
            intent.setData(Uri.parse(view.getContext().getString(mUserAgreementLink)));
        }
        try {
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "onUserAgreementCallback: " +e.getMessage());
        }
    }

    @Override
    public void onPrivacyAgreementCallback(View view) {
        Intent intent;
        if (mLinkType == SETTING_LINK) {
            intent = new Intent(PRIVACY_POLICY_ACTION);
        } else {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Same path as onUserAgreementCallback, but it uses the privacy action or
            // mPrivacyLink.
            intent.setData(Uri.parse(view.getContext().getString(mPrivacyLink)));
        }
        try {
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "onPrivacyAgreementCallback: " +e.getMessage());
        }
    }
}
