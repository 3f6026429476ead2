/*
 * Resets the music singletons and reruns the app's start, fills a fake media store with song rows
 * and generated WAV files, and pumps the main looper until a condition holds. A test calls start
 * first, then mediaStore or localSongs to make songs visible to the player, then await or waitFor
 * to block until the players' threads have reported. MediaStoreProvider keeps its rows and album
 * art in static fields, which every provider instance and every test in the process share, so each
 * mediaStore call replaces whatever the previous test left there.
 */
package net.fennora.sytaren.music;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.PreInit;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.manager.CustomAudioManager;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.xmly.XMLYManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.reactivex.rxjava3.core.Single;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the music part the way the app's start does (PreInit.init), puts songs on the device
 * (files and their media store rows) and waits for what the players' threads report.
 */
final class MusicTestSupport {
    private MusicTestSupport() {
    }

    /**
     * Returns the Robolectric application after making it the app instance, granting the audio
     * read permissions and rebuilding the music singletons, so PreInit.init meets the same empty
     * state as a fresh process.
     */
    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        // Both the older storage permission and the audio-only one are granted, so a permission
        // check on either one passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
        // tests share one process, the app's runs do not: the previous test's music singletons
        // (its players, and the context, preferences and audio focus they hold) go first
        MusicServiceManager.get().unBindService();
        // The unbind above goes through the previous test's manager, so it has to run before that
        // manager's static field is cleared here.
        for (Class<?> c : new Class<?>[]{MusicServiceManager.class, MusicPlayingManager.class,
                MusicPlayerStatusManager.class, CustomAudioManager.class, LocalMusicController.class,
                QPlayController.class, QQMusicApi.class, QQMusicController.class, XMLYManager.class}) {
            forget(c);
        }
        // PreInit.init runs only after the clearing, so whatever it sets up starts from null
        // singleton fields.
        PreInit.init(app);
        return app;
    }

    /**
     * Nulls every static field whose declared type is exactly the given class, which is where
     * these singletons keep their instance. Fields of another type, including a supertype or
     * interface, are left alone. A refused set becomes an AssertionError, so the test stops at
     * once.
     */
    private static void forget(Class<?> singleton) {
        for (Field f : singleton.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == singleton) {
                try {
                    f.setAccessible(true);
                    f.set(null, null);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Twenty seconds of a 440 Hz tone as a 16-bit mono WAV file. */
    static File wav(File dir, String name) throws IOException {
        // The result is ignored: an existing directory is fine, and a failure shows up when the
        // stream opens.
        dir.mkdirs();
        File f = new File(dir, name);
        // At 8000 samples a second, 20 seconds is 160000 samples, which is 320000 bytes of 16-bit
        // data.
        int rate = 8000, samples = rate * 20;
        // The buffer holds the 44-byte header plus the data. WAV fields are little-endian, hence
        // the byte order.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // This is the standard 44-byte PCM header. The RIFF size is 36 plus the data bytes (the
        // file size minus 8), followed by a 16-byte fmt chunk, format 1, one channel, the rate, a
        // byte rate of 8000·2 = 16000, a block align of 2, 16 bits, and then the data chunk's
        // length.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // Sample i is 8000·sin(2π·440·i/8000), about a quarter of the 16-bit range. For
            // example, i = 2 gives 8000·sin(0.22π) ≈ 5099.
            b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The header and samples fill the buffer exactly, so the whole backing array is
            // written with no trailing zeros.
            out.write(b.array());
        }
        return f;
    }

    /** The device's media store: the audio rows of the songs put on it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows in COLUMNS order. They are static and shared across tests, and mediaStore clears
         * and refills them.
         */
        static final List<Object[]> ROWS = new ArrayList<>();
        /** The album art that every song's albumart uri opens, or none. */
        static File cover;
        /**
         * Each row in ROWS must give its values in this order.
         */
        static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the external audio uri is answered, and any other uri gets null. Projection,
            // selection and sort order are ignored, so every row comes back with all eight columns
            // in insertion order.
            if (!MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (Object[] row : ROWS) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only paths ending in /albumart open, and only once cover is set. Anything else
            // throws FileNotFoundException.
            if (cover == null || !uri.getPath().endsWith("/albumart")) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Type lookups and writes are not supported: there is no type, nothing is inserted, and
         * delete and update change no rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The songs put on the device (path, title, artist), listed as "all local music" in the player, the first one first. */
    static MusicPlaying localSongs(String[]... songs) {
        // Order matters here: the rows are in place before the controller rescans, and the scan
        // result is then read back under PLAY_ALL.
        mediaStore(songs);
        LocalMusicController.get().againGetAudioAlbumList();
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        // This is the album the list plays under. It uses the PLAY_ALL name and the local source,
        // matching the music type set just below.
        AudioAlbum all = new AudioAlbum();
        all.setName(LocalMusicController.PLAY_ALL);
        all.setSource("local");
        playing.checkAndSetMusicType("local");
        playing.setAudioAlbum(all);
        // Index 0 makes the first song passed in the current one.
        playing.setAudioInfoList(LocalMusicController.get().getAudioInfoList(LocalMusicController.PLAY_ALL), 0);
        return playing;
    }

    /** The media store rows of these files: {path, title, artist} each. */
    static void mediaStore(String[]... songs) {
        // Earlier rows are dropped, so each call describes the whole device.
        MediaStoreProvider.ROWS.clear();
        int id = 1;
        for (String[] s : songs) {
            // Song n becomes id n (also its album id), then path, title, file name as display
            // name, artist, empty album and duration 500. For example, a first song
            // {"/sdcard/a.wav", "A", "B"} becomes {1, "/sdcard/a.wav", "A", "a.wav", "B", "", 1,
            // 500}.
            MediaStoreProvider.ROWS.add(new Object[]{id, s[0], s[1], new File(s[0]).getName(), s[2], "", id, 500});
            id++;
        }
        // Registers the provider under the media store authority, so resolver queries for that
        // authority reach ROWS.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** The answer of a call whose result is handed over on the main thread. */
    static <T> T await(Single<T> single, String what) {
        AtomicReference<Object> got = new AtomicReference<>();
        // The success value and the error go into the same reference, so either one ends the wait
        // below.
        single.subscribe(got::set, got::set);
        waitFor(() -> got.get() != null, what);
        // An error is rethrown as an AssertionError labelled with what, with the cause attached.
        if (got.get() instanceof Throwable) {
            throw new AssertionError(what, (Throwable) got.get());
        }
        @SuppressWarnings("unchecked") T t = (T) got.get();
        return t;
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // Polls for at most 15 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // the main looper's clock follows real time, so delayed posts come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The sleep gives background threads real time to run between looper pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs whatever the condition's change posted. The condition is then checked
        // once more, so a timeout fails with what in the message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
