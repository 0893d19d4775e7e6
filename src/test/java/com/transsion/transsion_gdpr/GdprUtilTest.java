/*
 * Exercises the GDPR dialog end to end on Robolectric: each test shows it through GdprUtil on a
 * freshly set-up activity's fragment manager, drains the main looper so the fragment transaction
 * runs and the dialog exists, then reads views by id, clicks buttons, sends back keys or taps link
 * spans. RecordingCallback logs which callback methods arrive and in what order. tearDown releases
 * GdprUtil so a callback registered in one test cannot reach the next. The static helpers links,
 * tapLink and RecordingCallback are shared with OSPrivacyPolicyViewTest.
 */
package com.transsion.transsion_gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GdprUtilTest {

    /** Records what reaches the app's callback; the link taps keep the default behaviour. */
    static class RecordingCallback extends DefaultGdprCallback {
        /**
         * Callback names in arrival order; tests compare the whole list, so an extra or repeated
         * call fails them.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Last activity passed to a positive or negative callback; OSPrivacyPolicyViewTest expects
         * it to stay null when those come from a bare view.
         */
        Activity activity;

        @Override
        public void onPositiveCallback(Activity activity) {
            calls.add("positive");
            this.activity = activity;
        }

        @Override
        public void onNegativeCallback(Activity activity) {
            calls.add("negative");
            this.activity = activity;
        }

        @Override
        public void onUserAgreementCallback(View view) {
            calls.add("userAgreement");
            // Calling super keeps the default link handling, so a tap is both recorded and still
            // starts an activity that tapLink can read back.
            super.onUserAgreementCallback(view);
        }

        @Override
        public void onPrivacyAgreementCallback(View view) {
            calls.add("privacyPolicy");
            super.onPrivacyAgreementCallback(view);
        }
    }

    /** The phrases of a text that carry a link, in order. */
    static List<String> links(TextView textView) {
        Spanned text = (Spanned) textView.getText();
        List<String> phrases = new ArrayList<>();
        // The assertions rely on getSpans giving the spans in the order they were set; with no
        // link, as in the fallback case, the list is empty.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            phrases.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return phrases;
    }

    /** Taps the link with the given index, as LinkMovementMethod does, and returns the intent it started. */
    static Intent tapLink(Activity activity, TextView textView, int index) {
        Spanned text = (Spanned) textView.getText();
        // Calls onClick directly instead of dispatching a touch, so no layout or movement method
        // is needed; an index past the span count throws ArrayIndexOutOfBoundsException.
        text.getSpans(0, text.length(), ClickableSpan.class)[index].onClick(textView);
        // getNextStartedActivity also consumes the intent, so each tap is read once and a null
        // means nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Activity activity;
    private FragmentManager fm;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() {
        // setup() takes the activity to the resumed state so fragment transactions can commit.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fm = activity.getFragmentManager();
    }

    @After
    public void tearDown() {
        // Clears the callback GdprUtil holds statically, which would otherwise leak into later
        // tests.
        GdprUtil.release();
    }

    private Dialog shownDialog() {
        // Showing goes through a fragment transaction; idling the main looper runs it so the
        // fragment and its dialog exist before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return ((PrivacyDialogFragment) fm.findFragmentByTag("privacy_fragment_tag")).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling lets the dismissal and any posted work finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressBack(Dialog dialog) {
        // Both down and up are sent because a dialog acts on back only on the key up that follows
        // a tracked down.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showShowsBundledTextsWithBothLabelsClickable() {
        GdprUtil.wantToShowGdpr(fm);
        Dialog dialog = shownDialog();

        assertTrue(dialog.isShowing());
        assertTrue(GdprUtil.isGdprFragmentAdded(fm));
        assertTrue(GdprUtil.isGdprFragmentShowing(fm));
        assertEquals(activity.getString(R.string.os_gdpr_privacy_title), text(dialog, R.id.mtvTitle));
        assertEquals(activity.getString(R.string.os_gdpr_privacy_content), text(dialog, R.id.mWebview));
        String userAgreement = activity.getString(R.string.os_gdpr_user_agreement);
        String privacyPolicy = activity.getString(R.string.os_gdpr_privacy_policy);
        assertEquals(activity.getString(R.string.os_gdpr_privacy_announcement, userAgreement, privacyPolicy),
                text(dialog, R.id.tv_announcement).replace("\u200B", ""));
        // The user agreement phrase must be the first span and the privacy policy the second;
        // linkTapsOpenSettingsOrTheNetworkLinks taps them by index 0 and 1.
        assertEquals(Arrays.asList(userAgreement, privacyPolicy), links(dialog.findViewById(R.id.tv_announcement)));
    }

    @Test
    public void showWithConfigUsesItsTextsAndFallsBackWhereTheyDoNotFit() {
        GdprUtil.GDPRConfig config = new GdprUtil.GDPRConfig("Before you start", "We keep your data here.",
                "Read our Terms and our Data Rules.", "Terms", "Data Rules");
        config.setPositiveButtonText("Accept");
        config.setNegativeButtonText("Leave");
        GdprUtil.wantToShowGdpr(fm, config);
        Dialog dialog = shownDialog();

        assertEquals("Before you start", text(dialog, R.id.mtvTitle));
        assertEquals("We keep your data here.", text(dialog, R.id.mWebview));
        assertEquals("Read our Terms and our Data Rules.", text(dialog, R.id.tv_announcement).replace("\u200B", ""));
        assertEquals(Arrays.asList("Terms", "Data Rules"), links(dialog.findViewById(R.id.tv_announcement)));
        assertEquals("Accept", text(dialog, R.id.mbtnOk));
        assertEquals("Leave", text(dialog, R.id.mbtnCancel));

        // One phrase missing: plain text; an empty title and no button texts: the bundled ones.
        GdprUtil.wantToShowGdpr(fm, new GdprUtil.GDPRConfig("", "x", "Read our Terms.", "Terms", "Data Rules"));
        dialog = shownDialog();
        assertEquals(activity.getString(R.string.os_gdpr_privacy_title), text(dialog, R.id.mtvTitle));
        assertEquals("Read our Terms.", text(dialog, R.id.tv_announcement));
        // With one phrase absent from the announcement, no link is set at all, not even for the
        // phrase that is present.
        assertEquals(Arrays.asList(), links(dialog.findViewById(R.id.tv_announcement)));
        // Agree and Disagree are compared as literals, so this check assumes the default locale's
        // bundled button texts.
        assertEquals("Agree", text(dialog, R.id.mbtnOk));
        assertEquals("Disagree", text(dialog, R.id.mbtnCancel));
    }

    @Test
    public void okAndCancelCloseTheDialogAndReachTheCallbackUntilReleased() {
        GdprUtil.init(callback);
        assertSame(callback, GdprUtil.getCallback());

        GdprUtil.wantToShowGdpr(fm);
        Dialog dialog = shownDialog();
        click(dialog, R.id.mbtnOk);
        assertFalse(dialog.isShowing());
        // The callback receives the hosting activity, not the dialog or the fragment.
        assertSame(activity, callback.activity);

        GdprUtil.wantToShowGdpr(fm);
        dialog = shownDialog();
        click(dialog, R.id.mbtnCancel);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("positive", "negative"), callback.calls);

        GdprUtil.release();
        assertNull(GdprUtil.getCallback());
        GdprUtil.wantToShowGdpr(fm);
        dialog = shownDialog();
        click(dialog, R.id.mbtnOk);
        assertFalse(dialog.isShowing());
        // After release the dialog still closes on OK, but the list stays at two entries, so no
        // callback was reached.
        assertEquals(2, callback.calls.size());
    }

    @Test
    public void backKeyClosesTheDialogAsNegative() {
        GdprUtil.init(callback);
        GdprUtil.wantToShowGdpr(fm);
        Dialog dialog = shownDialog();

        pressBack(dialog);

        assertFalse(dialog.isShowing());
        // Back counts as cancel: exactly one negative call arrives.
        assertEquals(Arrays.asList("negative"), callback.calls);
    }

    @Test
    public void pinnedScreenKeepsTheDialogOpenUnlessCancelIsAllowed() {
        // Pinned lock-task mode makes the dialog refuse to cancel unless the show call allowed it.
        shadowOf(activity.getSystemService(ActivityManager.class))
                .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        GdprUtil.init(callback);
        // false forbids cancelling while pinned; the later call with true allows it.
        GdprUtil.wantToShowGdpr(fm, false);
        Dialog dialog = shownDialog();

        click(dialog, R.id.mbtnCancel);
        assertTrue(dialog.isShowing());
        // Instead of closing, the dialog shows a toast about screen pinning.
        assertEquals(activity.getString(R.string.os_gdpr_tip_screen_pin), ShadowToast.getTextOfLatestToast());

        // With this navigation mode value stored under the fragment's key, the pinned toast
        // switches to the gesture text.
        Settings.Secure.putInt(activity.getContentResolver(), PrivacyDialogFragment.NAVIGATION_MODE, 2);
        pressBack(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.os_gdpr_tip_screen_pin_gesture), ShadowToast.getTextOfLatestToast());
        // Neither blocked attempt reached the callback.
        assertEquals(Arrays.asList(), callback.calls);

        // Showing again with cancel allowed lets the same pinned state close the dialog, reported
        // as negative.
        GdprUtil.wantToShowGdpr(fm, true);
        dialog = shownDialog();
        click(dialog, R.id.mbtnCancel);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("negative"), callback.calls);
    }

    @Test
    public void linkTapsOpenSettingsOrTheNetworkLinks() {
        GdprUtil.init(callback);
        GdprUtil.wantToShowGdpr(fm);
        TextView announcement = shownDialog().findViewById(R.id.tv_announcement);

        // Default link handling starts settings actions: index 0 is the user agreement, index 1
        // the privacy policy.
        assertEquals("android.settings.USER_DISCLAIMER", tapLink(activity, announcement, 0).getAction());
        assertEquals("com.transsion.settings.PrivacyPolicy", tapLink(activity, announcement, 1).getAction());

        // After setNetworkLink both taps start ACTION_VIEW with a link taken from string
        // resources.
        callback.setNetworkLink();
        Intent userAgreement = tapLink(activity, announcement, 0);
        assertEquals(Intent.ACTION_VIEW, userAgreement.getAction());
        assertEquals(activity.getString(R.string.os_gdpr_user_agreement_link), userAgreement.getDataString());
        assertEquals(activity.getString(R.string.os_gdpr_default_privacy_link),
                tapLink(activity, announcement, 1).getDataString());

        // Each setter is given the other link's default resource, which proves each tap reads its
        // own setter's value and not a fixed default.
        callback.setPrivacyLinkRes(R.string.os_gdpr_user_agreement_link);
        callback.setUserAgreementLinkRes(R.string.os_gdpr_default_privacy_link);
        assertEquals(activity.getString(R.string.os_gdpr_user_agreement_link),
                tapLink(activity, announcement, 1).getDataString());
        assertEquals(activity.getString(R.string.os_gdpr_default_privacy_link),
                tapLink(activity, announcement, 0).getDataString());
    }

    @Test
    public void hideRemovesTheDialogAndDoesNothingWithoutOne() {
        // Hiding when no dialog is shown must not throw.
        GdprUtil.wantToHideGdpr(fm);
        GdprUtil.wantToShowGdpr(fm);
        Dialog dialog = shownDialog();
        assertTrue(GdprUtil.isGdprFragmentShowing(fm));

        GdprUtil.wantToHideGdpr(fm);
        // Hiding also goes through a transaction, so the looper is drained before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertFalse(GdprUtil.isGdprFragmentAdded(fm));
        assertFalse(GdprUtil.isGdprFragmentShowing(fm));
    }

    @Test
    public void rotationAndMultiWindowRebuildTheDialogWithTheSameConfig() {
        // Only the title is custom; the null fields fall back to bundled text.
        GdprUtil.GDPRConfig config = new GdprUtil.GDPRConfig("Before you start", null, null, null, null);
        GdprUtil.wantToShowGdpr(fm, config);
        Dialog portrait = shownDialog();

        RuntimeEnvironment.setQualifiers("+land");
        // The activity forwards the configuration change to its fragments; the dialog is replaced
        // rather than reused, and the config survives the rebuild.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        Dialog landscape = shownDialog();
        assertNotSame(portrait, landscape);
        assertFalse(portrait.isShowing());
        assertTrue(landscape.isShowing());
        assertEquals("Before you start", text(landscape, R.id.mtvTitle));
        // In landscape the buttons' parent lays them out vertically.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) landscape.findViewById(R.id.mbtnOk).getParent()).getOrientation());

        RuntimeEnvironment.setQualifiers("+port");
        shadowOf(activity).setInMultiWindowMode(true);
        // The multi-window callback is called on the fragment directly with the new configuration.
        fm.findFragmentByTag("privacy_fragment_tag").onMultiWindowModeChanged(true, activity.getResources().getConfiguration());
        Dialog multiWindow = shownDialog();
        assertNotSame(landscape, multiWindow);
        assertTrue(multiWindow.isShowing());
        assertEquals("Before you start", text(multiWindow, R.id.mtvTitle));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) multiWindow.findViewById(R.id.mbtnOk).getParent()).getOrientation());

        // Below N a rotation rebuilds the dialog too, and one within 400 ms of it is skipped.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        Dialog belowN = shownDialog();
        assertNotSame(multiWindow, belowN);
        assertTrue(belowN.isShowing());
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        // A second change within 400 ms keeps the same dialog.
        assertSame(belowN, shownDialog());
        // Advancing the clock by 400 ms ends the skip window, so the next change rebuilds again.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertNotSame(belowN, shownDialog());
    }

    @Test
    public void currentStyleUsesTheNavBackgroundInPortraitWithGestureNavigation() {
        // Gesture navigation is set before both shows, so only the system property below changes
        // the style.
        Settings.Secure.putInt(activity.getContentResolver(), PrivacyDialogFragment.NAVIGATION_MODE, 2);
        GdprUtil.wantToShowGdpr(fm);
        View oldStyle = (View) shownDialog().findViewById(R.id.mtvTitle).getParent();
        // Without the property the title's container has no background.
        assertNull(oldStyle.getBackground());

        ShadowSystemProperties.override("ro.tranos.version", "6.0");
        GdprUtil.wantToShowGdpr(fm);
        View currentStyle = (View) shownDialog().findViewById(R.id.mtvTitle).getParent();
        // getCreatedFromResId confirms the background was inflated from the nav background
        // resource.
        assertEquals(R.drawable.os_gdpr_dialog_background_nav, shadowOf(currentStyle.getBackground()).getCreatedFromResId());
    }
}
