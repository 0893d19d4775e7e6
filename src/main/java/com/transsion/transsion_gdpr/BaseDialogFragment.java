/*
 * A DialogFragment base that seals onCreateDialog so that subclasses build their dialog for the
 * current multi-window state, and keeps the result in mDialog. Its show method replaces any
 * fragment already under the given tag and commits with state loss allowed. On N and above that
 * commit runs at once.
 */
package com.transsion.transsion_gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
public abstract class BaseDialogFragment extends DialogFragment {
    protected Dialog mDialog;

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)  {
        // isInMultiWindowMode exists only from API 24. Below that, or with no attached activity,
        // false is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Activity activity = getActivity();
            if (activity != null) {
                mDialog = onCreateDialog(activity.isInMultiWindowMode());
            } else {
                mDialog = onCreateDialog(false);
            }
        } else {
            mDialog = onCreateDialog(false);
        }
        return mDialog;
    }

    /**
     * Subclasses build the dialog here; whatever they return is stored in mDialog and handed to
     * the framework.
     */
    protected abstract Dialog onCreateDialog(boolean inMultiWindowMode);

    public void show(FragmentManager manager, String tag) {
        try {
            Fragment fragment = manager.findFragmentByTag(tag);
            FragmentTransaction transaction = manager.beginTransaction();
            if (null != fragment) {
                // Removing the old fragment and adding this one in a single transaction avoids
                // stacking two fragments under the same tag.
                transaction.remove(fragment);
            }

            transaction.add(this, tag);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A synchronous commit adds the fragment before show returns. When the manager is
                // already destroyed, nothing is committed and the dialog is not shown.
                if (!manager.isDestroyed()) {
                    transaction.commitNowAllowingStateLoss();
                }
            } else {
                transaction.commitAllowingStateLoss();
            }
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
