/*
 * Stand-in for the kernel's chmod, which Robolectric leaves undone: a Robolectric shadow of
 * libcore.io.Linux, beside Robolectric's own, that gives the file the owner, group and other
 * rights of the mode.
 */
package stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

@Implements(value = Linux.class, isInAndroidSdk = false)
public class ShadowChmod extends ShadowLinux {
    private static final String RIGHTS = "rwxrwxrwx";

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        StringBuilder rights = new StringBuilder();
        for (int i = 0; i < RIGHTS.length(); i++) {
            // Only the 0777 bits are applied; setuid, setgid and sticky bits are dropped, though
            // chmod(2) would set them.
            rights.append((mode & (0400 >> i)) != 0 ? RIGHTS.charAt(i) : '-');
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path),
                    PosixFilePermissions.fromString(rights.toString()));
        } catch (IOException e) {
            throw new ErrnoException("chmod", OsConstants.ENOENT);
        }
    }
}
