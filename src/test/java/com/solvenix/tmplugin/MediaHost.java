package com.solvenix.tmplugin;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import com.solvenix.hoststub.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The host device's part for the media jobs, for tests and the example. */
public final class MediaHost {
    private MediaHost() {
    }

    /** Puts external storage at ".../storage/emulated/0", where a device has it, and returns it. */
    public static File storage() throws IOException {
        // A new temp root on each call keeps tests from sharing media files.
        File dir = Files.createTempDirectory("device").resolve("storage/emulated/0").toFile();
        dir.mkdirs();
        // Code that asks Environment for external storage gets this directory.
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        return dir;
    }

    /** Registers the system's media provider (its stand-in), which indexes what is on storage now. */
    public static void register() {
        // Call this after the files are written. The provider indexes storage when it is created,
        // under the authority "media".
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
    }

    /**
     * Robolectric hands observers a change without its flags; the system passes them on (observers
     * tell an insert by NOTIFY_INSERT). Named in robolectric.properties.
     */
    @Implements(ContentResolver.class)
    public static class NotifyFlags extends ShadowContentResolver {
        @Implementation
        @Override
        protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
            // Every registered observer except the sender gets the change together with its flags.
            for (ContentObserver o : getContentObservers(uri)) {
                // The observer passed in sent the change, so it is skipped. selfChange is always
                // false here.
                if (o != observer) o.dispatchChange(false, uri, flags);
            }
        }
    }
}
