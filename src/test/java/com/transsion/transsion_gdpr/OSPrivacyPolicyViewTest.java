/*
 * Checks OSPrivacyPolicyView on its own, outside any dialog: the bundled announcement with two
 * link spans, buttons that do nothing until a listener is set, link taps that fall back to
 * settings intents, callbacks routed to a listener, and setCustomConfig replacing the announcement
 * and button texts. It reuses the helpers and RecordingCallback from GdprUtilTest.
 */
package com.transsion.transsion_gdpr;

import static com.transsion.transsion_gdpr.GdprUtilTest.links;
import static com.transsion.transsion_gdpr.GdprUtilTest.tapLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OSPrivacyPolicyViewTest {

    @Test
    public void announcementLinksButtonsAndCustomConfig() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OSPrivacyPolicyView view = new OSPrivacyPolicyView(activity);
        TextView content = view.findViewById(R.id.contentTv);
        Button agree = view.findViewById(R.id.agreeBtn);
        Button cancel = view.findViewById(R.id.cancelBtn);

        assertEquals(activity.getString(R.string.os_gdpr_privacy_announcement_splash), content.getText().toString());
        assertEquals(Arrays.asList(activity.getString(R.string.os_gdpr_user_agreement),
                activity.getString(R.string.os_gdpr_privacy_policy)), links(content));

        // No listener: the buttons do nothing and the links open the settings screens.
        assertFalse(agree.performClick());
        assertFalse(cancel.performClick());
        assertEquals("android.settings.USER_DISCLAIMER", tapLink(activity, content, 0).getAction());
        assertEquals("com.transsion.settings.PrivacyPolicy", tapLink(activity, content, 1).getAction());

        GdprUtilTest.RecordingCallback listener = new GdprUtilTest.RecordingCallback();
        view.setCallbackListener(listener);
        agree.performClick();
        cancel.performClick();
        tapLink(activity, content, 0);
        tapLink(activity, content, 1);
        // The order shows each control reaches exactly one callback; the link taps still start
        // activities because RecordingCallback calls super.
        assertEquals(Arrays.asList("positive", "negative", "userAgreement", "privacyPolicy"), listener.calls);
        // The view passes no activity to the positive and negative callbacks.
        assertNull(listener.activity);

        // Setting null again leaves the buttons doing nothing.
        view.setCallbackListener(null);
        // false again shows that setting null detaches the click listeners instead of keeping the
        // old ones.
        assertFalse(agree.performClick());
        assertFalse(cancel.performClick());

        GdprUtil.GDPRConfig config = new GdprUtil.GDPRConfig(null, null, "Read our Terms and our Data Rules.",
                "Terms", "Data Rules");
        config.setPositiveButtonText("Accept");
        config.setNegativeButtonText("Leave");
        view.setCustomConfig(config);
        assertEquals("Read our Terms and our Data Rules.", content.getText().toString());
        // The custom phrases become the links in the order they are given.
        assertEquals(Arrays.asList("Terms", "Data Rules"), links(content));
        assertEquals("Accept", agree.getText().toString());
        assertEquals("Leave", cancel.getText().toString());

        // Empty fields: the labels stay and the announcement is the bundled one again.
        view.setCustomConfig(new GdprUtil.GDPRConfig("", "", "", "", ""));
        assertEquals(activity.getString(R.string.os_gdpr_privacy_announcement_splash), content.getText().toString());
        // Empty button texts are ignored, so the labels from the previous config remain.
        assertEquals("Accept", agree.getText().toString());
        assertEquals("Leave", cancel.getText().toString());
    }
}
