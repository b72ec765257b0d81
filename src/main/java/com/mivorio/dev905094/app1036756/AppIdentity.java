/*
 * Resolves the app's display name. It prefers the manifest's application label and falls back to
 * R.string.app_name or to the loaded label. Both helpers are static and keep no state.
 */
package com.mivorio.dev905094.app1036756;

import android.content.Context;

/**
 * The app's name, for texts such as "Listening to …" when no track gives one.
 */
public final class AppIdentity {

    private AppIdentity() {
    }

    /**
     * String resource of the app's name: the application label, else R.string.app_name.
     */
    public static int getAppNameRes(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the label is not given as a resource, so the fallback keeps the
        // result a usable string id.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /**
     * The app's name from nameRes; with 0 or -1 (not resolved) it is the application label.
     */
    public static String getAppName(Context context, int nameRes) {
        if (nameRes != 0 && nameRes != -1) {
            return context.getString(nameRes);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
