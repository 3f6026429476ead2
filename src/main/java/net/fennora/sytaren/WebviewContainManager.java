/*
 * Keeps one shared set of references for web content: the current WebViewContainer and
 * BrowserViewContainer, the URL, a card click listener, and a list of lifecycle listeners, all
 * read and written through plain getters and setters. It also owns a full-screen mask dialog.
 * showDialog creates the mask as non-cancelable, and when the mask closes for any reason the
 * dismiss listener clears the field and calls onLayerDestroy on the card click listener that is
 * current at that moment. disMissDialog is the way to trigger that path from code.
 */
package net.fennora.sytaren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorMaskDialog;
import net.fennora.sytaren.common.dialog.OnDismissListener;
import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.inter.OnCardClickListener;
import net.fennora.sytaren.inter.OnWebViewLifeCycleListener;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.BrowserViewContainer;
import net.fennora.sytaren.view.WebViewContainer;

public class WebviewContainManager {


    private WebViewContainer webViewContainer;

    private BrowserViewContainer browserViewContainer;


    private String url;

    /**
     * Mask from the latest showDialog call; it is null before any call, after dismissal, or when
     * creation returned null.
     */
    private MirrorMaskDialog maskDialog;

    private OnCardClickListener onCardClickListener;

    /**
     * Registration order is kept, and duplicates are refused by the contains check in
     * setOnWebViewLifeCycleListener.
     */
    private List<OnWebViewLifeCycleListener> webViewLifeCycleListeners=new ArrayList<>();

    private static WebviewContainManager instance;

    /**
     * Synchronized on the class, so the first concurrent callers share one instance.
     */
    public static synchronized WebviewContainManager getInstance() {
        if (instance == null) {
            instance = new WebviewContainManager();
        }
        return instance;
    }

    /**
     * 公共加载dialog
     *
     * @param context
     */
    public void showDialog(Context context) {
        // createCarDialog may return null, and in that case nothing is shown and no listener is
        // attached.
        maskDialog=DialogFactory.createCarDialog(context,MirrorMaskDialog.class);
        if (maskDialog!=null){
            maskDialog.setActionListener(new StandardOnActionListener(){
                @Override
                public void onEnterClick() {
                    super.onEnterClick();
                }
            });
            // The back key and outside touches cannot close the mask; only an explicit dismiss,
            // such as disMissDialog, can.
            maskDialog.setCancelable(false);
            maskDialog.setCanceledOnTouchOutside(false);
            maskDialog.show();
            maskDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(int reason) {
                    L.ps("WebviewContainManager","onDismiss()");
                    maskDialog = null;
                    // The listener is looked up when the mask closes, not when it is created, so
                    // whichever listener is set at close time receives onLayerDestroy.
                    if(getInstance().getOnCardClickListener()!=null){
                        getInstance().getOnCardClickListener().onLayerDestroy();
                    }
                }
            });
        }
    }

    /**
     * 消除dialog
     */
    public void disMissDialog(){
        // Does nothing when no mask exists; otherwise the dismiss listener clears the field and
        // notifies the card listener.
        if (maskDialog!=null){
            maskDialog.dismiss();
        }
    }

    public WebViewContainer getWebViewContainer() {
        return webViewContainer;
    }

    public void setWebViewContainer(WebViewContainer webViewContainer) {
        this.webViewContainer = webViewContainer;
    }

    public void setOnWebViewLifeCycleListener(OnWebViewLifeCycleListener webViewLifeCycleListener) {
        if (!webViewLifeCycleListeners.contains(webViewLifeCycleListener)){
            webViewLifeCycleListeners.add(webViewLifeCycleListener);
        }
    }

    public void removeOnWebViewLifeCycleListener(OnWebViewLifeCycleListener webViewLifeCycleListener) {
        if (webViewLifeCycleListeners.contains(webViewLifeCycleListener)){
            webViewLifeCycleListeners.remove(webViewLifeCycleListener);
        }
    }

    /**
     * Returns the backing list itself, so callers see later registrations, and changes made
     * through the returned list affect this manager.
     */
    public List<OnWebViewLifeCycleListener> getOnWebViewLifeCycleListener() {
        return webViewLifeCycleListeners;
    }


    public OnCardClickListener getOnCardClickListener() {
        return onCardClickListener;
    }

    public void setOnCardClickListener(OnCardClickListener onCardClickListener) {
        this.onCardClickListener = onCardClickListener;
    }

    public BrowserViewContainer getBrowserViewContainer() {
        return browserViewContainer;
    }

    public void setBrowserViewContainer(BrowserViewContainer browserViewContainer) {
        this.browserViewContainer = browserViewContainer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


}
