package com.transsion.transsion_gdpr;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * 终端实现为DialogFragment的模块工具类
 */
public class GdprUtil {
    /**
     * This tag is how show, hide and both status checks find the dialog, so all of them must use
     * the same value.
     */
    private static final String PRIVACY_FRAGMENT_TAG = "privacy_fragment_tag";

    /**
     * 工具类入口. 这里要在你的最外层的Fragment中调用到
     * @param fragmentManager 最外层Fragment的FragmentManager
     * @param gdprConfig GDPR 文案描述配置
     */
    public static void wantToShowGdpr(FragmentManager fragmentManager, GDPRConfig gdprConfig){
        // This overload always passes true as the cancel flag, so only the boolean overloads let
        // the caller turn cancelling off.
        PrivacyDialogFragment.newInstance()
                .setGdprConfig(gdprConfig)
             // 这个参数为true的话,点击弹窗外部可以取消弹窗
                .show(fragmentManager, PRIVACY_FRAGMENT_TAG, true);
    }

    /**
     * 工具类入口. 这里要在你的最外层的Fragment中调用到
     * @param fragmentManager 最外层Fragment的FragmentManager
     */
    public static void wantToShowGdpr(FragmentManager fragmentManager){
        // A null config is passed on, and the dialog handles the no-custom-text case.
        wantToShowGdpr(fragmentManager, null);
    }


    /**
     * 工具类入口. 这里要在你的最外层的Fragment中调用到
     * @param fragmentManager 最外层Fragment的FragmentManager
     * @param pinCancelDismissEnable 点击隐私弹窗外部、手机的返回键，是否可以取消弹窗
     * @param gdprConfig GDPR 文案描述配置
     */
    public static void wantToShowGdpr(FragmentManager fragmentManager,
                                      boolean pinCancelDismissEnable, GDPRConfig gdprConfig) {
        PrivacyDialogFragment.newInstance()
                .setGdprConfig(gdprConfig)
             // 这个参数为true的话,点击弹窗外部可以取消弹窗
                .show(fragmentManager, PRIVACY_FRAGMENT_TAG, pinCancelDismissEnable);
    }

    /**
     * 工具类入口. 这里要在你的最外层的Fragment中调用到
     * @param fragmentManager 最外层Fragment的FragmentManager
     * @param pinCancelDismissEnable 点击隐私弹窗外部是否可以取消弹窗
     */
    public static void wantToShowGdpr(FragmentManager fragmentManager, boolean pinCancelDismissEnable) {
        // A null config is passed on together with the caller's cancel flag.
        wantToShowGdpr(fragmentManager, pinCancelDismissEnable, null);
    }

    /**
     *  获取调用方设置的回调处理
     * @return GdprCallback
     */
    public static GdprCallback getCallback() {
        return PrivacyDialogFragment.getCallback();
    }

    /**
     * init the exception handler callback of GdprUtil. the application who uses GdprUtil must call it
     * when you want to handle the gdpr exception yourself
     *
     * @param callback the instance of GdprCallback
     */
    public static void init(GdprCallback callback) {
        // The callback is set through a static call rather than on one dialog instance, so it
        // stays in place for later dialogs until release is called.
        PrivacyDialogFragment.setCallback(callback);
    }

    /**
     * deinit the exception handler callback of GdprUtil. the application who uses GdprUtil must call it
     * if you're processing everything on ApplicationLifecycle events, release when
     * application on destroy, if your lifecycle is not equal to the application lifecycle
     * but equal to the lifecycle of the app startup interface, release it when the startup interface destroy
     */
    public static void release() {
        PrivacyDialogFragment.release();
    }

    /**
     * 工具类出口. 关闭弹窗界面
     * @param fragmentManager 最外层Fragment的FragmentManager
     */
    public static void wantToHideGdpr(FragmentManager fragmentManager) {
        // If no fragment with the tag exists, this is a no-op.
        Fragment prev = fragmentManager.findFragmentByTag(PRIVACY_FRAGMENT_TAG);
        if (null != prev) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(prev);
            // commitAllowingStateLoss lets hiding run after the host has saved its state, where
            // commit would throw. The removal can then be lost if that saved state is restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * 判断弹窗是否正在展示
     */
    public static boolean isGdprFragmentShowing(FragmentManager fragmentManager) {
        final Fragment prev = fragmentManager.findFragmentByTag(PRIVACY_FRAGMENT_TAG);
        if (null != prev) {
            // A DialogFragment has no view of its own, so isVisible never turns true: its dialog
            // tells. That dialog is null before it is created and after the fragment is dismissed.
            Dialog dialog = ((DialogFragment) prev).getDialog();
            return dialog != null && dialog.isShowing();
        }
        return false;
    }

    /**
     * 判断弹窗是否已经被添加
     */
    public static boolean isGdprFragmentAdded(FragmentManager fragmentManager) {
        final Fragment prev = fragmentManager.findFragmentByTag(PRIVACY_FRAGMENT_TAG);
        if (null != prev) {
            // This becomes true once the add transaction has run, before the dialog's view is
            // visible.
            return prev.isAdded();
        }
        return false;
    }

    /**
     * 该类中定义的属性是从闪屏界面到主界面过程中，
     * 弹出的隐私政策确认弹窗界面的文案描述
     */
    public static class GDPRConfig {

        /**
         * Fields left null or empty show the resource strings in OSPrivacyPolicyView instead.
         */
        private String titleText;
        private String contentText;
        private String announcementText;
        private String clickUserAgreementText;
        private String clickPrivacyPolicyText;
        private String positiveButtonText;
        private String negativeButtonText;

        public String getPositiveButtonText() {
            return positiveButtonText;
        }

        public void setPositiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
        }

        public String getNegativeButtonText() {
            return negativeButtonText;
        }

        public void setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
        }

        public GDPRConfig() {
        }

        /**
         * The button texts are not set here, so the buttons keep their layout labels unless the
         * setters are called.
         */
        public GDPRConfig(String titleText,
                          String contentText,
                          String announcementText,
                          String clickUserAgreementText,
                          String clickPrivacyPolicyText) {
            this.titleText = titleText;
            this.contentText = contentText;
            this.announcementText = announcementText;
            this.clickUserAgreementText = clickUserAgreementText;
            this.clickPrivacyPolicyText = clickPrivacyPolicyText;
        }

        public String getTitleText() {
            return titleText;
        }

        public void setTitleText(String titleText) {
            this.titleText = titleText;
        }

        public String getContentText() {
            return contentText;
        }

        public void setContentText(String contentText) {
            this.contentText = contentText;
        }

        public String getAnnouncementText() {
            return announcementText;
        }

        public void setAnnouncementText(String announcementText) {
            this.announcementText = announcementText;
        }

        public String getClickUserAgreementText() {
            return clickUserAgreementText;
        }

        public void setClickUserAgreementText(String clickUserAgreementText) {
            this.clickUserAgreementText = clickUserAgreementText;
        }

        public String getClickPrivacyPolicyText() {
            return clickPrivacyPolicyText;
        }

        public void setClickPrivacyPolicyText(String clickPrivacyPolicyText) {
            this.clickPrivacyPolicyText = clickPrivacyPolicyText;
        }
    }
}
