/*
 * Static entry points that create a PrivacyDialogFragment, attach an optional GDPRConfig and show
 * it under one fixed fragment tag, then later find, remove or query that same fragment by the tag.
 * The callback is not kept here: init, getCallback and release pass straight through to static
 * methods of PrivacyDialogFragment. Overloads without a config pass null for it, and the
 * two-argument overload without a flag passes true as the show flag. GDPRConfig is a mutable
 * holder for five dialog texts.
 */
package com.transsion.transsion_gdpr;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class GdprUtil {
	/**
	 * Shared by every show, hide and query method here, so a fragment added under any other tag is
	 * invisible to them.
	 */
	private static final String PRIVACY_FRAGMENT_TAG = "privacy_fragment_tag";
	public static void wantToShowGdpr(FragmentManager manager, GDPRConfig gdprConfig) {
		PrivacyDialogFragment fragment = PrivacyDialogFragment.newInstance();
		// This overload always passes true as the third show argument; the overloads below let the
		// caller choose it.
		fragment.setGdprConfig(gdprConfig).show(manager, PRIVACY_FRAGMENT_TAG, true);
	}

	public static void wantToShowGdpr(FragmentManager manager) {
		wantToShowGdpr(manager, null);
	}

	public static void wantToShowGdpr(FragmentManager manager, boolean pinCancelDismissEnable, GDPRConfig gdprConfig) {
		PrivacyDialogFragment fragment = PrivacyDialogFragment.newInstance();
		fragment.setGdprConfig(gdprConfig).show(manager, PRIVACY_FRAGMENT_TAG, pinCancelDismissEnable);
	}

	public static void wantToShowGdpr(FragmentManager manager, boolean pinCancelDismissEnable) {
		wantToShowGdpr(manager, pinCancelDismissEnable, null);
	}

	public static GdprCallback getCallback() {
		return PrivacyDialogFragment.getCallback();
	}

	public static void init(GdprCallback callback) {
		PrivacyDialogFragment.setCallback(callback);
	}

	public static void release() {
		PrivacyDialogFragment.release();
	}

	public static void wantToHideGdpr(FragmentManager manager) {
		// Returns quietly when nothing is registered under the tag.
		Fragment fragment = manager.findFragmentByTag(PRIVACY_FRAGMENT_TAG);
		if (null != fragment) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.remove(fragment);
			// The removal is scheduled rather than run at once, and it is allowed even after the
			// host's state was saved. Because it is scheduled, isGdprFragmentAdded called right
			// after may still find the fragment.
			transaction.commitAllowingStateLoss();
		}
	}

	public static boolean isGdprFragmentShowing(FragmentManager manager) {
		Fragment fragment = manager.findFragmentByTag(PRIVACY_FRAGMENT_TAG);
		if (null != fragment) {
			// isVisible needs the fragment to be added, not hidden and attached to a window. An
			// added fragment whose view is not yet shown reports false here, while
			// isGdprFragmentAdded reports true.
			return fragment.isVisible();
		} else {
			return false;
		}
	}

	public static boolean isGdprFragmentAdded(FragmentManager manager) {
		Fragment fragment = manager.findFragmentByTag(PRIVACY_FRAGMENT_TAG);
		if (null != fragment) {
			return fragment.isAdded();
		} else {
			return false;
		}
	}

	/**
	 * With the no-argument constructor all five texts start null; nothing here checks or fills
	 * them.
	 */
	public static class GDPRConfig {
		private String titleText;
		private String contentText;
		private String announcementText;
		private String clickUserAgreementText;
		private String clickPrivacyPolicyText;

		public GDPRConfig() {
		}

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
