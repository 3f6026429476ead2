/*
 * Music notice card on the mirrored map, filled from either a Data.Song or an AudioInfo. Both
 * paths set the track name and show the singer line only when a singer name exists, hiding it
 * otherwise so text from an earlier track is not left showing.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.qqmusic.third.api.contract.Data;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.music.data.model.AudioInfo;

public class VirtualMusicNotice extends RelativeLayout {
    private TextView nameView;
    private TextView singerView;

    public VirtualMusicNotice(Context context) {
        this(context, null);
    }

    public VirtualMusicNotice(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualMusicNotice(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RelativeLayout.inflate(context, R.layout.layout_virtual_music_notice, this);
        nameView = findViewById(R.id.tv_name);
        singerView = findViewById(R.id.tv_singer);
    }

    /**
     * The singer line needs a non-null singer with a non-empty title; the early return skips the
     * GONE at the end, which covers every other case.
     */
    void setSong(Data.Song song) {
        if (nameView != null) nameView.setText(song.getTitle());
        if (singerView != null) {
            Data.Singer singer = song.getSinger();
            if (singer != null) {
                final String name = singer.getTitle();
                if (!TextUtils.isEmpty(name)) {
                    singerView.setText(name);
                    singerView.setVisibility(VISIBLE);
                    return;
                }
            }
            singerView.setVisibility(GONE);
        }
    }

    /**
     * Same rule as setSong, reading the artist string directly: null or empty hides the line.
     */
    void setAudio(AudioInfo info) {
        if (nameView != null) nameView.setText(info.getTitle());
        if (singerView != null) {
            final String singerName = info.getArtist();
            if (TextUtils.isEmpty(singerName)) {
                singerView.setVisibility(GONE);
            } else {
                singerView.setText(singerName);
                singerView.setVisibility(VISIBLE);
            }
        }
    }
}
