// Stand-in for Cloud Storage for Firebase's ListResult (a Google cloud service, not served here): the files right under a reference.
package com.google.firebase.storage;

import java.util.List;

public class ListResult {
    private final List<StorageReference> items;

    ListResult(List<StorageReference> items) {
        this.items = items;
    }

    public List<StorageReference> getItems() {
        return items;
    }
}
