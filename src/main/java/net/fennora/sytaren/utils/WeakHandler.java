/*
 * Posts actions to the given handler's thread while holding the target only weakly, so a queued
 * action does not keep the target alive; actions must cope with a null target.
 */
package net.fennora.sytaren.utils;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * 在 handler 的线程上执行动作，目标对象以弱引用持有（已回收时动作收到 null）
 *
 * @param <T> 目标类型
 */
public class WeakHandler<T> {
    private final Handler handler;
    private final WeakReference<T> reference;

    public WeakHandler(Handler handler, T target) {
        this.handler = handler;
        this.reference = new WeakReference<>(target);
    }

    public <V> void execute(final V value, final Action<T, V> action) {
        // The target is read when the action runs, not when it is posted.
        handler.post(() -> action.run(reference.get(), value));
    }

    public interface Action<T, V> {
        void run(T target, V value);
    }
}
