/*
 * Resolves string resources. initialize keeps the first Context it gets in a static instance, and
 * getString(int) reads through it, so initialize must run first. The other overloads take their
 * own Context: getStringP wraps the text in angle brackets and getStringL adds a colon.
 */
package com.zaldelio.spyglass;

import android.content.Context;

public class LZS {
    Context context;

    private static LZS instance;

    private LZS(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new LZS(context);
        }
    }

    public static String getString(int resId) {
        return instance.context.getString(resId);
    }

    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    public static String getStringP(Context context, int id) {
        return "<" + context.getString(id) + ">";
    }

    public static String getStringL(Context context, int id) {
        return context.getString(id) + ":";
    }
}
