/*
 * Keeps one process-wide holder for the primary target's key, persisted in the default shared
 * preferences under "pois.primary.key". initialize must run before sharedPrimaryTarget returns
 * anything but null, and later calls ignore their Context. The constructor loads the stored key.
 */
package com.zaldelio.spyglass;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class XPrimaryTarget {
    private static XPrimaryTarget _sharedPrimaryTarget = null;
    double distance = 0;        /* distance to target */
    boolean active = false;     /* do we have an active target? */

    private String key = null;
    private Context context = null;

    /**
     * Writes only when the key changes, but a null input or a null current key always rewrites it.
     * commit stores synchronously, and without a context the change stays in memory.
     */
    public void setKey(String input) {
        if (key == null || input == null ||
                !input.equals(key)) {
            key = input;
            if (context != null) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("pois.primary.key", key);
                editor.commit();
            }
        }
    }

    private void load() {
        if (context != null) {
            key = PreferenceManager.getDefaultSharedPreferences(context).getString("pois.primary.key", null);
        }
    }


    private XPrimaryTarget(Context c) {
        context = c;
        load();
    }


    public static void initialize(Context c) {
        if (_sharedPrimaryTarget == null) {
            _sharedPrimaryTarget = new XPrimaryTarget(c);
        }
    }

    public static XPrimaryTarget sharedPrimaryTarget() {
        return _sharedPrimaryTarget;
    }
}
