/*
 * Checks two parts of the update path. UpdateApk decides on a server answer against a faked
 * installed build, and DownLoadApk handles a download served without a length. answer builds a
 * CheckUpdateResponse through Gson, with only the version code and forced flag varying. The
 * download test serves the file from a JDK HttpServer on the loopback address, then advances the
 * main looper and drains started activities until the install intent appears.
 */
package net.fennora.sytaren.common;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import com.google.gson.Gson;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.httpapi.response.CheckUpdateResponse;
import net.fennora.sytaren.common.httpapi.response.ClientVersion;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App self-update: the server's answer to CheckUpdate offers an update only when its build
 * is above the installed one; when the caller only asks to remember it, it is kept (under
 * "update_version_info") and not offered.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateApkTest {

    private static CheckUpdateResponse answer(int versionCode, int forced) {
        return new Gson().fromJson("{\"client_version\":{\"version_code\":" + versionCode
                + ",\"version_name\":\"9.9\",\"file_url\":\"http://127.0.0.1:1/app.apk\",\"change_log\":\"修复\","
                + "\"forced\":" + forced + ",\"file_sum\":\"abc\"}}", CheckUpdateResponse.class);
    }

    @Test
    public void onlyABuildAboveTheInstalledOneIsOffered() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        // The installed build is set to 120 by editing the shadow's package info in place, before
        // UpdateApk is created.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 120;
        UpdateApk updateApk = new UpdateApk(app);

        // 130 is above 120 and is offered; 120, being equal, and 110, being lower, are not.
        assertTrue(updateApk.checkUpdateContext(answer(130, 0), true));
        assertFalse(updateApk.checkUpdateContext(answer(120, 0), true));
        assertFalse(updateApk.checkUpdateContext(answer(110, 0), true));

        // With false the answer is stored and not offered, even at 140 with forced 1; both fields
        // come back from the stored ClientVersion.
        assertFalse(updateApk.checkUpdateContext(answer(140, 1), false));
        ClientVersion kept = (ClientVersion) SpUtil.readObject(app, "update_version_info");
        assertEquals(140, kept.getVersion_code());
        assertEquals(1, kept.getForced());
    }

    @Test
    public void anApkServedWithoutLengthIsInstalledOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] apk = "the new apk".getBytes();
        // The file holds the same bytes the server sends, so its MD5 is the checksum the download
        // must match.
        File expected = File.createTempFile("apk", null);
        Files.write(expected.toPath(), apk);
        // Port 0 picks a free port, which is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: no content length
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            DownLoadApk download = new DownLoadApk();
            // The intent carries the URL and FILE_SUM extras that downloadNewApk reads.
            download.downloadNewApk(new Intent()
                    .putExtra("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk")
                    .putExtra("FILE_SUM", MD5Utils.getFileMD5(expected)));
            int installs = 0;
            // The download runs off the main thread. Each round moves the shadow clock 100 ms,
            // collects every started activity and sleeps 20 ms of real time. The loop runs at most
            // 50 rounds and stops after the round that saw an install.
            for (int i = 0; i < 50 && installs == 0; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent started;
                while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                    // Every ACTION_VIEW start is counted, so a second install started in the same
                    // round would fail the assertion below.
                    if (Intent.ACTION_VIEW.equals(started.getAction())) installs++;
                }
                Thread.sleep(20);
            }
            assertEquals(1, installs);
            // After the install, the downloader reports that it is no longer downloading.
            assertFalse(download.getDownloadState());
        } finally {
            // A delay of 0 stops the server at once, and the finally block runs even when an
            // assertion failed.
            server.stop(0);
        }
    }
}
