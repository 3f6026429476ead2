/*
 * Turns edits of an EditText into an RxJava stream of its text. Nothing is emitted on subscribe,
 * only after the first change, and each onTextChanged emits the text as a String copy while the
 * subscription is still live.
 */
package net.fennora.sytaren.navi.layer.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import io.reactivex.rxjava3.core.Observable;

/**
 * The text of a search box as a stream: every change emits the whole new text; disposing the
 * subscription removes the watcher.
 */
public class EditTextObservable {

    private EditTextObservable() {
    }

    public static Observable<CharSequence> onTextChange(EditText editText) {
        return Observable.create(emitter -> {
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!emitter.isDisposed()) {
                        emitter.onNext(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            editText.addTextChangedListener(watcher);
            // Removal is posted to the view's queue, so it runs on the view's thread whichever
            // thread disposes the subscription.
            emitter.setCancellable(() -> editText.post(() -> editText.removeTextChangedListener(watcher)));
        });
    }
}
