// Stand-in for Firebase Dynamic Links' DynamicLink (a Google link service, not served here): the long link
// holds the deep link and each parameter as the query of the domain prefix.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {
        private final FirebaseDynamicLinks links;
        private final Map<String, String> parameters = new LinkedHashMap<>();
        private Uri link;
        private String domainUriPrefix;
        private Uri longLink;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Uri getLink() {
            return link;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public String getDomainUriPrefix() {
            return domainUriPrefix;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            parameters.putAll(androidParameters.parameters);
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            parameters.putAll(iosParameters.parameters);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            parameters.putAll(socialMetaTagParameters.parameters);
            return this;
        }

        public DynamicLink buildDynamicLink() {
            // Without setDomainUriPrefix, Uri.parse gets null and this throws
            // NullPointerException; the real builder throws IllegalArgumentException because the
            // domain is missing.
            Uri.Builder uri = Uri.parse(domainUriPrefix).buildUpon();
            if (link != null) uri.appendQueryParameter("link", link.toString());
            for (Map.Entry<String, String> parameter : parameters.entrySet()) uri.appendQueryParameter(parameter.getKey(), parameter.getValue());
            return new DynamicLink(uri.build());
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri full = longLink != null ? longLink : buildDynamicLink().getUri();
            String prefix = domainUriPrefix != null ? domainUriPrefix : full.getScheme() + "://" + full.getAuthority() + full.getPath();
            // The shortening happens in memory in the shorten method of this stub; the real
            // service makes the short link on its servers over the network.
            return links.shorten(prefix, full);
        }
    }

    public static final class AndroidParameters {
        final Map<String, String> parameters;

        AndroidParameters(Map<String, String> parameters) {
            this.parameters = parameters;
        }

        public static final class Builder {
            private final Map<String, String> parameters = new LinkedHashMap<>();

            public Builder(String packageName) {
                parameters.put("apn", packageName);
            }

            public int getMinimumVersion() {
                return parameters.containsKey("amv") ? Integer.parseInt(parameters.get("amv")) : 0;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                parameters.put("amv", String.valueOf(minimumVersion));
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(parameters);
            }
        }
    }

    public static final class IosParameters {
        final Map<String, String> parameters;

        IosParameters(Map<String, String> parameters) {
            this.parameters = parameters;
        }

        public static final class Builder {
            private final Map<String, String> parameters = new LinkedHashMap<>();

            public Builder(String bundleId) {
                parameters.put("ibi", bundleId);
            }

            public String getAppStoreId() {
                return parameters.get("isi");
            }

            public Builder setAppStoreId(String appStoreId) {
                parameters.put("isi", appStoreId);
                return this;
            }

            public String getMinimumVersion() {
                return parameters.get("imv");
            }

            public Builder setMinimumVersion(String minimumVersion) {
                parameters.put("imv", minimumVersion);
                return this;
            }

            public IosParameters build() {
                return new IosParameters(parameters);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final Map<String, String> parameters;

        SocialMetaTagParameters(Map<String, String> parameters) {
            this.parameters = parameters;
        }

        public static final class Builder {
            private final Map<String, String> parameters = new LinkedHashMap<>();

            public String getTitle() {
                return parameters.get("st");
            }

            public Builder setTitle(String title) {
                parameters.put("st", title);
                return this;
            }

            public String getDescription() {
                return parameters.get("sd");
            }

            public Builder setDescription(String description) {
                parameters.put("sd", description);
                return this;
            }

            public Uri getImageUrl() {
                return parameters.containsKey("si") ? Uri.parse(parameters.get("si")) : null;
            }

            public Builder setImageUrl(Uri imageUrl) {
                parameters.put("si", imageUrl.toString());
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(parameters);
            }
        }
    }
}
