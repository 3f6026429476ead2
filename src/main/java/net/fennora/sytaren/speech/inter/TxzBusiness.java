/*
 * Supplies default behaviour for the ITxzController and ITxzBusiness contracts, so a subclass
 * overrides only the hooks it needs. Most hooks are empty, and most queries return false, null or
 * 1. Two methods hold real logic. doAction reports a stat only while the shared VoicePresenter is
 * alive. isPhone decides from the car-connection state whether the current context counts as a
 * phone.
 */
package net.fennora.sytaren.speech.inter;

import android.app.Application;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.txz.TxzShowingObject;
import net.fennora.sytaren.utils.Config;

public abstract class TxzBusiness implements ITxzController, ITxzBusiness{

    @Override
    @CarPage
    public void receiveCarPage(int pageType) {

    }

    public void newSession() {

    }

    /**
     * The cardId argument is not used. The stat is uploaded only when the shared presenter reports
     * itself alive; otherwise the call does nothing.
     */
    public void doAction(int cardId) {
        VoicePresenter voicePresenter = VoicePresenter.getPresenter();
        if(voicePresenter.isAlive()) {
            EngineManager.uploadStats("",  getStatFriendlyName(), true);
        }
    }

    /**
     * Any code other than 2, 3 or 4 falls through to "NONE". For example, 0 gives "NONE" and 3
     * gives "SUPER_INTERCEPT".
     */
    public static String getProcessingTypeStr(int type) {
        if (type == 2) {
            return "SELF_INTERCEPT";
        }
        if (type == 3) {
            return "SUPER_INTERCEPT";
        }
        if (type == 4) {
            return "SCENE_INTERCEPT";
        }
        return "NONE";
    }

    @Override
    public boolean isSelectBiz() {
        return false;
    }

    @Override
    public void doShowing(TxzShowingObject showingObject) {

    }

    @Override
    public boolean processInterceptorInDialog(TxzShowingObject showingObject, IProcessInterceptor interceptor) {
        return false;
    }

    /**
     * A virtual-map PXC session counts as a phone immediately. Otherwise, an LHU config also
     * counts as a phone. In every other case the answer is a phone only when neither mirror
     * projection nor a PXC connection is active.
     */
    protected boolean isPhone() {
        boolean isPhone = false;
        Application app = MainApplication.getInstance();
        if(PXCService.getInstance(app).getPXCForCar().isVirtualMap()) {
            return true;
        }

        if(Config.isLHU()) {
            isPhone = true;
        } else {
            //新车机连接时也视为非手机
            boolean isMirrorConnected = MediaProjectService.getInstance().isProjectionConnected();
            boolean isPxcConnected = PXCService.getInstance(app).getPXCForCar().isConnecting();
            isPhone = !isMirrorConnected && !isPxcConnected;
        }


        return isPhone;
    }

    @Override
    public void onInit() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public PageDataInfo getPageInfo() {
        return null;
    }

    @Override
    public void setComponent() {}

    /**
     * The default result is always 1, whatever the arguments are.
     */
    public int isConflictWord(boolean shouldExit, TxzShowingObject showingObject) {
        return 1;
    }


    /**
     * With SOURCE retention, this marker is discarded at compile time and cannot be seen at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CarPage {
    }

}
