/*
 * Shows a privacy consent dialog whose title, body, button labels and announcement text come from
 * an optional config or from string resources. The user's choice goes to a single static callback
 * shared by every instance. onCreateDialog picks a portrait or landscape layout, wires the button,
 * back-key and link-span listeners, each of which holds the fragment weakly, and builds the
 * dialog. Configuration and multi-window changes rebuild the dialog and post a SHOW message so it
 * is shown again through the stored manager and tag. Cancel and back are ignored while screen
 * pinning is active unless the caller allowed them.
 */
package com.transsion.transsion_gdpr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PrivacyDialogFragment extends BaseDialogFragment {
    /**
     * Resolved in onAttachToContext from the gdprTheme attribute, falling back to the
     * gdprDialogContent style. It is used to wrap the context for inflation and to read the link
     * colour.
     */
    private int mCustomThemeResId;
    private Context mContext;
    private GdprUtil.GDPRConfig mGdprConfig;
    /**
     * Static, so all instances share it. setCallback fills it and release clears it.
     */
    private static GdprCallback mCallback;
    /**
     * When false, cancel and back are swallowed while the task is pinned.
     */
    private boolean mPinCancelDismissEnable;
    /**
     * Kept with mTag so the handler's SHOW message can call show again after a rebuild.
     */
    private FragmentManager mFragmentManager;
    private String mTag;
   //区分window尺寸变化导致的重启和旋转导致的重启
    private boolean isRecreated;
    private static final int RECREATE_RESET = 0;
    private static final int SHOW = 1;
    private MyHandler mHandler;

    public static final String NAVIGATION_MODE = "navigation_mode";
    private static final int GESTURE_NAVIGATION = 2;
    /**
     * Zero-width character appended after each link phrase in the announcement, outside the
     * clickable span.
     */
    private static final String SPACE_CODE = "\u200B";
    private Activity mAttachedActivity ;
    private static final int USER_AGREEMENT_INDEX = 0;
    private static final int PRIVACY_AGREEMENT_INDEX = 1;
    /**
     * Must be called before the dialog is created for the custom texts to apply. A null config
     * keeps every resource default.
     */
    public PrivacyDialogFragment setGdprConfig(GdprUtil.GDPRConfig config) {
        mGdprConfig = config;
        return this;
    }

    private static class MyHandler extends Handler {
        //使用静态handler内部类+弱引用解决内存泄漏问题

        private final WeakReference<PrivacyDialogFragment> mFragment;

        MyHandler(PrivacyDialogFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PrivacyDialogFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }
            // RECREATE_RESET clears the rebuild guard. SHOW re-shows the dialog with the manager
            // and tag stored by show(manager, tag, boolean) or reCreateDialog.
            switch (msg.what) {
                case RECREATE_RESET:
                    fragment.isRecreated = false;
                    break;
                case SHOW:
                    fragment.show(fragment.mFragmentManager, fragment.mTag);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On M and later the Context overload resolves the theme, and below M the Activity
        // overload does, so it runs once on either level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onAttachToContext(context);
        }
    }

    /**
     * Sets mContext, so it must run before onCreateDialog, isScreenPin and the link colour lookup.
     */
    private void onAttachToContext(Context context) {
        mContext = context;
        int[] res = {R.attr.gdprTheme};
        TypedArray ta = context.obtainStyledAttributes(res);
        mCustomThemeResId = ta.getResourceId(0, R.style.gdprDialogContent);
        ta.recycle();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored on every API level because each callback receives this activity.
        mAttachedActivity = activity ;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    @SuppressLint("ParcelCreator")
    private static class MyDefaultGdprCallback extends DefaultGdprCallback {
        @Override
        public void onPositiveCallback(Activity activity) {

        }

        @Override
        public void onNegativeCallback(Activity activity) {


        }
    }

    private static class MyOnclickListener implements View.OnClickListener {

        private final WeakReference<PrivacyDialogFragment> mFragment;

        MyOnclickListener(PrivacyDialogFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View v) {

            PrivacyDialogFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }
            // Dismisses first and then notifies. A pinned task without permission returns early,
            // and isScreenPin has already shown a toast.
            if (v.getId() == R.id.mbtnCancel) {
                if (!fragment.mPinCancelDismissEnable && fragment.isScreenPin()) {
                    return;
                }
                fragment.dismissAllowingStateLoss();
                if (mCallback != null) {
                    mCallback.onNegativeCallback(fragment.mAttachedActivity);
                }

            } else if (v.getId() == R.id.mbtnOk) {
                fragment.dismissAllowingStateLoss();
                if (mCallback != null) {
                    mCallback.onPositiveCallback(fragment.mAttachedActivity);
                }

            }
        }
    }

    /**
     * Stores the pin flag, manager and tag so later rebuilds can show the dialog again.
     */
    public void show(FragmentManager manager, String tag, boolean pinCancelDismissEnable) {
        show(manager, tag);
        mPinCancelDismissEnable = pinCancelDismissEnable;
        mFragmentManager = manager;
        mTag = tag;
    }

    public static GdprCallback getCallback() {
        return mCallback;
    }

    /**
     * A null argument keeps the current callback. If none exists, the no-op default is installed,
     * so after this call mCallback is non-null until release.
     */
    public static void setCallback(GdprCallback callback) {
        if (callback != null) {
            mCallback = callback;
        }
        if (mCallback == null) {
            mCallback = new MyDefaultGdprCallback();
        }
    }

    /**
     * After release, clicks and the back key skip notification through their null checks.
     */
    public static void release() {
        mCallback = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every configuration change rebuilds the dialog. Below N the guard is also raised, and
        // the delayed reset messages clear it after 400 ms.
        reCreateDialog(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            isRecreated = true;
            if (mHandler == null) {
                mHandler = new MyHandler(this);
            }
            mHandler.sendEmptyMessageDelayed(RECREATE_RESET, 400);
            Message message = Message.obtain(mHandler, RECREATE_RESET);
            mHandler.sendMessageDelayed(message, 400);
        }

    }

    private void reCreateDialog(boolean isInMultiWindowMode) {
        // Drops a rebuild request while the guard from a recent configuration change is still set.
        if (isRecreated) {
            //当已经处于重建状态时,返回不做处理
            return;
        }

        // Without a fragment manager there is nothing to re-show, so nothing happens. Otherwise
        // the old dialog is dismissed, a new one is built, and SHOW is posted to display it.
        if (getFragmentManager() != null) {
            mFragmentManager = getFragmentManager();
            onDismiss(mDialog);
            onCreateDialog(isInMultiWindowMode);
            if (mHandler == null) {
                mHandler = new MyHandler(this);
            }
            mHandler.sendEmptyMessage(SHOW);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // Only entering multi-window mode rebuilds, which forces the landscape layout.
        if (isInMultiWindowMode) {
            reCreateDialog(true);
        }
    }



    @SuppressLint("StringFormatInvalid")
    @Override
    public Dialog onCreateDialog(boolean isInMultiWindowMode) {
        // Four layouts, chosen as follows. Newer OS in landscape or multi-window uses
        // privacy_land. Older OS in portrait uses privacy_old.
        boolean isHigher6x = Utils.isHigher6xVersion();
        int layoutId = R.layout.os_gdpr_dialog_fragment_privacy;
        if (!isHigher6x) {
            layoutId = R.layout.os_gdpr_dialog_fragment_privacy_old;
        }
        if (isInMultiWindowMode || mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isHigher6x) {
                layoutId = R.layout.os_gdpr_dialog_fragment_privacy_land;
            } else {
                layoutId = R.layout.os_gdpr_dialog_fragment_privacy_land_old;
            }
        }
        Context context = new ContextThemeWrapper(mContext, mCustomThemeResId);

        View dialogView = View.inflate(context, layoutId, null);
        // The gesture-navigation background is applied only on the newer OS in portrait.
        if (isHigher6x && isGestureNavigationBarOn(mContext)) {
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                dialogView.setBackgroundResource(R.drawable.os_gdpr_dialog_background_nav);
            }
        }

        TextView mPrivacy = dialogView.findViewById(R.id.mWebview);
        //标题设置为居左对齐,为了适配阿语
        TextView mtvTitle = dialogView.findViewById(R.id.mtvTitle);
        TextView mAnnouncement = dialogView.findViewById(R.id.tv_announcement);
        Button mbtnCancel = dialogView.findViewById(R.id.mbtnCancel);
        Button mbtnOk = dialogView.findViewById(R.id.mbtnOk);

        // Config text wins when it is non-null and non-empty; otherwise the string resource is
        // used.
        mtvTitle.setText(mGdprConfig != null && !TextUtils.isEmpty(mGdprConfig.getTitleText()) ? mGdprConfig.getTitleText() : getString(R.string.os_gdpr_privacy_title));
        mPrivacy.setMovementMethod(new ScrollingMovementMethod());
        mPrivacy.setText(mGdprConfig != null && !TextUtils.isEmpty(mGdprConfig.getContentText()) ? mGdprConfig.getContentText() : getString(R.string.os_gdpr_privacy_content));
        // Empty button texts keep the layout labels.
        if (mGdprConfig != null && !TextUtils.isEmpty(mGdprConfig.getPositiveButtonText())) {
            mbtnOk.setText(mGdprConfig.getPositiveButtonText());
        }
        if (mGdprConfig != null && !TextUtils.isEmpty(mGdprConfig.getNegativeButtonText())) {
            mbtnCancel.setText(mGdprConfig.getNegativeButtonText());
        }
        //阿语和英文使用不同的左对齐方案
        Locale locale = mContext.getResources().getConfiguration().locale;
        // Outside Arabic, the title is pinned to the left and the button row is forced
        // left-to-right. Arabic keeps the layout's start alignment.
        if (!"ar".equals(locale.getLanguage())) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mtvTitle.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.setMarginEnd(0);
            mtvTitle.setLayoutParams(layoutParams);
            ((View) dialogView.findViewById(R.id.mbtnCancel).getParent()).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // A custom announcement gets spans on the config's phrases. Otherwise the resource format
        // string receives both link phrases, each followed by SPACE_CODE.
        if (mGdprConfig != null && !TextUtils.isEmpty(mGdprConfig.getAnnouncementText())) {
            mAnnouncement.setText(getClickableHtmlFromApp(mGdprConfig.getAnnouncementText()));

        } else {
            mAnnouncement.setText(getClickableHtml(getString(R.string.os_gdpr_privacy_announcement, getString(R.string.os_gdpr_user_agreement) + SPACE_CODE, getString(R.string.os_gdpr_privacy_policy) + SPACE_CODE)));
        }
        mAnnouncement.setClickable(true);
        mAnnouncement.setMovementMethod(LinkMovementMethod.getInstance());
        MyOnclickListener myOnclickListener = new MyOnclickListener(this);
        mbtnCancel.setOnClickListener(myOnclickListener);
        mbtnOk.setOnClickListener(myOnclickListener);
        // Outside touches cannot cancel the dialog, so only the buttons and the key listener close
        // it.
        Dialog dialog = DialogUtil.newDialogBuilder(mContext)
                .setCustomView(dialogView).setCanceledOnTouchOutside(false)
                .setMatchParent().build();
        dialog.setOnKeyListener(new DialogOnKeyListener(this));
        return dialog;
    }

    private static class DialogOnKeyListener implements DialogInterface.OnKeyListener {
        private final WeakReference<PrivacyDialogFragment> mFragment;

        DialogOnKeyListener(PrivacyDialogFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            PrivacyDialogFragment fragment = mFragment.get();
            if (fragment == null) {
                return false;
            }
            // Reacts only to the first key-up of back. Returning true while pinned consumes the
            // key; after dismissing it returns false and leaves the event unconsumed.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                if (!fragment.mPinCancelDismissEnable && fragment.isScreenPin()) {
                    return true;
                }
                fragment.dismissAllowingStateLoss();
                if (mCallback != null) {
                    mCallback.onNegativeCallback(fragment.mAttachedActivity);

                }
            }
            return false;
        }
    }


    /**
     * Spans the first occurrence of each resource phrase and relies on the formatted string
     * containing both.
     */
    private CharSequence getClickableHtml(String originStr) {
        Spannable spannable = new SpannableString(originStr);
        setLinkClickable(spannable, originStr, getString(R.string.os_gdpr_user_agreement), USER_AGREEMENT_INDEX);
        setLinkClickable(spannable, originStr, getString(R.string.os_gdpr_privacy_policy), PRIVACY_AGREEMENT_INDEX);

        return spannable;
    }

    private CharSequence getClickableHtmlFromApp(String originStr) {
        // Returns the text unspanned when the text or either phrase is empty, or when either
        // phrase is absent.
        if (!TextUtils.isEmpty(originStr) && mGdprConfig != null
                && !TextUtils.isEmpty(mGdprConfig.getClickUserAgreementText())
                && !TextUtils.isEmpty(mGdprConfig.getClickPrivacyPolicyText())) {
            int userAgreementStart = originStr.indexOf(mGdprConfig.getClickUserAgreementText());
            int privacyPolicyStart = originStr.indexOf(mGdprConfig.getClickPrivacyPolicyText());
            if (userAgreementStart < 0 || privacyPolicyStart < 0) {
                return originStr;
            }
        } else {
            return originStr;
        }
        String newStr = originStr.replace(mGdprConfig.getClickUserAgreementText(), mGdprConfig.getClickUserAgreementText() + SPACE_CODE);
        newStr = newStr.replace(mGdprConfig.getClickPrivacyPolicyText(), mGdprConfig.getClickPrivacyPolicyText() + SPACE_CODE);
        Spannable spannable = new SpannableString(newStr);
        setLinkClickable(spannable, newStr, mGdprConfig.getClickUserAgreementText(), USER_AGREEMENT_INDEX);
        setLinkClickable(spannable, newStr, mGdprConfig.getClickPrivacyPolicyText(), PRIVACY_AGREEMENT_INDEX);

        return spannable;
    }

    private void setLinkClickable(final Spannable clickableHtmlBuilder, final String originalText, final String clickableHtml, final int tag) {
        // Precondition: the phrase must occur in the text, because indexOf returning -1 would give
        // an invalid span range.
        int start = originalText.indexOf(clickableHtml);
        int end = start + clickableHtml.length();
        clickableHtmlBuilder.setSpan(new PhoneClickSpan(this, tag), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }





    /**
     * mTag selects which callback method a click reaches. USER_AGREEMENT_INDEX and
     * PRIVACY_AGREEMENT_INDEX are the only handled values.
     */
    public static class PhoneClickSpan extends ClickableSpan {

        private final WeakReference<PrivacyDialogFragment> mFragment;
        private final int mTag;

        public PhoneClickSpan(PrivacyDialogFragment fragment, int tag) {
            mFragment = new WeakReference<>(fragment);
            mTag = tag;
        }

        @Override
        public void onClick(@NonNull View widget) {
            // Depends only on the static callback, so clicks still work after the fragment is
            // collected.
            if (mCallback == null) {
                return;
            }
            switch (mTag) {
                case USER_AGREEMENT_INDEX:
                    mCallback.onUserAgreementCallback(widget);
                    break;
                case PRIVACY_AGREEMENT_INDEX:
                    mCallback.onPrivacyAgreementCallback(widget);
                    break;
                default:
                    break;

            }


        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            PrivacyDialogFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }
            // Reads contentLinkTextColor from the custom theme, defaults to the blue resource, and
            // removes the underline.
            int[] res = new int[]{R.attr.contentLinkTextColor};
            TypedArray ta = fragment.mContext.obtainStyledAttributes(fragment.mCustomThemeResId, res);
            int linkTextColor = ta.getColor(0, fragment.mContext.getResources().getColor(R.color.os_gdpr_blue));
            ta.recycle();
            ds.setColor(linkTextColor);
            ds.setUnderlineText(false);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * check whether the device's gesture navigation is on or not
     */
    public static boolean isGestureNavigationBarOn(Context context) {
        // Reads the secure navigation_mode setting with default 0. The value 2 means gesture
        // navigation.
        return Settings.Secure.getInt(context.getContentResolver(), NAVIGATION_MODE, 0) == GESTURE_NAVIGATION;
    }

    public static PrivacyDialogFragment newInstance() {
        return new PrivacyDialogFragment();
    }

    /**
     * Checks lock-task mode: M and later use getLockTaskModeState, Lollipop uses isInLockTaskMode,
     * and older levels report false. When pinned it also shows a toast worded for the navigation
     * mode on each call.
     */
    private boolean isScreenPin() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isInLockTaskMode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isInLockTaskMode = am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isInLockTaskMode = am.isInLockTaskMode();
        } else {
            isInLockTaskMode = false;
        }

        if (isInLockTaskMode) {
            if (isGestureNavigationBarOn(mContext)) {
                Toast.makeText(mContext, R.string.os_gdpr_tip_screen_pin_gesture, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.os_gdpr_tip_screen_pin, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }
}
