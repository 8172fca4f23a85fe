// Stand-in for Cloud Storage for Firebase's StorageMetadata (a Google cloud service, not served here):
// the content type and custom pairs kept with a file.
package com.google.firebase.storage;

import java.util.LinkedHashMap;
import java.util.Map;

public class StorageMetadata {
    private String contentType;
    private final Map<String, String> customMetadata = new LinkedHashMap<>();

    StorageMetadata copy() {
        StorageMetadata copy = new StorageMetadata();
        copy.contentType = contentType;
        copy.customMetadata.putAll(customMetadata);
        return copy;
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setContentType(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            metadata.customMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return metadata.copy();
        }
    }
}
