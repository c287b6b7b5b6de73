/*
 * Turns links into intents and starts them: message links become a SENDTO intent with optional
 * text, app links open an Activity of this package by class name, and any URL can be handed to an
 * app that views it.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ExternalLinks {

    // sms:/smsto: link → SENDTO intent; a "body" query parameter becomes the message text
    static Intent createMessageIntent(Uri uri, String scheme) {
        String recipient = uri.getEncodedSchemeSpecificPart();
        String body = null;
        // For "sms:123?body=Hi%20there" the query starts at index 3, the body becomes "Hi there"
        // and the recipient "123"; if body appears twice, the last one wins.
        int query = recipient.indexOf('?');
        if (query >= 0) {
            for (String param : recipient.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) {
                    body = Uri.decode(param.substring(5));
                }
            }
            recipient = recipient.substring(0, query);
        }
        // The recipient is decoded first because fromParts encodes the part again.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(recipient), null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    // andromo://<Activity>[/page] starts that screen of the app, the path as its navigation page
    static boolean openAppUri(Activity activity, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.equals("")) {
            return false;
        }
        Class<?> screen;
        try {
            // The host must be a simple class name in this package, such as "MainActivity"; an
            // unknown name or a class that is not an Activity returns false.
            screen = Class.forName(ExternalLinks.class.getPackage().getName() + "." + name);
        } catch (ClassNotFoundException e) {
            return false;
        }
        if (!Activity.class.isAssignableFrom(screen)) {
            return false;
        }
        Intent intent = new Intent(activity, screen);
        String page = uri.getPath();
        if (page != null && !page.equals("")) {
            intent.putExtra("com.cylerio.radio.habibullahapp.NAVIGATION_PAGE", page);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    // Throws ActivityNotFoundException when no app can view the url
    static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context may not be an Activity, and starting from any other context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
