package net.fennora.sytaren.music.utils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.SingleTransformer;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Work on the io threads, answers on the main thread.
 */
public class RxUtil {
    public static <T> SingleTransformer<T, T> ioHelper() {
        // subscribeOn moves the work to io; observeOn brings only the answer back to the main
        // thread.
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
