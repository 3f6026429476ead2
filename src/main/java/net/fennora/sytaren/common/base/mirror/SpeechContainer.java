/*
 * Hosts speech layers as child views of a frame layout and owns the layer manager that layers
 * reach through a shared host object. Every public call goes through postToMainThread, so view
 * changes happen on the main thread whether the caller is on it or not. showSpeechLayer wires a
 * layer to the host, builds its view and adds it, and waits until the view is attached to a window
 * before calling the layer's post-create and resume callbacks. dismissSpeechLayer pauses and
 * destroys the layer before removing its view, while dismiss clears all child views without
 * calling any layer callback.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;

import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ResourcesUtil;

public class SpeechContainer extends FrameLayout implements Owner {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Host handed to each shown layer. It must be initialized before layerManager below, because
     * that field's initializer passes it in, so these two declarations must keep their order.
     * getLayerManager reads the field only when called, and by then the field is set.
     */
    private final LayerHost layerHost = new LayerHost() {
        @Override
        public LayerManagerImpl getLayerManager() {
            return layerManager;
        }

        @Override
        public ViewGroup getContainer(@IdRes int containerId) {
            // Searches this container's own view tree. A missing id throws NullPointerException
            // naming the id, and a match that is not a ViewGroup throws IllegalArgumentException.
            View view = findViewById(containerId);
            if (view instanceof ViewGroup) {
                return (ViewGroup) view;
            } else if (view == null) {
                throw new NullPointerException("findViewById return is null id: " + ResourcesUtil.getIdName(containerId));
            }
            throw new IllegalArgumentException("findViewById return not ViewGroup view: " + view);
        }

        @Override
        public void onPause(Layer layer) {
            // do nothing
        }

        @Override
        public void onResume(Layer layer) {
            // do nothing
        }

        @Override
        public Context getContext() {
            return SpeechContainer.this.getContext();
        }

        @Override
        public Owner getOwner() {
            return SpeechContainer.this;
        }
    };
    private final LayerManagerImpl layerManager = new LayerManagerImpl(layerHost);

    public SpeechContainer(Context context) {
        super(context);
    }

    public SpeechContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeechContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void postToMainThread(final Runnable runnable) {
        // Runs the work inline when already on the main thread, so calls made there take effect
        // synchronously. From any other thread the work is queued and runs later.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void dismiss() {
        postToMainThread(() -> {
            L.d("SpeechContainer", "removeAllViews");
            removeAllViews();
        });
    }

    public void dismissSpeechLayer(SpeechBaseLayer lay){
        postToMainThread(() -> {
            if(lay == null){
                L.e("SpeechContainer", "dismissSpeechLayer layer == null");
                return;
            }
            // Pauses and then destroys the layer before its view leaves the container, the reverse
            // of the resume that runs on show.
            lay.onPause();
            lay.onDestroy();
            removeView(lay.view);
        });
    }

    public void showSpeechLayer(SpeechBaseLayer speechLayer, Bundle bundle) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if(speechLayer == null){
                    L.e("SpeechContainer", "showSpeechLayer lay = null !");
                    return;
                }
                // Host and arguments are set before onCreateView so the layer can use them while
                // building its view.
                speechLayer.host = layerHost;
                speechLayer.arguments = bundle;
                speechLayer.view = speechLayer.onCreateView(LayoutInflater.from(getContext()), SpeechContainer.this);
                // Registered before addView so it catches the first attach. It removes itself, so
                // onPostCreate and onResume run once even if the view is later detached and
                // reattached.
                speechLayer.view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        speechLayer.view.removeOnAttachStateChangeListener(this);
                        speechLayer.onPostCreate();
                        speechLayer.onResume();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        // do nothing
                    }
                });
                speechLayer.onViewCreate(speechLayer.view);
                // When getShowParams returns null, addView falls back to its default layout
                // params.
                FrameLayout.LayoutParams showParams = speechLayer.getShowParams();
                if (showParams != null) {
                    addView(speechLayer.view, showParams);
                } else {
                    addView(speechLayer.view);
                }
            }
        });
    }
}
