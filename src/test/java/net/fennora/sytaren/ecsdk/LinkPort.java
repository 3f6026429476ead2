package net.fennora.sytaren.ecsdk;

import android.app.Application;
import android.os.Looper;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.RSAUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's link port (10922) is fixed, and the build runs test classes in parallel JVMs: a test
 * class that opens the port holds this lock first, so those classes run one at a time. The lock
 * ends with the JVM (each test class has its own). listen() and connect() start the app's link
 * and connect the car stand-in to it.
 */
public final class LinkPort {
    /**
     * The lock is never released here. It ends with the JVM, so a later hold() in the same class
     * loader returns at once.
     */
    private static FileLock lock;

    private LinkPort() {
    }

    /**
     * The method is synchronized so two threads of one sandbox never open the lock file twice.
     */
    public static synchronized void hold() {
        if (lock != null) {
            return;
        }
        try {
            // FileChannel.lock() blocks until another JVM's holder exits. Test classes that use
            // the port therefore wait here rather than fail to bind.
            lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "wuyang-link-port.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        } catch (OverlappingFileLockException e) {
            // another sandbox of this JVM holds it already
        } catch (IOException e) {
            // Any other I/O failure on the lock file stops the test instead of letting it run
            // without the lock.
            throw new UncheckedIOException(e);
        }
    }

    /** Holds the port and starts the app's link listener, as EcManager.startPXC does (behind the licence check). */
    public static void listen() {
        // The lock must be held before the listener binds the fixed port.
        hold();
        new DisplayService().startListen(true);
    }

    /** Connects the car stand-in as the head unit; see connect(int, int). */
    public static CarHeadUnit connect() throws Exception {
        return connect(CarHeadUnit.CONTROL, CarHeadUnit.REVERSE);
    }

    /**
     * Connects the car stand-in as the unit of these link types. The listener starts on a worker
     * thread: retries while the main looper runs posted work.
     */
    public static CarHeadUnit connect(int controlType, int reverseType) throws Exception {
        // Makes up to 101 attempts. Each one idles 100 ms of main-looper work and sleeps 100 ms
        // after a failure, which comes to about 20 s before the last IOException is rethrown.
        for (int i = 0; ; i++) {
            // Idling first lets the posted work that starts the listener run before each attempt.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                return CarHeadUnit.connect(CarHeadUnit.PORT, controlType, reverseType);
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * The user agreed to this car, and the car opens its mirror links (CarHeadUnit.openMirror) with
     * the HUID that the app's answer to its CLIENT_INFO carries (behind the app's flavor check).
     * Waits until MediaProjectService receives.
     */
    public static void openMirror(CarHeadUnit car) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The car must be agreed before it opens the mirror, under the same HUID that is encrypted
        // below.
        ClientVerify.agree(app, "TestCar", "HU0001");
        car.openMirror(RSAUtil.encryptHUID(app, "HU0001"));
        // Waits up to 5 s without failing on timeout. Callers check isDataReceiving themselves.
        for (int i = 0; i < 50 && !MediaProjectService.isDataReceiving(); i++) {
            Thread.sleep(100);
        }
    }
}
