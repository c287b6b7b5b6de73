/*
 * Small URI helpers: checks on the scheme, a tel: URI built from a link's scheme-specific part,
 * and display text shortened to a fixed length.
 */
package com.cylerio.radio.habibullahapp;

import android.net.Uri;

public final class UriHelper {

    static boolean isAppUri(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    static String getDisplayText(Uri uri) {
        return uri.toString();
    }

    static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    // file: (android_asset included) and content: pages stay in the WebView
    static boolean isLocalUri(Uri uri) {
        return "file".equals(uri.getScheme()) || "content".equals(uri.getScheme());
    }

    static String formatDisplayText(String text) {
        // Text longer than 64 chars keeps its first 63 plus one ellipsis, so a 70-char text
        // becomes exactly 64.
        if (text.length() > 64) {
            return text.substring(0, 63) + "\u2026";
        }
        return text;
    }
}
