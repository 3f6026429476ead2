package net.fennora.sytaren.utils;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * 只需覆写关心的回调的 Observer；结束或出错后释放订阅
 *
 * @param <T> 数据类型
 */
public abstract class DisposedObserver<T> implements Observer<T> {
    private static final String TAG = "DisposedObserver";
    private Disposable mDisposable;

    @Override
    public void onSubscribe(Disposable d) {
        // Kept so that onError and onComplete can dispose the subscription. Subclasses overriding
        // them must call super to keep that.
        mDisposable = d;
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        L.e(TAG, e);
        dispose();
    }

    @Override
    public void onComplete() {
        dispose();
    }

    private void dispose() {
        // The guard covers a missing onSubscribe and makes a second terminal call a no-op.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }
}
