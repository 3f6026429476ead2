/*
 * Runs LocalPresenter against the media store rows and WAV files that MusicTestSupport sets up,
 * collecting what it reports through an ILocal callback. Its playSuccess forwards the index to
 * MusicPlaying.play, so playAlbum ends in real playback through MusicServiceManager. The folder
 * scan and the player run on other threads, which is why results are awaited with waitFor. The
 * other two tests read a song's cover through CBMusicUtils and scan a folder with WhiteListUtil.
 */
package net.fennora.sytaren.music;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.presenter.LocalPresenter;
import net.fennora.sytaren.music.utils.CBMusicUtils;
import net.fennora.sytaren.music.utils.WhiteListUtil;
import net.fennora.sytaren.music.view.ILocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Local music: the device's songs come from the media store grouped by folder (recorder
 * folders and files no longer on disk left out); choosing a folder hands its songs to
 * MusicPlaying, and the playing page's start plays the chosen file on the local ExoPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    @Test
    public void folderSongsAreListedAndPlayedFromTheDevice() throws Exception {
        // Clears the previous test's music singletons and runs PreInit.init; this must come before
        // any presenter or manager is touched.
        Application app = MusicTestSupport.start();
        File music = new File(app.getFilesDir(), "Music");
        File a = MusicTestSupport.wav(music, "a.wav");
        File b = MusicTestSupport.wav(music, "b.wav");
        File memo = MusicTestSupport.wav(new File(app.getFilesDir(), "Recorder"), "memo.wav");
        // Four rows: two songs in Music, one in a Recorder folder and one whose file was never
        // written, so only the Music folder with its two songs should survive the scan.
        MusicTestSupport.mediaStore(new String[]{a.getPath(), "晴天", "周杰伦"},
                new String[]{b.getPath(), "稻香", "周杰伦"},
                new String[]{memo.getPath(), "录音", "<unknown>"},
                new String[]{new File(music, "gone.mp3").getPath(), "已删除", "某人"});

        List<AudioAlbum> folders = new ArrayList<>();
        List<AudioInfo> songs = new ArrayList<>();
        LocalPresenter presenter = new LocalPresenter();
        // Only getLocalInfoSuccess collects and only playSuccess acts; the other callbacks are
        // empty, so an error would show up only as the timeout in waitFor.
        presenter.init(app, new ILocal() {
            @Override
            public void initSuccess() {
            }

            @Override
            public void getLocalInfoSuccess(List<AudioAlbum> albums, List<AudioInfo> infos) {
                folders.addAll(albums);
                songs.addAll(infos);
            }

            @Override
            public void getLocalInfoError(int errorWhere, String error) {
            }

            @Override
            public void playSuccess(int index) {
                // what the playing page (PlayingPresenter.init) does with the chosen position
                MusicPlayingManager.get().getMusicPlaying().play(index, "BTN_CLICK");
            }
        });
        presenter.againGetLocalAudioAlbum(app);
        // The scan reports asynchronously; waiting for folders alone is enough because both lists
        // are filled in the same callback.
        MusicTestSupport.waitFor(() -> !folders.isEmpty(), "the device's folders");

        assertEquals(1, folders.size());
        // A folder album is named by its full directory path, not just by the folder's name.
        assertEquals(music.getPath(), folders.get(0).getName());
        assertEquals(2, songs.size());
        // The first song listed is expected to be a.wav's row, the first put into the media store.
        assertEquals("晴天", songs.get(0).getTitle());

        presenter.playAlbum(folders.get(0));
        assertEquals("local", MusicPlayingManager.get().getMusicPlaying().getCurrentMusicType());
        // Playback starts on the player's own thread, so isPlaying is polled; the current local
        // song must then be a.wav, the first of the folder.
        MusicTestSupport.waitFor(() -> MusicServiceManager.get().isPlaying(), "the local player");
        assertEquals(a.getPath(), MusicServiceManager.get().getCurrentAudioInfo("local").getPlay_url());
    }

    /**
     * Native graphics mode makes the cover decode into a real bitmap whose width can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSongsCoverIsReadFromTheMediaStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before mediaStore so openFile on an albumart uri can return this file; the static
        // stays set for later tests in the same process.
        MusicTestSupport.MediaStoreProvider.cover = new File(app.getFilesDir(), "cover.png");
        Files.write(MusicTestSupport.MediaStoreProvider.cover.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        MusicTestSupport.mediaStore(new String[]{new File(app.getFilesDir(), "a.mp3").getPath(), "晴天", "周杰伦"});

        // The single row has _ID and ALBUM_ID 1; the bitmap decoded from the cover file must be 1
        // pixel wide.
        Bitmap cover = CBMusicUtils.getArtworkBitmap(app, 1, 1);
        assertNotNull(cover);
        assertEquals(1, cover.getWidth());
    }

    @Test
    public void aPlayersSongWithAnUppercaseExtensionIsFoundUnderItsTitle() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "qqmusic/song");
        dir.mkdirs();
        File song = new File(dir, "Qing Tian.MP3");
        try (RandomAccessFile f = new RandomAccessFile(song, "rw")) {
            // A 2 MB file with no audio in it; its title comes only from the shadow retriever's
            // metadata, registered for this exact absolute path.
            f.setLength(2 * 1024 * 1024);
        }
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "晴天");

        List<AudioInfo> songs = new ArrayList<>();
        // The .MP3 file must be picked up despite its uppercase extension and be titled from that
        // metadata.
        WhiteListUtil.getInstance().addFileMusic(dir, new HashMap<>(), songs);
        assertEquals(1, songs.size());
        assertEquals("晴天", songs.get(0).getTitle());
    }
}
