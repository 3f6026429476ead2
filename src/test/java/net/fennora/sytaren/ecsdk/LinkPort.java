package net.fennora.sytaren.ecsdk;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * The app's link port (10922) is fixed, and the build runs test classes in parallel JVMs: a test
 * class that opens the port holds this lock first, so those classes run one at a time. The lock
 * ends with the JVM (each test class has its own).
 */
public final class LinkPort {
    private static FileLock lock;

    private LinkPort() {
    }

    public static synchronized void hold() {
        if (lock != null) {
            return;
        }
        try {
            lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "wuyang-link-port.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        } catch (OverlappingFileLockException e) {
            // another sandbox of this JVM holds it already
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
