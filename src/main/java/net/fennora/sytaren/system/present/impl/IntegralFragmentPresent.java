/*
 * Routes the page's two actions to its view: showing content, which depends on the network being
 * open at the moment of the call, and the top-left button tap, which is passed on unchanged.
 */
package net.fennora.sytaren.system.present.impl;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.system.view.sub_inter.IIntegralFragmentTopView;
import net.fennora.sytaren.utils.NetUtils;

/**
 * Shows the points shop when the phone is online, else the network hint.
 */
public class IntegralFragmentPresent {
    private final IIntegralFragmentTopView view;

    public IntegralFragmentPresent(IIntegralFragmentTopView view) {
        this.view = view;
    }

    public void showContent() {
        // The check runs on every call, so calling again after the network returns shows the
        // content instead of the bad-network state.
        if (NetUtils.isOpenNetWork(MainApplication.getInstance())) {
            view.showContent();
        } else {
            view.refreshViewOnBadNetWork();
        }
    }

    public void clickRlLeft() {
        view.onClickTopLeftButton();
    }
}
