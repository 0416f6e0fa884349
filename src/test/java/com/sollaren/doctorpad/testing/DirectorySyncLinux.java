package com.sollaren.doctorpad.testing;

import android.system.ErrnoException;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The host's part: Robolectric opens files through RandomAccessFile, which cannot open a
 * directory, so the message store's directory sync fails. This lets a directory be opened (and
 * records it) so the sync runs.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class DirectorySyncLinux extends ShadowLinux {
    /**
     * A concurrent set, since opens may come from threads other than the test's.
     */
    public static final Set<String> opened = ConcurrentHashMap.newKeySet();

    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        // Anything but a directory takes the normal path.
        if (!new File(path).isDirectory()) return super.open(path, flags, mode);
        opened.add(path);
        // The directory path is recorded so a test can check it was synced; the descriptor
        // returned is a new, unopened one.
        return new FileDescriptor();
    }
}
