package net.fennora.sytaren.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * 弱引用持有外部对象的 Handler，避免待处理消息使其无法回收
 *
 * @param <T> 外部对象类型
 */
public class WeakReferenceHandler<T> extends Handler {
    /**
     * Subclasses read the outer object with get() and must handle null, because a pending message
     * can outlive that object.
     */
    protected final WeakReference<T> mWeakReferenceInstance;

    /**
     * Runs on the calling thread's looper, or on the main looper when the thread has none.
     */
    public WeakReferenceHandler(T instance) {
        this(instance, Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public WeakReferenceHandler(T instance, Looper looper) {
        super(looper);
        mWeakReferenceInstance = new WeakReference<>(instance);
    }
}
