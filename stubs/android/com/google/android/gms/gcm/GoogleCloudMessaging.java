// Stand-in for Google Cloud Messaging (push registration), which no registry serves: register gives an id
// derived from the package name and sender ids.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final String packageName;

    private GoogleCloudMessaging(String packageName) {
        this.packageName = packageName;
    }

    public static GoogleCloudMessaging getInstance(Context cxt) {
        return new GoogleCloudMessaging(cxt.getPackageName());
    }

    public String register(String... senderIds) throws IOException {
        return UUID.nameUUIDFromBytes((packageName + Arrays.toString(senderIds)).getBytes("UTF-8")).toString();
    }
}
