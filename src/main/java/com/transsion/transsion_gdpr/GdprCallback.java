/*
 * Four callbacks: button choices receive an Activity, and taps on the two document links receive
 * the tapped View.
 */
package com.transsion.transsion_gdpr;

import android.app.Activity;
import android.view.View;

public interface GdprCallback {
    void onNegativeCallback(Activity activity);

    void onPositiveCallback(Activity activity);

    void onUserAgreementCallback(View view);

    void onPrivacyAgreementCallback(View view);
}
