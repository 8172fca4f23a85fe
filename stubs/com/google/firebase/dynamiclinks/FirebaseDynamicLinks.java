// Stand-in for Firebase Dynamic Links (a Google link service, not served here): builds the long links the
// app asks for, shortens them by keeping them here under a short suffix, and resolves either kind back to
// the deep link from the intent that opens the app.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;
    private final Map<String, Uri> shortLinks = new HashMap<>();

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) instance = new FirebaseDynamicLinks();
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    public synchronized Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) return Tasks.forResult(null);
        Uri longLink = shortLinks.containsKey(uri.toString()) ? shortLinks.get(uri.toString()) : uri;
        String link = longLink.isHierarchical() ? longLink.getQueryParameter("link") : null;
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }

    synchronized Task<ShortDynamicLink> shorten(String domainUriPrefix, Uri longLink) {
        if (domainUriPrefix == null || longLink.getQueryParameter("link") == null) {
            return Tasks.forException(new IllegalArgumentException("Missing domain prefix or link"));
        }
        Uri shortLink = Uri.parse(domainUriPrefix + "/" + UUID.randomUUID().toString().substring(0, 8));
        shortLinks.put(shortLink.toString(), longLink);
        return Tasks.forResult(() -> shortLink);
    }
}
