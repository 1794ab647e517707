/*
 * Stand-in for the utility library's ContextUitls (spelled as its callers spell it): a small
 * working replacement written from its callers. getVerName reads the app's versionName from the
 * PackageManager.
 */
package com.gw.util.android.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class ContextUitls {

    private ContextUitls() {
    }

    /**
     * Returns the versionName of the context's own package, or "" when the package manager does
     * not know it or it has none.
     */
    public static String getVerName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
