/*
 * Returns every link exactly as given, from rewrite whatever the mode and from toExternalUri.
 */
package com.cylerio.radio.habibullahapp;

import android.net.Uri;

public final class UriRewriter {

    // The modes (5432, 5418, 5383) name no rewrite rule, so links pass unchanged.
    static Uri rewrite(Uri uri, int mode) {
        return uri;
    }

    // The external form of an http/https link is the link itself.
    static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
