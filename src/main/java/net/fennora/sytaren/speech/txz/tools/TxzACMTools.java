/*
 * Turns recognised voice text into car-control commands through an ACMActionListener and
 * dispatches the successful results for execution. The listener converts text into a CMDSResult.
 * The result then goes to VoicePresenter when it is alive, or to MvWDispatcher otherwise. doAction
 * serves wake-word hits and the cancel tool: it checks the PXC link and the result code, and
 * returns true only when a command was dispatched. processCarControlDomain serves the listed TXZ
 * domains: it forces a success code and picks a spoken reply. In both paths a
 * TxzProcessInterceptor receives the reply, and dispatch waits in an AfterRunnable.
 * setActionListener must be called first, or both entry points return false.
 */
package net.fennora.sytaren.speech.txz.tools;

import android.content.Context;

import com.google.gson.JsonObject;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.inter.TxzBusiness;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.slaver.SlaverCMDS;
import net.fennora.sytaren.speech.txz.AfterRunnable;
import net.fennora.sytaren.speech.txz.TxzProcessInterceptor;
import net.fennora.sytaren.speech.txz.TxzShowingObject;
import net.fennora.sytaren.speech.utils.RandomStringUtils;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.utils.L;

public class TxzACMTools extends TxzBusiness{
    private static final String logTag = TxzACMTools.class.getSimpleName();
    /**
     * Lazily created single instance shared by every caller, including TxzCancelTool.
     */
    private static TxzACMTools instance;

    /**
     * Converts upper-cased text into commands. While it is null, every action is refused with a
     * warning.
     */
    private ACMActionListener actionListener;

    private TxzACMTools(Context context){
        
    }
    
    /**
     * The first call creates the instance. Later calls return it unchanged, and the constructor
     * does not keep the context.
     */
    public static TxzACMTools getInstance(Context context){
        if( null == instance ){
            instance = new TxzACMTools(context);
        }
        return instance;
    }
    
    public void setActionListener(ACMActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public PageDataInfo getPageInfo() {
        return null;
    }

    @Override
    public void doShowing(TxzShowingObject object) {
        L.d(logTag, "object = " + object);

    }

    
    /**
     * The return value reports whether the car-control path took the text. The interceptor passed
     * in is not forwarded, so dispatch here is immediate.
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor processInterceptor) {
        L.e(logTag, "asrControl() object text== " + text);
        boolean shouldIntercept = doAction(text);
        return shouldIntercept;
    }
    
    /**
     * Short form with exit false and no interceptor, so no OK reply is spoken.
     */
    public boolean doAction(String text){
        return doAction(text, false, null);
    }

    @Override
    public String getStatFriendlyName() {
        return "车控";
    }
    
    public boolean doAction(String text, boolean exit , IProcessInterceptor processInterceptor){
        if(null != actionListener){
            
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            // Without a live car connection nothing is parsed, and false lets other handlers try
            // the text.
            if (!pxcForCar.isConnecting()) {
                L.w(logTag, "doAction() return false because pxc not connecting text: " + text);
                return false;
            }
            
            // Upper-casing means the listener only ever sees upper-case text.
            SlaverCMDS.CMDSResult result = actionListener.dealTextCmds(text.toUpperCase());
            
            // Any code other than Succeed counts as not handled, and nothing is dispatched.
            if (result.getResult() != VoiceSlaver.ProcessResultCode.Succeed) {
                L.w(logTag, "dealTextCmds() return false because result: " + result.getResult());
                return false;
            }

            L.d(logTag, "dealTextCmds() cmds: " + result.getCmdsModel());

            result.setExit(exit);
            String ttsString = "";
            // A random OK answer is chosen only when the dialog is closing. Otherwise the reply
            // stays empty.
            if (exit) {
                ttsString = SpeechUtils.getTxzOkRandomAnswer();
            }

            // With a TxzProcessInterceptor, the reply text and exit flag go to the interceptor
            // first, and the command runs later inside the AfterRunnable.
            if (processInterceptor instanceof TxzProcessInterceptor) {
                TxzProcessInterceptor interceptor = (TxzProcessInterceptor) processInterceptor;
                interceptor.callBackInterceptor(ttsString, exit, new AfterRunnable() {
                    @Override
                    public void run() {
                        super.run();
                        // The reply already went to the interceptor, so the dispatched result
                        // carries no text of its own.
                        result.ttsString = "";
                        // The live presenter takes the result together with an empty SRData.
                        // Otherwise the wake-word dispatcher handles it.
                        if(VoicePresenter.getPresenter().isAlive()) {
                            VoicePresenter.getPresenter().asrTools(new SRData(), result);
                        }else {
                            MvWDispatcher.get().asrTools(result);
                        }
                    }
                });
            } else {
                // Without an interceptor, the reply text travels inside the result itself.
                result.ttsString = ttsString;
                if(VoicePresenter.getPresenter().isAlive()) {
                    VoicePresenter.getPresenter().asrTools(new SRData(),result);
                }else {
                    MvWDispatcher.get().asrTools(result);
                }
            }
            return true;
        }else{
            L.w(logTag, "doAction() return false because listener is null text: " + text);
            return false;
        }
    }
    
    
    
    @Override
    public String[] getBizTypes() {
        // Business types this handler registers for.
        return new String[]{ "com.txznet.carcontrol", "com.txznet.acapp", "com.txznet.settingsapp", "com.txznet.system" };
    }
    
    /**
     * Returns true when the domain, or a "radio" type, belongs to car control and a listener
     * exists. Dispatch happens only through a TxzProcessInterceptor, and only when a command model
     * was matched.
     */
    public boolean processCarControlDomain(TxzShowingObject object, boolean exit , IProcessInterceptor processInterceptor){
        String domain = object.getDomain();
        String rightMessage = "";
        String actionName = "";
        try {
            JsonObject obj = object.getObject();
            // A missing or non-string "type" is caught and logged, leaving actionName empty so the
            // domain list alone decides.
            if (obj != null && obj.has("type")) {
                actionName = obj.get("type").getAsString();
            }
        } catch (Exception e) {
            L.e(logTag, "exception = " + e);
        }

        
        if ("com.txznet.system.volume".equals(domain) || "com.txznet.system.light".equals(domain)
                || "com.txznet.carcontrol.ac".equals(domain) || "com.txznet.carcontrol.window".equals(domain)
                || "com.txznet.carcontrol.carmachine".equals(domain) || "com.txznet.carcontrol.setting".equals(domain)
                || "com.txznet.videoapp".equals(domain) || "com.txznet.callapp".equals(domain)
                || "com.txznet.imageapp".equals(domain) || "com.txznet.multimediaapp".equals(domain)
                || "com.txznet.settingsapp".equals(domain) || "com.txznet.launcherapp".equals(domain)
                || actionName.equals("radio")) {

            if(null != actionListener){
                SlaverCMDS.CMDSResult result = actionListener.dealTextCmds(object.getText().toUpperCase());
                // The code is forced to Succeed whatever the listener returned. Whether to act is
                // decided by the model check instead.
                result.setResultCode(VoiceSlaver.ProcessResultCode.Succeed);
                SlaverCMDS.CMDSModel model = result.getCmdsModel();
                // A null model means no command matched. The user hears a random "not supported"
                // phrase, and the runnable skips dispatch.
                if (model == null) {
                    rightMessage = RandomStringUtils.getRandomString(MainApplication.getInstance(),
                            R.array.this_operation_is_not_supported);
                    L.e(logTag, "[" + domain + "] no matcher car control object: " + object);
                } else {
                    // The OK phrase is chosen only when exiting. A matched command without exit
                    // gets an empty reply.
                    if (exit) {
                        rightMessage = SpeechUtils.getTxzOkRandomAnswer();
                    }
                    L.d(logTag, "[" + domain + "] matcher car control " + model);
                }
                result.setExit(exit);
                if (processInterceptor instanceof TxzProcessInterceptor) {
                    TxzProcessInterceptor interceptor = (TxzProcessInterceptor) processInterceptor;
                    interceptor.callBackInterceptor(rightMessage, exit, new AfterRunnable() {
                        @Override
                        public void run() {
                            super.run();
                            // The same null-model check is repeated inside the runnable, so an
                            // unmatched request never reaches the presenter or dispatcher.
                            if (model != null) {
                                result.ttsString = "";
                                if(VoicePresenter.getPresenter().isAlive()) {
                                    VoicePresenter.getPresenter().asrTools(new SRData(), result);
                                }else {
                                    MvWDispatcher.get().asrTools(result);
                                }
                            }
                        }
                    });
                }

                
            }else{
                L.w(logTag, "isCarControlDomain() return false because listener is null object: " + object);
                return false;
            }
        }else{
            return false;
        }
        return true;
    }

    /**
     * Callback that turns recognised text into a command result. Its result must not be null,
     * because both callers read it directly.
     */
    public interface ACMActionListener {
        SlaverCMDS.CMDSResult dealTextCmds(String text);
    }
}
