/*
 * Covers what the Ximalaya layer offers: GET and POST calls that answer through a Callback, plus
 * the auth info and login URL.
 */
package net.fennora.sytaren.music.xmly;

import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo;

import net.fennora.sytaren.music.xmly.request.XMLYRequest;

/**
 * Calls to the Ximalaya open API.
 */
interface IXMLYManager {
    void GET(XMLYRequest request, Callback callback);

    void POST(XMLYRequest request, Callback callback);

    XmlyAuthInfo getAuthInfo();

    String getLoginUrl();
}
