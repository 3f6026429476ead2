/*
 * Recognizes spoken talkie-room commands and turns them into deferred actions: joining a group by
 * name or number, leaving or exiting the current room, starting to talk, and previewing or ending
 * a preview of all members' positions. process matches the recognized raw text against the static
 * regular expressions and gates each command through checkPreconditions. It then records the
 * chosen ChatAction and room code in the shared chatModel field and fills a ChatResult with a
 * result code and TTS text. Later, ChatResult.doAction reads that same chatModel to call the IM
 * dispatcher, map events or bridges. An unresolved room name is kept in keepSRData so the next
 * utterance is tried as that name, until newSession clears it.
 */
package net.fennora.sytaren.navi.speech;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.ChinesePinYinUtils.PinyinMatchUnit;
import net.fennora.sytaren.baidumap.layer.GroupMapLayer;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.bridge.TalkieBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.common.entity.SpeechJoinRoom;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.group.GroupManagerBridge;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.manager.MapEventManager;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.ITxzBusiness;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.slaver.SlaverExit;
import net.fennora.sytaren.speech.txz.AfterRunnable;
import net.fennora.sytaren.speech.txz.TxzProcessInterceptor;
import net.fennora.sytaren.speech.txz.TxzShowingObject;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Speech handler for talkie commands; most ITxzBusiness hooks below are empty or return fixed
 * values, and the real work is in process, checkPreconditions and ChatResult.doAction.
 */
public class SlaverChat extends VoiceSlaver implements ITxzBusiness {
    private final static String TAG = "SlaverChat";
    /**
     * Group 1 captures whatever lies between the join/switch verb and the trailing group or room
     * word; the lazy .*? lets the optional particle before that word stay outside the capture.
     * Group 1 can be empty, which process answers by asking for a name.
     */
    public static Pattern enterChatPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:(?:(?:[加进])入?)|(?:切换?))到?(.*?)的?(?:群|房间|群聊)$");
    public static Pattern wantChatPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(兑奖|对讲)$");
    /**
     * Used with matches(), so the whole text must consist of one to five two-character pairs drawn
     * from these classes; any extra character makes it fail.
     */
    public static Pattern qiangmaiPattern = Pattern.compile("(([抢强荞])([买卖麦])){1,5}");//三种字型
    /**
     * process tests LEAVE_ROOM before EXIT_ROOM, and a text with the full two-character verb
     * matches both, so such text always becomes LEAVE rather than EXIT.
     */
    public static Pattern LEAVE_ROOM = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(离开|退出)(?:对讲|兑奖)?(?:群|房间)$");
    /**
     * Unlike LEAVE_ROOM, the second verb character is optional here, so the shorter form reaches
     * EXIT only.
     */
    public static Pattern EXIT_ROOM = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?退出?(?:对讲|兑奖)?(?:群|房间)$");
    /**
     * Two word orders for the same see-all command, verb first here and member word first in
     * PATTERN_SEE_ALL_1; process treats both the same.
     */
    public static Pattern PATTERN_SEE_ALL = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(查看|预览|全览)(所有人|群友)(位置)?$");
    public static Pattern PATTERN_SEE_ALL_1 = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(所有人|群友)(查看|预览|全览)$");
    public static Pattern PATTERN_EXIT_SEE_ALL = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(取消|退出|不再)(查看|预览|全览)(所有人|群友)$");
    /**
     * Same as PATTERN_EXIT_SEE_ALL with the member word moved before the verb, and it accepts one
     * more spelling in the member group.
     */
    public static Pattern PATTERN_EXIT_SEE_ALL_1 = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(取消|退出|不再)(所有人|群友|群有)(查看|预览|全览)$");

    /**
     * The * also matches an empty string, so callers go through isNumeric, which rejects empty
     * text first.
     */
    public static Pattern numberPattern = Pattern.compile("^[0-9]*$");

    /**
     * Only enterChatPattern is handed to the base class through getMatchPattern; the other
     * commands are matched directly inside process.
     */
    private final List<Pattern> matchPatterns = Arrays.asList(
            enterChatPattern
    );
    private Context context;//上下文

    public SlaverChat(Context context) {
        this.context = context;
    }

    @Override
    protected List<Pattern> getMatchPattern() {
        return matchPatterns;
    }

    @Override
    public boolean supportKeepContext() {
        return true;
    }

    /**
     * Returns 0 when SlaverUpdateAddress recognizes a setting or action type (anything other than
     * -1) or the text is empty, and 1 only for leave-room and see-all or exit-see-all texts. Join
     * and talk commands therefore score 0 here.
     */
    @Override
    public float getProcessCertainty(SRData srData) {
        L.d(TAG, "srData:" + srData.getFocus() + "    text:" + srData.getRawText());
        if (SlaverUpdateAddress.getRawTextSettingType(srData.getRawText()) != -1 || SlaverUpdateAddress.getRawTextActionType(srData) != -1) {
            return 0f;
        }
        String rawText = srData.getRawText();
        if (TextUtils.isEmpty(rawText)) {
            return 0f;
        }
        if (SlaverExit.LEAVE_ROOM_PATTERN.matcher(rawText).matches() || PATTERN_SEE_ALL.matcher(rawText).matches() || PATTERN_SEE_ALL_1.matcher(rawText).matches() || PATTERN_EXIT_SEE_ALL.matcher(rawText).matches() || PATTERN_EXIT_SEE_ALL_1.matcher(rawText).matches()) {
            return 1f;
        }
        return 0f;
    }

    /**
     * Clearing both fields stops a pending "which room?" question or an old action from leaking
     * into the next session.
     */
    @Override
    public void newSession() {
        super.newSession();
        keepSRData = null;
        chatModel = null;
    }

    /**
     * Shared by process, processInterceptorInDialog, checkPreconditions, enterRoomByName and
     * ChatResult.doAction; it is replaced on every process call, so doAction acts on whatever
     * model is current when it runs.
     */
    private ChatModel chatModel;

    @Override
    public ProcessResult process(SRData srData, boolean isUpdateSetting) {
        // If no branch below sets resultCode, the result keeps its default None and is returned at
        // the end.
        ChatResult chatResult = new ChatResult();
        chatModel = new ChatModel();
        String rawText = srData.getRawText();
        final String talkieProject = KeyConfig.sdkConfig().getTalkieProject();
        // In SDK builds the gate is isTalkieOrderSupported, which accepts only leave-room and
        // see-all texts; otherwise the IM dispatcher's talkie switch decides for every command.
        if (Config.isSdk()) {
            L.d(TAG, "isSupportTalkieOrder(rawText):" + isTalkieOrderSupported(rawText) + "   rawText:" + rawText);
            if (!isTalkieOrderSupported(rawText)) {
                L.e(TAG, "skip order as talkie is disable");
                return chatResult;
            }
        } else {
            if (!ImDispatcher.get().isTalkieEnabled()) {
                L.e(TAG, "skip order as talkie is disable");
                return chatResult;
            }
        }
        // Either custom-made navigation support or Baidu support must be present, otherwise no
        // command is handled.
        boolean isSupportNavi = CustomMadeManager.config().supportNavi() || NaviBridge.getImpl().isSupportBaidu();
        if (!isSupportNavi) {
            L.e(TAG, "skip nav when not support!");
            return chatResult;
        }
        if (!TextUtils.isEmpty(rawText)) {
            // A kept SRData means the previous turn asked for a room name, so this text is first
            // tried as that name. A numeric answer is returned directly, and ends as JOIN when no
            // room matches. A non-numeric answer returns only on success; otherwise the text still
            // goes through the patterns below, and if none matches, the not-found result from
            // enterRoomByName is returned.
            if (keepSRData != null) {
                if (isNumeric(rawText)) {
                    return enterRoomByName(keepSRData, rawText, chatResult, true);
                } else {
                    enterRoomByName(keepSRData, rawText, chatResult, false);
                    if (chatResult.resultCode == ProcessResultCode.Succeed) {
                        return chatResult;
                    }
                }
            }
            Matcher leaveMatcher = LEAVE_ROOM.matcher(rawText);
            if (leaveMatcher.matches()) {
                // Arguments: no login check, the user must be in a room, no login action. When it
                // returns true it has already written Exit and a message, so the result is
                // returned unchanged.
                if (!checkPreconditions(chatResult, false, true, false)) {
                    chatResult.resultCode = ProcessResultCode.Succeed;
                    chatResult.tts = getExecutableString(MainApplication.getInstance());
                    chatModel.chatAction = ChatAction.LEAVE;
                }
                return chatResult;
            }

            Matcher exitMatcher = EXIT_ROOM.matcher(rawText);
            if (exitMatcher.matches()) {
                if (!checkPreconditions(chatResult, false, true, false)) {
                    chatResult.resultCode = ProcessResultCode.Succeed;
                    chatResult.tts = getExecutableString(MainApplication.getInstance());
                    chatModel.chatAction = ChatAction.EXIT;
                }
                return chatResult;
            }
            //想要对讲和叫卖信息是否输入正确
            Matcher wantChatMatcher = wantChatPattern.matcher(rawText);
            Matcher qiangmaiMatcher = qiangmaiPattern.matcher(rawText);
            // Talking needs login and a room; with loginAfterRoomConnected true, a missing login
            // turns into a Succeed result with the LOGIN action instead of a plain refusal.
            if (wantChatMatcher.matches() || qiangmaiMatcher.matches()) {
                if (checkPreconditions(chatResult, true, true, true)) {
                    return chatResult;
                }
                chatResult.resultCode = ProcessResultCode.Succeed;
                // An empty TTS, with switchEasyConnect and needShortcut set, lets doAction open
                // the shortcut page and request speaking without a spoken confirmation.
                chatResult.tts = "";
                chatResult.switchEasyConnect = true;
                chatResult.needShortcut = true;
                chatModel.chatAction = ChatAction.CHAT;
            }
            Matcher enterChatMatcher = enterChatPattern.matcher(rawText);
            if (enterChatMatcher.matches()) {
                String chatCode = enterChatMatcher.group(1);
                // Login is required but being in a room is not. When stopped for login, a numeric
                // code such as "12345" from the join text is stored so showLoginPage can pass it
                // on as the room id.
                if (checkPreconditions(chatResult, true, false, true)) {
                    if (isNumeric(chatCode)) {
                        chatModel.chatCode = chatCode;
                    }
                    return chatResult;
                }
                if (!TextUtils.isEmpty(chatCode)) {
                    return enterRoomByName(srData, chatCode, chatResult, isNumeric(chatCode));
                } else {
                    // The name was empty, so the SRData is kept and the user is asked for the
                    // room; the next process call routes the answer to enterRoomByName.
                    keepSRData = srData;
                    chatResult.resultCode = ProcessResultCode.TTS_With_NotSure;
                    String msg = context.getString(R.string.speech_not_imme_enter);
                    chatResult.tts = msg;
                }
            }


          //全览
            if (PATTERN_SEE_ALL.matcher(rawText).matches() || PATTERN_SEE_ALL_1.matcher(rawText).matches()) {
                // The see-all commands also need a non-empty talkie project; without one only an
                // error is logged and the result stays None.
                if (!TextUtils.isEmpty(talkieProject)) {
                    if (checkPreconditions(chatResult, false, true, false)) {
                        return chatResult;
                    }
                    chatResult.resultCode = ProcessResultCode.Succeed;
                    chatResult.tts = getExecutableString(context);
                    chatResult.switchEasyConnect = true;
                    chatResult.needShortcut = true;
                    chatModel.chatAction = ChatAction.SEE_ALL;
                } else {
                    L.e(TAG, "talkieProject null");
                }
            }

            //查看结束
            if (PATTERN_EXIT_SEE_ALL.matcher(rawText).matches() || PATTERN_EXIT_SEE_ALL_1.matcher(rawText).matches()) {
                if (!TextUtils.isEmpty(talkieProject)) {
                    if (checkPreconditions(chatResult, false, true, false)) {
                        return chatResult;
                    }
                    chatResult.resultCode = ProcessResultCode.Succeed;
                    chatResult.tts = getExecutableString(context);
                    chatResult.switchEasyConnect = true;
                    chatResult.needShortcut = true;
                    chatModel.chatAction = ChatAction.EXIT_SEE_ALL;
                } else {
                    L.e(TAG, "talkieProject null");
                }
            }
        }
        return chatResult;
    }

    /**
     * 拦截对话中的退出群指令（ExitGroup），已处理则返回true
     */
    @Override
    public boolean processInterceptorInDialog(TxzShowingObject object, IProcessInterceptor interceptor) {
        // Only a TxzProcessInterceptor that is in a dialog is handled, and only for the ExitGroup
        // operator compared case-insensitively. The same room check as the EXIT command runs; the
        // TTS (confirmation or refusal) is spoken first, and asrActionSkipTTs runs afterwards only
        // on Succeed. It returns true whenever the operator matched, even if the check refused.
        if (interceptor instanceof TxzProcessInterceptor && interceptor.isInDialog()) {
            String operator = object.getOperator();
            if ("ExitGroup".equalsIgnoreCase(operator)) {
                final ChatResult result = new ChatResult();
                chatModel = new ChatModel();
                if (!checkPreconditions(result, false, true, false)) {
                    result.resultCode = ProcessResultCode.Succeed;
                    result.tts = getExecutableString(MainApplication.getInstance());
                    chatModel.chatAction = ChatAction.EXIT;
                }
                interceptor.callBackInterceptor(result.tts, true, new AfterRunnable() {
                    @Override
                    public void run() {
                        super.run();
                        if (result.resultCode == ProcessResultCode.Succeed) {
                            VoicePresenter.getPresenter().asrActionSkipTTs(result);
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true when the command must stop, having written resultCode and tts; false means the
     * caller may proceed. The order is login (only if showLogin), then room (only if checkRoom),
     * then navigation and map-layer checks, which always run. Example: not logged in with
     * loginAfterRoomConnected gives Succeed plus LOGIN, and without it gives Exit plus the
     * not-logged-in message.
     */
    private boolean checkPreconditions(ChatResult chatResult, boolean showLogin, boolean checkRoom, boolean loginAfterRoomConnected) {
        //未登录
        if (!SpUtil.isOnLogin(MainApplication.getInstance()) && showLogin) {
            chatResult.resultCode = ProcessResultCode.Exit;
            if (loginAfterRoomConnected) {
                chatResult.resultCode = ProcessResultCode.Succeed;
                chatResult.tts = context.getString(R.string.speech_not_login);
                if (chatModel != null) {
                    chatModel.chatAction = ChatAction.LOGIN;
                }
            } else {
                String msg = context.getString(R.string.speech_not_login);
                chatResult.tts = msg;
            }
            return true;
        }
        //不在房间
        ImDispatcher imDispatcher = ImDispatcher.get();
        // Being in a room counts if either the IM dispatcher has a current room or the group
        // manager reports a connected group.
        boolean inRoom = imDispatcher.getCurrentRoom() != null || GroupManagerBridge.getInstance().isGroupConnected();
        if (!inRoom && checkRoom) {
            chatResult.resultCode = ProcessResultCode.Exit;
            String msg = context.getString(R.string.speech_not_in_room);
            chatResult.tts = msg;
            return true;
        }
        if (Config.isSdk()) {
            // When the speech source is neither -100 nor 1 and the car protocol reports a Ni
            // product, only active navigation blocks. In the other SDK case, navigation outside
            // the group map layer gives the navigation message, and any other top layer gives the
            // not-in-map-layer message.
            if (VoicePresenter.getPresenter().getSpeechFrom() != -100 &&
                    VoicePresenter.getPresenter().getSpeechFrom() != 1 &&
                    PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isNiProduct()) {
                if (MapEngineController.get().getActions().isOnNavigation()) {
                    L.e(TAG, "skip nav when not in baiduView!");
                    chatResult.resultCode = ProcessResultCode.Exit;
                    chatResult.tts = MainApplication.getInstance().getString(R.string.not_support_in_navi_notsuppport_tts);
                    return true;
                }
            } else {
                //导航中且不在群组地图图层
                if (MapEngineController.get().getActions().isOnNavigation() && !(LayerManager.get().getTopExcludeSpeech() instanceof GroupMapLayer)) {
                    L.e(TAG, "skip nav when not in baiduView!");
                    chatResult.resultCode = ProcessResultCode.Exit;
                    chatResult.tts = MainApplication.getInstance().getString(R.string.not_support_in_navi_notsuppport_tts);
                    return true;
                }
                //不在群组地图图层
                if (!(LayerManager.get().getTopExcludeSpeech() instanceof GroupMapLayer)) {
                    L.e(TAG, "skip nav when not in baiduLayer!");
                    chatResult.resultCode = ProcessResultCode.Exit;
                    String msg = context.getString(R.string.speech_not_in_map_layer);
                    chatResult.tts = msg;
                    return true;
                }
            }
        } else {
            // Outside SDK builds only active navigation blocks, and switchEasyConnect is cleared
            // on that refusal.
            if (MapEngineController.get().getActions().isOnNavigation()) {
                chatResult.resultCode = ProcessResultCode.Exit;
                chatResult.tts = MainApplication.getInstance().getString(R.string.not_support_in_navi_notsuppport_tts);
                chatResult.switchEasyConnect = false;
                return true;
            }
        }


        return false;
    }

    /**
     * A non-static inner class, so doAction reads the outer chatModel and context at execution
     * time rather than copies taken when the result was built.
     */
    class ChatResult extends ProcessResult {
        private String tts;
        private ProcessResultCode resultCode = ProcessResultCode.None;
        private boolean needShortcut = false;

        @Override
        public ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public String getTTS() {
            return tts;
        }

        @Override
        public Object getObject() {
            return null;
        }

        @Override
        public void doAction() {
            // A null model, or a model whose action was never set, makes doAction do nothing.
            if (chatModel != null) {
                PXCForCar carProtocol = PXCService.getInstance(context).getPXCForCar();
                if (chatModel.getChatAction() == ChatAction.SEE_ALL) {
                    MapEventManager.get().seeAll();
                } else if (chatModel.getChatAction() == ChatAction.EXIT_SEE_ALL) {
                    MapEventManager.get().exitSeeAll();
                } else if (chatModel.getChatAction() == ChatAction.LEAVE) {
                    // In SDK builds leaving goes through the map event manager; otherwise the
                    // current room is taken offline, whereas EXIT leaves it.
                    if (Config.isSdk()) {
                        MapEventManager.get().exitRoom();
                    } else {
                        offlineCurrentRoom(SlaverChat.this);
                    }
                } else if (chatModel.getChatAction() == ChatAction.EXIT) {
                    leaveCurrentRoom(SlaverChat.this);
                } else if (chatModel.getChatAction() == ChatAction.ENTER) {
                    // The mode argument is 4 while the car protocol is connecting and 1 otherwise;
                    // ENTER also passes whether the matched room is private.
                    TalkieBridge.getmImpl().onSpeechEnterRoom(chatModel.getChatCode(), chatModel.isPrivate(), carProtocol.isConnecting() ? 4 : 1);
                } else if (chatModel.getChatAction() == ChatAction.JOIN) {
                    TalkieBridge.getmImpl().onSpeechJoinRoom(chatModel.getChatCode(), carProtocol.isConnecting() ? 4 : 1);
                } else if (chatModel.getChatAction() == ChatAction.LOGIN) {
                    // Both LOGIN and CHAT are deferred through runOnVoiceDestroy, so they run as
                    // the voice UI is torn down rather than immediately.
                    runOnVoiceDestroy(this::showLoginPage);
                } else if (chatModel.getChatAction() == ChatAction.CHAT) {
                    // The shortcut page opens only on a DA product that is connecting and only
                    // when process set needShortcut.
                    if (carProtocol.isDAProduct() && carProtocol.isConnecting()) {
                        if (needShortcut) {
                            ActivityBridge.getImpl().shortCutStartFragment(4);
                        }
                    }
                    L.d(TAG, "startChat isSplitScreenMode = " + (MediaProjectService.getInstance().isSplitScreenMode()));
                    runOnVoiceDestroy(() -> ImDispatcher.get().reqSpeak(2));
                }
            }
        }

        /**
         * Builds the login request with page 0, login action 2 and a SpeechJoinRoom whose type is
         * 4 in split-screen mode and 1 otherwise. Its room id is chatModel.chatCode, which stays
         * null unless a numeric code was stored.
         */
        private void showLoginPage() {
            if (chatModel != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("show_page", 0);
                SpeechJoinRoom joinRoom = new SpeechJoinRoom();
                joinRoom.setType(MediaProjectService.getInstance().isSplitScreenMode() ? 4 : 1);
                joinRoom.setRoomId(chatModel.chatCode);
                bundle.putParcelable("KEY_DATA", joinRoom);
                bundle.putInt("KEY_LOGIN_ACTION", 2);
                ActivityBridge.getImpl().showPageOnProjectionConnected(() -> ActivityBridge.getImpl().toLogin(bundle));
            }
        }
    }


    /**
     * Both static helpers do nothing without a context or a current room; they differ only in
     * calling offline here and leaveRoom in leaveCurrentRoom.
     */
    static void offlineCurrentRoom(SlaverChat slaverChat) {
        if (slaverChat.context != null) {
            IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
            if (currentRoom != null) {
                ImDispatcher.get().offline(currentRoom.getId());
            }
        }
    }

    static void leaveCurrentRoom(SlaverChat slaverChat) {
        if (slaverChat.context != null) {
            IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
            if (currentRoom != null) {
                ImDispatcher.get().leaveRoom(currentRoom.getId());
            }
        }
    }

    /**
     * Set by process, enterRoomByName and checkPreconditions, and read only by
     * ChatResult.doAction.
     */
    enum ChatAction {
        LEAVE, EXIT, ENTER, JOIN, LOGIN, CHAT, SEE_ALL, EXIT_SEE_ALL;
    }

    /**
     * The code and privacy flag matter only for ENTER, JOIN and LOGIN; process and enterRoomByName
     * write the fields directly instead of using the setters.
     */
    static class ChatModel {

        private ChatAction chatAction;

        private String chatCode;

        private boolean privateRoom;

        public ChatAction getChatAction() {
            return chatAction;
        }

        public String getChatCode() {
            return chatCode;
        }

        public boolean isPrivate() {
            return privateRoom;
        }

        public void setChatCode(String chatCode) {
            this.chatCode = chatCode;
        }

        public void setPrivate(boolean privateRoom) {
            this.privateRoom = privateRoom;
        }
    }

    @Override
    public boolean isSelectBiz() {
        return false;
    }

    @Override
    public int isConflictWord(boolean isCustomFocus, String pkgName) {
        // Returns 1 for every argument combination.
        return 1;
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"com.txznet.intercom"};
    }

    @Override
    public boolean mvwSuccess(String cmd, IProcessInterceptor interceptor) {
        return false;
    }

    @Override
    public void receiveCarPage(int from) {

    }

    @Override
    public void onInit() {

    }

    @Override
    public void setComponent() {

    }

    @Override
    public ITxzBusiness initSlaverTools() {
        return this;
    }

    @Override
    public PageDataInfo getPageInfo() {
        return null;
    }

    @Override
    public void doShowing(TxzShowingObject object) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public String getStatFriendlyName() {
        return "对讲";
    }

    /**
     * Null or empty gives false; otherwise only ASCII digits qualify, so "12a" is false and "007"
     * is true.
     */
    private boolean isNumeric(String str) {
        if (!TextUtils.isEmpty(str)) {
            return numberPattern.matcher(str).matches();
        }
        return false;
    }

    /**
     * Scans all rooms in order and stops at the first match, either by name pinyin or by private
     * room id. With no match, a numeric code becomes JOIN with the spoken code, and anything else
     * gets TTS_With_NotSure plus a kept SRData for a retry. Example: "1234" with no similar name
     * and no private room with id 1234 yields JOIN 1234.
     */
    private ChatResult enterRoomByName(SRData srData, String chatCode, ChatResult chatResult, boolean numeric) {
        PinyinMatchUnit pinyinMatchUnit = new PinyinMatchUnit(chatCode);
        List<IRoomSnapshot> listEx = ImDispatcher.get().getAllRooms();
        IRoomSnapshot roomMatch = null;
        if (listEx != null && listEx.size() != 0) {
            for (IRoomSnapshot room : listEx) {
                if (!TextUtils.isEmpty(room.getName())) {
                    PinyinMatchUnit pinyinMatchUnEx = new PinyinMatchUnit(room.getName());
                    double matchRate = pinyinMatchUnEx.containPinyin(pinyinMatchUnit);
                    L.e(TAG, "========" + room.getName() + "========" + chatCode + "=========" + matchRate + "==========");
                    // A rate of 0.8 or more from containPinyin is enough; the first room reaching
                    // it wins, even if a later room would score higher.
                    if (matchRate >= 0.8) {
                        roomMatch = room;
                        break;
                    }
                }
                // 私密房间支持语音输入房间号；公开房间不支持输入房间号
                String roomId = room.getId();
                // This id check also runs for rooms without a name, but only private rooms can be
                // matched by id, so a public room's id falls through to the numeric JOIN path.
                if (room.isPrivateRoom() && !TextUtils.isEmpty(roomId) && roomId.equalsIgnoreCase(chatCode)) {//匹配房间号
                    roomMatch = room;
                    break;
                }
            }
        }
        if (roomMatch != null) {
            if (chatModel != null) {
                chatModel.chatAction = ChatAction.ENTER;
                chatModel.chatCode = roomMatch.getId();
                chatModel.privateRoom = roomMatch.isPrivateRoom();
            }
            chatResult.resultCode = ProcessResultCode.Succeed;
            chatResult.tts = getExecutableString(MainApplication.getInstance());
            return chatResult;
        } else {
            if (numeric) {
                if (chatModel != null) {
                    chatModel.chatAction = ChatAction.JOIN;
                    chatModel.chatCode = chatCode;
                }
                chatResult.resultCode = ProcessResultCode.Succeed;
                chatResult.tts = getExecutableString(MainApplication.getInstance());
                return chatResult;
            }
            chatResult.resultCode = ProcessResultCode.TTS_With_NotSure;

            String msg = context.getString(R.string.speech_not_find_chat);
            chatResult.tts = msg;
            keepSRData = srData;
        }
        return chatResult;
    }


    /**
     * All four conditions must hold: Ni voice support, a non-null talkie project, Baidu or
     * navigation enabled, and a leave-room or see-all text. Any join, talk or exit-room text is
     * therefore refused in SDK builds. The project is checked only for null here, while process
     * checks the see-all commands for empty text.
     */
    private boolean isTalkieOrderSupported(String text) {
        L.d(TAG, "supportNiVoice:" + supportNiVoice() + "    KeyConfig.sdkConfig().getTalkieProject():" + KeyConfig.sdkConfig().getTalkieProject());
        return supportNiVoice() && KeyConfig.sdkConfig().getTalkieProject() != null && (NaviBridge.getImpl().isSupportBaidu() || NaviBridge.getImpl().enableNavi()) && (SlaverExit.LEAVE_ROOM_PATTERN.matcher(text).matches() || PATTERN_SEE_ALL.matcher(text).matches() || PATTERN_SEE_ALL_1.matcher(text).matches() || PATTERN_EXIT_SEE_ALL.matcher(text).matches() || PATTERN_EXIT_SEE_ALL_1.matcher(text).matches());
    }

}
