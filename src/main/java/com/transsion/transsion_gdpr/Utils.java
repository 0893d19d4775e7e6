/*
 * Reports the newer OS when a system property read by reflection through SystemProperties is
 * non-empty. Any reflection failure prints a stack trace and returns null, which counts as the
 * older OS.
 */
package com.transsion.transsion_gdpr;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class Utils {

    /**
     * Whether the system reports a tranos version.
     *
     * @return true means higher 6x
     */
    public static boolean isHigher6xVersion() {
        return !TextUtils.isEmpty(getOsVersion());
    }

    private static String getOsVersion() {


        String version = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            version = (String) get.invoke(c, "ro.tranos.version");
        } catch (Exception e) {
            e.printStackTrace();

        }
        return version;
    }
}
