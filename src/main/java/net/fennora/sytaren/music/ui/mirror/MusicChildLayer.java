/*
 * Abstract base for child layers placed in the music fragment container. It has no enter or exit
 * animation, and its voice-control methods return null or false until a subclass overrides them.
 * It asks the MVW presenter to update the page domain on both resume and destroy.
 */
package net.fennora.sytaren.music.ui.mirror;

import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;

public abstract class MusicChildLayer extends BaseLayer implements IVoiceController {
    /**
     * Phrase patterns kept for subclasses to test recognized text against; this class never uses
     * them itself.
     */
    protected static final Pattern STOP = Pattern.compile("(停止播放)|(暂停音乐)|(我要暂停)|(暂停播放)|(暂停)");
    protected static final Pattern PLAY = Pattern.compile("(播放音乐)|(播放歌曲)|(我要播放)|(继续播放)|(播放)");
    protected static final Pattern NEXT = Pattern.compile("(切歌)|(换首歌)|(下一曲)|(下一个)|(下一首)");
    protected static final Pattern PREVIOUS = Pattern.compile("(上一个)|(上一曲)|(上一首)");
    protected static final Pattern PATTERN_PLAY_ALL = Pattern.compile("播放全部");
    protected static final Pattern PATTERN_BEGIN_PLAY = Pattern.compile("开始播放");


    @Override
    public int containerId() {
        return R.id.music_fragment_container;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The domain is refreshed when a child is destroyed as well as when one resumes, so both
        // leaving a child and returning to one trigger an update.
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public void onResume() {
        super.onResume();
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public Anim createEnterAnim() {
        // A null here, and in createExitAnim, means child layers switch without animation.
        return null;
    }

    @Override
    public Anim createExitAnim() {
        return null;
    }

    @Override
    public String[] getBizTypes() {
        // These defaults mean no biz types, no words, and false for text that is not handled.
        // MusicFragmentLayer forwards to its top child, so these values reach the voice layer
        // unless a subclass overrides them.
        return null;
    }

    @Override
    public List<String> getMvwWords() {
        return null;
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor processInterceptor) {
        return false;
    }
}
