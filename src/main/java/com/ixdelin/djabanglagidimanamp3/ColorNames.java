/*
 * Turns the app label into text, reading the label's resource id once and resolving it later, with
 * a fallback for labels given as plain text.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.content.Context;

/**
 * Names what the screens' share text ("Listening to %1$s") speaks of when no track gives it a
 * title: the app itself. A template is the string resource id of the app's label, picked once per
 * screen with {@link #getTemplate(Context)} and turned into text with
 * {@link #getTemplate(Context, int)}.
 */
public final class ColorNames {

    private ColorNames() {
    }

    /** The app label's string resource id; 0 when the manifest gives the label as plain text. */
    public static int getTemplate(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTemplate(Context context, int templateId) {
        if (templateId == 0) {
            // A zero id means the label has no resource, so the label text is loaded from the
            // application info instead.
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(templateId);
    }
}
