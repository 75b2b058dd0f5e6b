package ai.branefen.bellevo;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The device's file system calls, played by the host: Robolectric's own answers stat calls with
 * zeros and opens descriptors that can't be written. These take the real values from the host's
 * file system (registered in robolectric.properties).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
    // The files stay referenced so that the descriptors handed out are not closed behind the app.
    private static final List<RandomAccessFile> OPEN = new ArrayList<>();

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if ((flags & OsConstants.O_CREAT) == 0 && !Files.exists(Path.of(path), LinkOption.NOFOLLOW_LINKS)) {
            throw new ErrnoException("open", OsConstants.ENOENT);
        }
        try {
            RandomAccessFile file = new RandomAccessFile(path, (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY ? "r" : "rw");
            synchronized (OPEN) {
                OPEN.add(file);
            }
            return file.getFD();
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.EACCES);
        }
    }

    @Implementation
    @Override
    protected StructStat lstat(String path) throws ErrnoException {
        return stat(Path.of(path));
    }

    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        try {
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return stat(Files.readSymbolicLink(Path.of("/proc/self/fd/" + fd.getInt(descriptor))));
        } catch (ReflectiveOperationException | IOException e) {
            throw new ErrnoException("fstat", OsConstants.EBADF);
        }
    }

    private static StructStat stat(Path path) throws ErrnoException {
        try {
            Map<String, Object> a = Files.readAttributes(path, "unix:*", LinkOption.NOFOLLOW_LINKS);
            return new StructStat(((Number) a.get("dev")).longValue(), ((Number) a.get("ino")).longValue(),
                    (Integer) a.get("mode"), ((Number) a.get("nlink")).longValue(), (Integer) a.get("uid"),
                    (Integer) a.get("gid"), ((Number) a.get("rdev")).longValue(), ((Number) a.get("size")).longValue(),
                    0, 0, 0, 4096, 0);
        } catch (IOException e) {
            throw new ErrnoException("stat", OsConstants.ENOENT);
        }
    }
}
