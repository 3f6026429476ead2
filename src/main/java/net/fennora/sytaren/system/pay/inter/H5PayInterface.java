package net.fennora.sytaren.system.pay.inter;

import android.webkit.WebView;

/**
 * A page that shows the payment web page and lets its script close it.
 */
public interface H5PayInterface {
    WebView getWeb();

    /**
     * Stored by PhoneObject.login() so the login result can find this page again.
     */
    String tag();

    void popSelf();

    int getPageType();
}
