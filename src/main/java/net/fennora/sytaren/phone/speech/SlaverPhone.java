/*
 * Turns recognized speech into a phone call by matching spoken names, numbers, number heads and
 * carrier words against a cached contact list. `process` first checks telephone support and the
 * permissions needed for the current call route, then either dials a spoken number or extracts a
 * name and passes it to `querySpeechItems`. `querySpeechItems` scores contacts by pinyin
 * similarity, and `executePhoneResult` picks one contact, asks for a yes/no on a near match held
 * in `pendingItem`, or returns a list that later turns narrow in `executePhoneMultiSelect`. The
 * shared state is `contactItems`, `candidateItems`, `pendingItem` and `selectedItem`, which
 * `newSession` resets except for the contact cache. `SlaverPhoneResult.doAction` finally dials
 * `selectedItem` or starts the permission requests chosen in `process`.
 */
package net.fennora.sytaren.phone.speech;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ChinesePinYinUtils.PinyinMatchUnit;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.phone.R;
import net.fennora.sytaren.phone.helper.CustomContactsHelper;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.phone.utils.PhoneUtils;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_OPEN_BLUETOOTH_PHONE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IBaseController;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.utils.RandomStringUtils;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

/**
 * Single instance per process, created by `getsInstance`; every turn of a phone dialog goes
 * through the same object, so the fields below carry state from one utterance to the next.
 */
public class SlaverPhone extends VoiceSlaver {

    /**
     * Application context taken in the constructor, so the singleton holds no activity.
     */
    private final Context context;
    private static SlaverPhone instance;

    private static final String TAG = "SlaverPhone";
    /**
     * Stays false until `initPhoneContact` finishes, in its finally block, even when that run
     * fails or finds no contacts; until then `querySpeechItems` only answers with the "syncing
     * contacts" prompt.
     */
    boolean contactsReady = false;

    /**
     * Created lazily in `initSlaverTools`; the permission callbacks in `doAction` call its
     * `initContact` when `EngineManager.isTxz()` holds.
     */
    private TxzPhoneTools txzTools;


    /**
     * Number-prefix tables read by `getTeleTypeByNumber`, which tries `mobilePrefixes` first (code
     * 0), then `unicomPrefixes` (code 1), then `telecomPrefixes` (code 2), using the same codes as
     * `getTeleType`.
     */
    private static final String[] unicomPrefixes = new String[]{"130", "131", "132", "155", "156", "185", "186", "145", "176"};
    private static final String[] telecomPrefixes = new String[]{"133", "153", "180", "181", "189", "177"};
    private static final String[] mobilePrefixes = new String[]{"134", "135", "136", "137", "138", "139", "147", "150", "151", "152", "157", "158", "159", "182", "183", "184", "187", "188"};


    /**
     * Used with `matches()`, so the whole utterance must be an optional pronoun, optional confirm
     * word, optional dial verb, optional "phone" and at most one trailing particle; any other word
     * makes it fail.
     */
    public static final Pattern phone_confirm_pattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?(确定)?(拨?打)?(电话)?[了啦吧哦啊呀嗯的]?$");
    /**
     * Whole-utterance "don't call" forms; together with `phone_cancel_pattern2` it decides a
     * cancel on a follow-up turn.
     */
    public static final Pattern phone_cancel_pattern1 = Pattern.compile("^(?:我|朕|你|寡人|俺)?((不想?)|别)(打|拨号)(电话)?[了啦吧哦啊呀嗯的]?$");
    public static final Pattern phone_cancel_pattern2 = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?(取消|关闭|停止|结束)(拨打|拨号|电话)$");
    /**
     * Looser cancel form that allows any trailing text; `process` uses it only to stop direct
     * dialing when the recognizer supplied a number but the user said to cancel.
     */
    public static final Pattern phone_cancel_pattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?(取消|关闭|停止|结束|别|不想|不要|退出)(打|拨打|拨号|电话|呼叫)(.*)?$");
    /**
     * Group 1 is the contact name and group 2 a three-digit number head made only of digits 1 to
     * 9, so a head such as "138" in "X的138的号码" is captured while a head containing 0 is not.
     */
    public static final Pattern phone_detail_pattern = Pattern.compile("(?:我|朕|你|寡人|俺)?想?要?拨?打?(?:电话给)?(.*)?的?([1-9]{3})的?(?:号码|电话)");
    /**
     * Group 2 is one of the three carrier words, which `getTeleType` turns into 0, 1 or 2.
     */
    public static final Pattern phone_tele_pattern = Pattern.compile("(?:我|朕|你|寡人|俺)?想?要?拨?打?(?:电话给)?(.*)?的?(联通|移动|电信)的?(?:号码|电话)");
    /**
     * Plainest "X的号码/电话" form; group 1 is the name, tried last in the follow-up branch of
     * `process`.
     */
    public static final Pattern phone_simple_pattern = Pattern.compile("(.*)?的(?:号码|电话)");
    /**
     * The three call patterns open the telephone branch of `process` even when the recognizer
     * focus is not "telephone".
     */
    public static final Pattern phone_call_pattern = Pattern.compile("呼叫(.*)?");
    public static final Pattern phone_call_pattern_2 = Pattern.compile("(?:我|朕|你|寡人|俺)?(?:确定)?(?:想)?拨?打电话给(.*)?");
    /**
     * Matched with `matches()`, so it fires only when the whole utterance is the single word,
     * which `process` treats as a call request with no name.
     */
    public static final Pattern phone_call_pattern_1 = Pattern.compile("电话");
    private static final String PHONECALLLOGPATTERNSTRING = "(通讯录)|(查看通讯录)|(显示通讯录)|(打开通讯录)|(把通讯录打开)";
    /**
     * Contact-list phrases; `isConflictWord` reports 3 for them so they are not read as a call
     * request.
     */
    private static final Pattern callLogPattern = Pattern.compile(PHONECALLLOGPATTERNSTRING);

    private static final String PHONECALLRECORDPATTERNSTRING = "(通话记录)|(打开通话记录)|(显示通话记录)|(显示已拨打的电话)|(查看通话记录)|(未接电话)|(显示未接电话)|(打开未接电话)|(查看未接电话)|(未接通话)|(显示未接通话)|(打开未接通话)|(查看未接通话)|(打开已接电话)|(打开已拨电话)";
    /**
     * Call-history phrases, handled by `isConflictWord` in the same way as the contact-list
     * phrases.
     */
    private static final Pattern callRecordPattern = Pattern.compile(PHONECALLRECORDPATTERNSTRING);

    // 蓝牙电话
    private static final Pattern bluetoothPhonePattern = Pattern.compile("(蓝牙电话)|(打开(蓝牙电话|电话))");
    /**
     * A bare confirm or cancel word; `isConflictWord` answers differently depending on `asking`.
     */
    private static final Pattern confirmPattern = Pattern.compile("确定");
    private static final Pattern cancelPattern = Pattern.compile("取消");


    /**
     * Cached contacts with pinyin units and carrier codes, filled by `initPhoneContact`, by
     * `querySpeechItems` when empty and by `findNameByNumber` when null.
     */
    private List<PhoneSpeechItem> contactItems;
    /**
     * Current list of matches the user may pick from; `querySpeechItems` replaces it and the
     * filters in `executePhoneMultiSelect` and `executePhoneResult` shrink it.
     */
    private List<PhoneSpeechItem> candidateItems;
    /**
     * A single contact waiting for a yes/no because its carrier or number head differed from what
     * was asked; `process` consumes it on the next turn whatever is said.
     */
    private PhoneSpeechItem pendingItem;
    /**
     * Index in `candidateItems` of the last item a filter accepted, reported as `selectIndex` when
     * exactly one item is accepted.
     */
    private int lastMatchIndex;
    /**
     * The contact `doAction` dials; set by every successful path and cleared once the call is
     * placed.
     */
    private PhoneSpeechItem selectedItem;
    /**
     * Flag written by the TXZ tool through `setAsk`; it makes `isConflictWord` return 4 instead of
     * 2 for a bare confirm or cancel word.
     */
    private boolean asking;
    /**
     * The three type patterns test `extKeys[1]` in `querySpeechItems`, pairing home with contact
     * type 1, mobile with 2 and company with 3.
     */
    private static final Pattern homePattern = Pattern.compile("(家里|家|家庭|住宅)的?");
    private static final Pattern companyPattern = Pattern.compile("(公司|单位|工作)的?");
    private static final Pattern mobileTypePattern = Pattern.compile("(移动|手机|行动)的?");

    /**
     * Picks the prompt for a pick list. If two or more candidates differ in name (ignoring case),
     * it returns the generic "several names" text. Otherwise it returns the same-name text with
     * its "name" placeholder replaced by the first candidate's name. For example, two entries both
     * named "Wang" give the same-name prompt, while "Wang" and "Li" give the generic one. An empty
     * list or a blank first name falls back to the superclass tip.
     */
    @Override
    public String getMulSelectHelpTips() {
        boolean isAll_Name_Same = true;
        if (candidateItems != null && candidateItems.size() > 1) {
            PhoneSpeechItem firstItem = candidateItems.get(0);
            if (firstItem != null && !TextUtils.isEmpty(firstItem.getName())) {
                String firstName = firstItem.getName();
                for (PhoneSpeechItem currentItem : candidateItems) {
                    // A null entry is skipped, but an entry whose name is null fails
                    // `equalsIgnoreCase` and counts as a different name.
                    if (currentItem != null && !firstName.equalsIgnoreCase(currentItem.getName())) {
                        isAll_Name_Same = false;
                        break;
                    }
                }
            }
        }
        if (!isAll_Name_Same) {
            return context.getString(R.string.speech_multi_result_for_phone_name_mul);
        }
        if (candidateItems != null && candidateItems.size() > 0 && candidateItems.get(0) != null) {
            String name = candidateItems.get(0).getName();
            if (!TextUtils.isEmpty(name)) {
                return context.getString(R.string.speech_multi_result_for_phone_name_same).replace("name", name);
            }
        }
        return super.getMulSelectHelpTips();
    }

    @Override
    public ProcessResult process(SRData keepSRData, boolean isMultiSelect) {
        SlaverPhoneResult result = new SlaverPhoneResult();
        // Without telephone support the empty result goes back with code None.
        if (!KeyConfig.get().supportTelephone()) return result;
        if (isMultiSelect) {
            executePhoneMultiSelect(result, keepSRData);
            String text = keepSRData.getRawText();
            // Text made only of dots counts as empty. Only a recognized utterance that
            // `executePhoneMultiSelect` left at None raises `unRecognizedTimes`: the first time
            // gives a "can't do that" prompt and the second time exits the dialog.
            if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.replaceAll("\\.", ""))
                    && result.resultCode == ProcessResultCode.None) {
                unRecognizedTimes++;
                if (unRecognizedTimes == 1) {
                    result.ttsString = MainApplication.getInstance().getString(R.string.speech_not_executable_once);
                } else if (unRecognizedTimes >= 2) {
                    result.ttsString = MainApplication.getInstance().getString(R.string.speech_not_executable);
                    result.resultCode = ProcessResultCode.Exit;
                }
            }
            return result;
        }
        String text = keepSRData.getRawText();

        // All six matchers are built here once, because both the call branch and the follow-up
        // branch below read them.
        Matcher m = phone_call_pattern.matcher(text);
        Matcher m1 = phone_call_pattern_1.matcher(text);
        Matcher m2 = phone_call_pattern_2.matcher(text);
        Matcher ms = phone_simple_pattern.matcher(text);
        Matcher md = phone_detail_pattern.matcher(text);
        Matcher mt = phone_tele_pattern.matcher(text);
        // A call request is either a recognizer focus of "telephone" or a whole-utterance match of
        // one of the three call patterns.
        if ("telephone".equalsIgnoreCase(keepSRData.getFocus()) || m.matches() || m1.matches() || m2.matches()) {
            int permissionCount = 0;
            // Path for a client that supports Bluetooth calls. Each missing permission ORs its bit
            // into `permissionAction` and overwrites `phoneAction` and the prompt, so the last
            // missing one wins. With both missing, `permissionAction` is 8 | 1 = 9 and the action
            // becomes MIX.
            if (BlueToothPhoneTools.isClientSupportBTCall()) {
                if (BlueToothPhoneTools.isAndroid12PermissionNotGrant()) {
                    result.resultCode = ProcessResultCode.Succeed;
                    result.permissionAction |= PhoneAction.REQUEST_PERMISSION_CONNECT_BLUETOOTH.value;
                    result.phoneAction = PhoneAction.REQUEST_PERMISSION_CONNECT_BLUETOOTH;
                    result.ttsString = isPhone() ? context.getString(net.fennora.sytaren.common.R.string.please_open_nearby_devices) : context.getString(net.fennora.sytaren.common.R.string.please_open_nearby_devices_on_phone);
                    permissionCount++;
                }
                if (!PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CONTACTS)) {
                    result.resultCode = ProcessResultCode.Succeed;
                    result.phoneAction = PhoneAction.REQUEST_PERMISSION_READ_CONTACTS;
                    result.permissionAction |= PhoneAction.REQUEST_PERMISSION_READ_CONTACTS.value;
                    result.ttsString = isPhone() ? context.getString(R.string.please_open_read_contacts_permission) : context.getString(R.string.please_open_read_contacts_permission_on_phone);
                    permissionCount++;
                }
                L.d(TAG, "permissionCount = " + permissionCount + "phoneAction = " + result.phoneAction);
                // Two or more missing permissions are requested together, and one missing
                // permission is requested on its own; either way the call stops here until they
                // are granted.
                if (permissionCount > 1) {
                    result.resultCode = ProcessResultCode.Succeed;
                    result.phoneAction = PhoneAction.REQUEST_PERMISSION_MIX;
                    result.ttsString = context.getString(R.string.please_open_permission_first);
                    return result;
                }
                if (permissionCount == 1) {
                    return result;
                }
                // With permissions in place, a Bluetooth-call client that is not connected ends
                // the dialog with the "open Bluetooth" prompt.
                if (!BlueToothPhoneTools.isClientConnected()) {
                    result.resultCode = ProcessResultCode.Exit;
                    result.ttsString = context.getString(R.string.open_bluetooth_title);
                    return result;
                }
            }
            // Phone-side path, used when the client lacks Bluetooth calling or no headset is
            // connected. `permissionCount` is always 0 on arrival, since the block above returns
            // whenever it counts anything.
            if (!BlueToothPhoneTools.isClientSupportBTCall() || !BluetoothUtil.isBlueToothHeadsetConnected()) {
                if (!PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CONTACTS)) {
                    result.resultCode = ProcessResultCode.Succeed;
                    result.phoneAction = PhoneAction.REQUEST_PERMISSION_READ_CONTACTS;
                    result.permissionAction |= PhoneAction.REQUEST_PERMISSION_READ_CONTACTS.value;
                    result.ttsString = isPhone() ? context.getString(R.string.please_open_read_contacts_permission) : context.getString(R.string.please_open_read_contacts_permission_on_phone);
                    permissionCount++;
                }
                if (!PermissionCheck.checkPermissionGrant(Manifest.permission.CALL_PHONE)) {
                    result.resultCode = ProcessResultCode.Succeed;
                    result.phoneAction = PhoneAction.REQUEST_PERMISSION_CALL_PHONE;
                    result.permissionAction |= PhoneAction.REQUEST_PERMISSION_CALL_PHONE.value;
                    result.ttsString = isPhone() ? context.getString(R.string.please_open_call_phone_permission) : context.getString(R.string.please_open_call_phone_permission_on_phone);
                    permissionCount++;
                }
                // Phone-state permission is only required on API level S (Android 12) and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionCheck.checkPermissionGrant(Manifest.permission.READ_PHONE_STATE)) {
                    result.resultCode = ProcessResultCode.Succeed;
                    result.phoneAction = PhoneAction.REQUEST_PERMISSION_READ_PHONE_STATE;
                    result.permissionAction |= PhoneAction.REQUEST_PERMISSION_READ_PHONE_STATE.value;
                    result.ttsString = isPhone() ? context.getString(R.string.please_open_read_phone_state) : context.getString(R.string.please_open_read_phone_state_on_phone);
                    permissionCount++;
                }
                L.d(TAG, "permissionCount = " + permissionCount + "phoneAction = " + result.phoneAction);
                if (permissionCount > 1) {
                    result.resultCode = ProcessResultCode.Succeed;
                    result.phoneAction = PhoneAction.REQUEST_PERMISSION_MIX;
                    result.ttsString = context.getString(R.string.please_open_permission_first);
                    return result;
                }
                if (permissionCount == 1) {
                    return result;
                }
            }

            // Keeping the request makes the follow-up branch below active on later turns; the
            // follow-up branch is skipped while `this.keepSRData` is null.
            this.keepSRData = keepSRData;
            lastProcessTime = System.currentTimeMillis();
            String opAction = keepSRData.getResult().getAction().getOperation();
            String name = keepSRData.getResult().getResultObject().getName();
            try {
                // A number from the recognizer is dialed directly unless the utterance is a cancel
                // phrase. The shown name comes from the recognizer or, failing that, from a
                // reverse lookup, which gives "" for an unknown number.
                String code = keepSRData.getResult().getResultObject().getCode();
                if (!TextUtils.isEmpty(code)) {
                    if (phone_cancel_pattern.matcher(text).matches()) return result;
                    selectedItem = new PhoneSpeechItem();
                    selectedItem.setName(TextUtils.isEmpty(name) ? findNameByNumber(code) : name);
                    selectedItem.setNumber(code);

                    result.ttsString = (context != null ? context.getString(R.string.speech_understand_call) : "即将打电话给") + code;
                    result.switchEasyConnect = false;
                    result.resultCode = ProcessResultCode.Succeed;
                } else {
                    // With no recognized name, the text after "打电话给" is used as the name.
                    if (TextUtils.isEmpty(name) && m2.matches()) {
                        name = m2.group(1);
                    }
                    // A bare "电话" carries no name, so it falls to the "whom to call" branch even
                    // if the recognizer returned one.
                    if (!TextUtils.isEmpty(name) && !m1.matches()) {
                        // The name forms are tried in order: number head, then carrier word, then
                        // recognizer action call/DIAL with its head number and carrier, then
                        // "呼叫X". The first match decides the query.
                        if (md.matches()) {
                            String name_bk = md.group(1);
                            String type = md.group(2);
                            // -1 means no carrier was asked for, so `executePhoneResult` does no
                            // carrier filtering.
                            int tele_type = -1;
                            return querySpeechItems(result, text, tele_type, type, name_bk);
                        }
                        if (mt.matches()) {
                            String name_bk = mt.group(1);
                            String tele_type_str = mt.group(2);
                            int tele_type = getTeleType(tele_type_str);
                            String type = "";
                            return querySpeechItems(result, text, tele_type, type, name_bk);
                        }
                        if ("call".equalsIgnoreCase(opAction) || "DIAL".equalsIgnoreCase(opAction)) {
                            String tele_num = keepSRData.getResult().getResultObject().getHead_num();
                            String tele_type_str = keepSRData.getResult().getResultObject().getTele_operator();
                            int tele_type = getTeleType(tele_type_str);
                            return querySpeechItems(result, keepSRData.getRawText(), tele_type, tele_num, name);
                        } else if (m.matches()) {
                            name = m.group(1);
                            return querySpeechItems(result, keepSRData.getRawText(), -1, "", name);
                        }
                    } else if ("call".equalsIgnoreCase(opAction) || "DIAL".equalsIgnoreCase(opAction) || m1.matches()) {
                        result.ttsString = context == null ? "您要打给谁" : context.getString(R.string.speech_unknow_nophone);
                        result.resultCode = ProcessResultCode.TTS_With_NotSure;
                    }
                }
                // A name that fits none of the forms above returns the result untouched, with code
                // None.
                return result;
            } catch (Exception e) {
                // Any exception while reading the recognizer result is logged, and control falls
                // through to the follow-up handling below with whatever the result already holds.
                L.e(TAG, e);
            }
        }
        if (this.keepSRData != null) {
            Matcher mConfirm = phone_confirm_pattern.matcher(text);
            Matcher mc = phone_cancel_pattern1.matcher(text);
            Matcher mc2 = phone_cancel_pattern2.matcher(text);
            // A pending near match is answered by this turn. A confirm selects it for dialing. Any
            // other text drops it, and only a cancel phrase produces the "anything else?" prompt.
            if (pendingItem != null) {
                if (mConfirm.matches()) {
                    selectedItem = pendingItem;

                    result.ttsString = context == null ? "即将打电话给" : context.getString(R.string.speech_understand_call);
                    result.ttsString += pendingItem.getName();

                    result.resultCode = ProcessResultCode.Succeed;
                    result.switchEasyConnect = false;
                    pendingItem = null;
                } else {
                    pendingItem = null;
                    if (mc.matches() || mc2.matches()) {
                        result.ttsString = context != null ? context.getString(R.string.speech_continue) : "您还有什么需要?";
                        result.resultCode = ProcessResultCode.TTS;
                    }
                }
            } else {
                // With nothing pending, a bare confirm asks whom to call and a cancel phrase gives
                // the continue prompt. Any other text is read as a name query.
                if (mConfirm.matches()) {
                    result.ttsString = context == null ? "您要打给谁" : context.getString(R.string.speech_unknow_nophone);
                    result.resultCode = ProcessResultCode.TTS_With_NotSure;
                } else if (mc.matches() || mc2.matches()) {
                    result.ttsString = context != null ? context.getString(R.string.speech_continue) : "您还有什么需要?";
                    result.resultCode = ProcessResultCode.TTS;
                } else {
                    String name;
                    int tele_type = -1;
                    String type = "";
                    // The name is parsed with the same forms as the call branch. For example,
                    // "张三的138的号码" gives name "张三" and head "138", and text matching no form is
                    // used whole as the name.
                    if (md.matches()) {
                        name = md.group(1);
                        type = md.group(2);
                    } else if (mt.matches()) {
                        name = mt.group(1);
                        String tele_type_str = mt.group(2);
                        tele_type = getTeleType(tele_type_str);
                    } else if (ms.matches()) {
                        name = ms.group(1);
                    } else name = text;
                    // The return value is not needed, because `querySpeechItems` fills `result` in
                    // place.
                    querySpeechItems(result, text, tele_type, type, name);

                }
            }
        }
        return result;
    }

    /**
     * Short form with no recognizer keys, code, head or tail, as used by the `process` paths.
     */
    public SlaverPhoneResult querySpeechItems(SlaverPhoneResult result, String text, int tele_type, String type, String name) {
        return querySpeechItems(result, text, tele_type, type, name, null, null, null, null);
    }

    /**
     * Fills `candidateItems` with the contacts matching `name` and lets `executePhoneResult` shape
     * the reply. A contact is scored by how far its pinyin contains the spoken name's pinyin, with
     * 0.8 as the threshold. Matches whose name length equals the query length are preferred over
     * longer partial matches. The extra arguments are used only on the TXZ path, when the name
     * score is too low.
     */
    public SlaverPhoneResult querySpeechItems(SlaverPhoneResult result, String text, int tele_type, String type, String name, String[] extKeys, String xfCode, String head, String tail) {
        // Until the background load has finished, the user is asked to try again, and no unfound
        // count is recorded.
        if (!contactsReady) {
            result.ttsString = (context == null ? "正在同步通讯录,请稍后再试" : context.getString(R.string.speech_understand_call_init_contact));
            result.resultCode = ProcessResultCode.TTS_With_NotSure;
            return result;
        }
        // The cache is rebuilt here if it is null or empty, so a load that ran before the
        // permission was granted is made up on the first query.
        if (contactItems == null || contactItems.size() == 0) {
            contactItems = new ArrayList<>();
            List<CustomContact> contacts = CustomContactsHelper.getInstance().getCustomContactList();
            // No contacts at all gives the "no contact" prompt and counts as an unfound attempt,
            // so the second such attempt exits.
            if (contacts.size() == 0) {
                result.ttsString = context != null ? context.getString(R.string.speech_understand_call_no_contact) : "未找到联系人";
                result.resultCode = ProcessResultCode.TTS_With_NotSure;
                handleUnfoundPhone(result, name);
                return result;
            }
            for (int index = 0; index < contacts.size(); index++) {
                CustomContact contact = contacts.get(index);
                PhoneSpeechItem item = new PhoneSpeechItem();
                item.setName(contact.getName());
                item.setNumber(contact.getNumber());
                item.setNameUnit(new PinyinMatchUnit(item.getName()));
                item.setTele_type(getTeleTypeByNumber(item.getNumber()));
                item.setType(contact.getType());
                contactItems.add(item);
            }
        }
        if (contactItems.size() == 0) {
            result.ttsString = context != null ? context.getString(R.string.speech_understand_call_no_contact) : "未找到联系人";
            result.resultCode = ProcessResultCode.TTS_With_NotSure;
            handleUnfoundPhone(result, name);
            return result;
        } else {
            if (candidateItems == null) {
                candidateItems = new ArrayList<>();
            }
            // Cleared on every query, so matches from an earlier query never mix with the new
            // ones.
            candidateItems.clear();
            double percent;
            PinyinMatchUnit nameUnit = new PinyinMatchUnit(name, true);
            // `totalItems` holds matches whose name is as long as the query, for example "张三" for
            // the query "张三". `partItems` holds other matches at or above 0.8, for example "张三丰".
            ArrayList<PhoneSpeechItem> totalItems = new ArrayList<>();
            ArrayList<PhoneSpeechItem> partItems = new ArrayList<>();

            for (PhoneSpeechItem currentItem : contactItems) {
                if (currentItem == null) {
                    continue;
                }

                // TXZ path: the name score is tried first. If it is below 0.8, or the query pinyin
                // is empty, the score is replaced by the recognizer-key checks below.
                if (EngineManager.isTxz()) {
                    percent = currentItem.getNameUnit().containPinyin(nameUnit);
                    if (!TextUtils.isEmpty(nameUnit.toString()) && percent >= 0.8f) {
                        L.e(TAG, "nameUnit.toString() == " + nameUnit.toString());
                    } else {
                        // With no keys, only a contact whose number equals `xfCode` exactly scores
                        // 1.0, and every other contact scores 0.
                        if (extKeys == null || extKeys.length == 0) {
                            if (!TextUtils.isEmpty(xfCode) && xfCode.equals(currentItem.getNumber())) {
                                percent = 1.0;
                            } else {
                                percent = 0.0;
                            }
                        } else {
                            // `extKeys[0]` is scored as a name. On a pass, a number shorter than
                            // the head or tail scores 0, and a number that starts with `head` or
                            // ends with `tail` keeps its score without the type check. For
                            // example, head "138" against "13812345678" keeps the score.
                            PinyinMatchUnit headUnit = new PinyinMatchUnit(extKeys[0], true);
                            percent = currentItem.getNameUnit().containPinyin(headUnit);
                            // a number too short for the head or tail, or a matching head or tail, skips the type check
                            boolean checkType = true;
                            if (percent >= 0.8f) {
                                if (!TextUtils.isEmpty(head)) {
                                    if (currentItem.getNumber().length() < head.length()) {
                                        percent = 0;
                                        checkType = false;
                                    } else if (head.equals(currentItem.getNumber().substring(0, head.length()))) {
                                        checkType = false;
                                    }
                                }
                                if (checkType && !TextUtils.isEmpty(tail)) {
                                    if (currentItem.getNumber().length() < tail.length()) {
                                        percent = 0;
                                        checkType = false;
                                    } else if (tail.equals(currentItem.getNumber().substring(currentItem.getNumber().length() - tail.length()))) {
                                        checkType = false;
                                    }
                                }
                            }
                            // Otherwise `extKeys[1]` must name the contact's type (company 3, home
                            // 1, mobile 2) or the score drops to 0. With a single key and no
                            // matching head or tail, `typeMatched` stays false and the contact is
                            // dropped.
                            if (checkType) {
                                boolean typeMatched = false;
                                if (extKeys.length > 1) {
                                    Matcher companyMatch = companyPattern.matcher(extKeys[1]);
                                    Matcher homeMatch = homePattern.matcher(extKeys[1]);
                                    Matcher mobileMatch = mobileTypePattern.matcher(extKeys[1]);
                                    typeMatched = (companyMatch.matches() && currentItem.getType() == 3)
                                            || (homeMatch.matches() && currentItem.getType() == 1)
                                            || (mobileMatch.matches() && currentItem.getType() == 2);
                                }
                                if (!typeMatched) {
                                    percent = 0;
                                }
                            }
                        }
                    }
                    // A contact whose name length equals the query, or equals `extKeys[0]`, only
                    // ever goes to `totalItems`, and only once; it never reaches `partItems`.
                    if (currentItem.getName().length() == name.length() || (extKeys != null && extKeys.length > 0 && extKeys[0].length() == currentItem.getName().length())) {
                        if (percent >= 0.8f && !totalItems.contains(currentItem)) {
                            totalItems.add(currentItem);
                        }
                        continue;
                    }
                    if (!(percent >= 0.8f) || totalItems.contains(currentItem)) {
                        continue;
                    }

                } else {
                    // Non-TXZ path: only the name score counts. Equal length goes to `totalItems`,
                    // and any other pass goes to `partItems`.
                    percent = currentItem.getNameUnit().containPinyin(nameUnit);
                    if (!(percent >= 0.8)) {
                        continue;
                    }
                    if (currentItem.getName().length() == name.length()) {
                        totalItems.add(currentItem);
                        continue;
                    }
                }
                partItems.add(currentItem);
            }
            L.d(TAG, "allSpeechItems  size == " + contactItems.size() + ", name = " + name + ", totalItems = " + totalItems + ", partItems = " + partItems);


            // Candidate choice: if any full-length matches exist, those whose length equals the
            // query are kept and may be reordered. Otherwise all full-length matches are used, and
            // if there are none, the partial matches. On the TXZ path a contact can be in
            // `totalItems` only because it matched `extKeys[0]` in length, which is why this
            // second length filter exists.
            ArrayList<PhoneSpeechItem> fullNameEqualItems = new ArrayList<>();
            if (totalItems.size() > 0) {
                for(PhoneSpeechItem item : totalItems){
                    if(item.getName().length() == name.length()){
                        fullNameEqualItems.add(item);
                    }
                }
                if (fullNameEqualItems.size() > 0 && context != null) {
                    // Reordering by call history runs only for 2 to 9 equal-length matches, so a
                    // single match or a large list keeps contact order.
                    if(fullNameEqualItems.size() > 1 && fullNameEqualItems.size() < 10){
                        try {
                            PhoneSpeechItem maxItem = null;
                            long maxTime = 0;
                            for (PhoneSpeechItem currentItem : fullNameEqualItems) {
                                // Reads the call-log dates for rows with this exact number and
                                // cached name, newest first. Single quotes are doubled so a name
                                // like "O'Neil" stays inside the string literal of the selection.
                                try (Cursor cs = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                                        new String[]{CallLog.Calls.DATE},
                                        CallLog.Calls.NUMBER + " = '" + currentItem.getNumber().replace("'", "''") + "' and " + CallLog.Calls.CACHED_NAME + " = '" + currentItem.getName().replace("'", "''") + "'"
                                        , null,
                                        CallLog.Calls.DATE + " DESC")) {
                                    if(cs != null && cs.getCount() > 0){
                                        cs.moveToPosition(0);
                                        // The first row is the newest call. The contact with the
                                        // latest call moves to the front, and the rest keep their
                                        // order; for example, dates 100 and 250 put the 250
                                        // contact first, and contacts with no log rows never win.
                                        long currentTime = Long.parseLong(cs.getString(cs.getColumnIndex(CallLog.Calls.DATE)));
                                        if(currentTime > maxTime){
                                            maxTime = currentTime;
                                            maxItem = currentItem;
                                        }
                                    }
                                }
                            }
                            if(maxItem != null){
                                fullNameEqualItems.remove(maxItem);
                                fullNameEqualItems.add(0,maxItem);
                            }
                        }catch (Throwable e){
                            L.e(TAG, e);
                        }
                    }
                    candidateItems = fullNameEqualItems;
                    L.d(TAG, "fullNameEqualItems" + candidateItems.size());
                }else {
                    candidateItems = totalItems;
                    L.d(TAG, "totalItems" + candidateItems.size());
                }
            } else {
                candidateItems = partItems;
                L.d(TAG, "partItems" + candidateItems.size());
            }
            // `executePhoneResult` gets the same list object just stored in `candidateItems`, so
            // its later filters over `candidateItems` see these matches.
            executePhoneResult(result, text, candidateItems, tele_type, type, name);
            result.clearXFSession = true;
            return result;
        }
    }

    /**
     * Private; `getsInstance` is the only creator and also sets `instance`. Contacts load on a
     * pool thread, and `contactsReady` tells queries when that is done.
     */
    private SlaverPhone(Context text) {
        this.context = text.getApplicationContext();
        instance = this;
        // The handler is made at the app's start; with the permission already given the contacts
        // are read then, not only after a permission request.
        if (PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CONTACTS)) {
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(this::initPhoneContact);
        }
    }

    /**
     * Counts failed lookups. The first failure keeps the caller's prompt. From the second on, the
     * prompt names the contact (or uses the generic text when the name is empty) and the dialog
     * exits.
     */
    private void handleUnfoundPhone(SlaverPhoneResult result, String name) {
        unFoundTimes++;
        if (unFoundTimes >= 2) {
            result.ttsString = !TextUtils.isEmpty(name) ?
                    MainApplication.getInstance().getString(R.string.speech_unknow_phone_for_twice).replace("###", name) :
                    MainApplication.getInstance().getString(R.string.speech_unknow_address_twice);
            result.resultCode = ProcessResultCode.Exit;
        }
    }


    /**
     * Lazily creates the singleton with the application instance on the first call.
     */
    public static SlaverPhone getsInstance() {
        if (instance == null) {
            instance = new SlaverPhone(MainApplication.getInstance());
        }
        return instance;
    }



    @Override
    public String getStatFriendlyName() {
        return "电话";
    }

    @Override
    public String denyAllResult() {
        SRData data = new SRData();
        data.setRawText("打电话");
        SRData.ASR_Result asr_result = new SRData.ASR_Result();
        SRData.ResultObject resultObject = new SRData.ResultObject();
        asr_result.setFocus("telephone");
        SRData.Action action = new SRData.Action();
        action.setOperation("call");
        asr_result.setAction(action);
        asr_result.setResultObject(resultObject);
        data.setResult(asr_result);
        keepSRData = data;
        return context.getString(R.string.please_tell_me_who);
    }

    /**
     * Resolves a turn while a pick list is shown. The order is: unrecognized speech, spoken
     * ordinal, first/last, recognizer serial, next/previous page, carrier word, then a name or
     * number fragment. Only some steps return, so a later match can overwrite what an earlier step
     * wrote.
     */
    public void executePhoneMultiSelect(SlaverPhoneResult result, SRData keepSRData) {
        int index;
        String text = keepSRData.getRawText();
        if (keepSRData.getASRError() == 0 && !TextUtils.isEmpty(text)
                && !TextUtils.isEmpty(text.replaceAll("\\.", ""))) {
            // recognized, go on with the selection below
        } else {
            // Empty text or an ASR error counts toward `mSelectTimes`: the first miss gets a retry
            // prompt and the second exits.
            mSelectTimes++;
            if (mSelectTimes == 1) {
                // 代表第一次选择无法识别
                result.ttsString = RandomStringUtils.getSpeechNotRecognized(MainApplication.getInstance(), 0);
            } else if (mSelectTimes >= 2) {
                // 代表第二次选择无法识别
                result.ttsString = RandomStringUtils.getSpeechNotRecognized(MainApplication.getInstance(), 1);
                result.resultCode = ProcessResultCode.Exit;
            }
            return;
        }
        if (candidateItems == null || candidateItems.size() == 0) return;
        // A positive ordinal within range selects that entry, counted from 1. An ordinal of 0 or
        // past the end gives the out-of-range prompt, and a negative value skips both. Neither
        // case returns, so the checks below still run.
        index = SpeechUtils.getMulSelIndexFromText(text);
        if (index > 0 && index <= candidateItems.size()) {
            selectedItem = candidateItems.get(index - 1);
            result.selectIndex = index - 1;
            result.ttsString = getMulSelectString();
            result.switchEasyConnect = true;
            result.resultCode = ProcessResultCode.Succeed;
        } else if (index >= 0) {
            result.ttsString = getSizeOutOfRangeString(context, candidateItems.size());
            result.resultCode = ProcessResultCode.TTS;
        }
        Matcher mso = SpeechUtils.select_first_pattern.matcher(keepSRData.getRawText());
        Matcher msl = SpeechUtils.select_last_pattern.matcher(keepSRData.getRawText());
        Matcher msn = SpeechUtils.next_page_pattern.matcher(keepSRData.getRawText());
        Matcher msp = SpeechUtils.prev_page_pattern.matcher(keepSRData.getRawText());
        if (mso.matches()) {
            selectedItem = candidateItems.get(0);
            result.selectIndex = 0;
            if (selectedItem != null)
                result.ttsString = getMulSelectString();
            result.resultCode = ProcessResultCode.Succeed;
            return;
        }
        if (msl.matches()) {
            selectedItem = candidateItems.get(candidateItems.size() - 1);
            result.selectIndex = candidateItems.size() - 1;
            if (selectedItem != null)
                result.ttsString = getMulSelectString();
            result.resultCode = ProcessResultCode.Succeed;
            return;
        }

        // A positive serial counts from the front, so 2 picks index 1. A zero or negative serial
        // counts from the end, so -2 with five items picks index 3. Zero fails the range test and
        // gives the out-of-range prompt.
        String idx = keepSRData.getResult().getResultObject().getSerial();
        if (!TextUtils.isEmpty(idx)) {
            int absIndex = Integer.parseInt(idx);
            if (absIndex > 0) {
                if (candidateItems != null) {
                    if (absIndex <= candidateItems.size()) {
                        selectedItem = candidateItems.get(absIndex - 1);
                        result.selectIndex = absIndex - 1;
                        if (selectedItem != null)
                            result.ttsString = getMulSelectString();
                        result.resultCode = ProcessResultCode.Succeed;
                        return;
                    } else {
                        result.ttsString = getSizeOutOfRangeString(context, candidateItems.size());
                        result.resultCode = ProcessResultCode.TTS;
                    }
                }
            } else {
                if (candidateItems != null) {
                    if (Math.abs(absIndex) > 0 && Math.abs(absIndex) <= candidateItems.size()) {
                        selectedItem = candidateItems.get(candidateItems.size() - Math.abs(absIndex));
                        result.selectIndex = candidateItems.size() - Math.abs(absIndex);
                        if (selectedItem != null)
                            result.ttsString = getMulSelectString();
                        result.resultCode = ProcessResultCode.Succeed;
                        return;
                    } else {
                        result.ttsString = getSizeOutOfRangeString(context, candidateItems.size());
                        result.resultCode = ProcessResultCode.TTS;
                    }
                }
            }
        }
        // Paging returns MultiRefresh with page +1 or -1 and leaves `candidateItems` as it is.
        if (msn.matches()) {
            if (candidateItems != null) {
                result.resultCode = ProcessResultCode.MultiRefresh;
                result.switchEasyConnect = true;
                result.page = 1;
                return;
            }
        }
        if (msp.matches()) {
            if (candidateItems != null) {
                result.resultCode = ProcessResultCode.MultiRefresh;
                result.switchEasyConnect = true;
                result.page = -1;
                return;
            }
        }
        // The key is the address part of the text, or the whole text when none is found. An exact
        // carrier word filters by carrier code: one hit selects it, several replace the list, and
        // none returns with the result as it was.
        String addressKey = SpeechUtils.getNaviAddressKey(keepSRData.getRawText());
        if (TextUtils.isEmpty(addressKey)) addressKey = keepSRData.getRawText();
        int teleType = getTeleType(addressKey);
        if (teleType != -1) {
            List<PhoneSpeechItem> items = new ArrayList<>();
            for (int i = 0; i < candidateItems.size(); i++) {
                PhoneSpeechItem item = candidateItems.get(i);
                if (item.getTele_type() == teleType) {
                    items.add(item);
                    lastMatchIndex = i;
                }
            }
            if (items.size() == 0) return;
            if (items.size() == 1) {
                selectedItem = items.get(0);
                result.selectIndex = lastMatchIndex;
                if (selectedItem != null)
                    result.ttsString = getMulSelectString();
                result.resultCode = ProcessResultCode.Succeed;
            } else {
                candidateItems = items;
                result.object = candidateItems;
                result.switchEasyConnect = true;
                result.resultCode = ProcessResultCode.MultiSelect;
            }
            return;
        }

        // Otherwise an item is kept if the key's pinyin is fully contained (score 1) in its number
        // or name, or if the key is a plain substring of the number. For example, "5678" keeps
        // "13812345678".
        PinyinMatchUnit unit = new PinyinMatchUnit(addressKey, true);
        List<PhoneSpeechItem> items = new ArrayList<>();
        for (int i = 0; i < candidateItems.size(); i++) {
            PhoneSpeechItem item = candidateItems.get(i);
            if (item == null) continue;
            double numberMatch = new PinyinMatchUnit(item.getNumber()).containPinyin(unit);
            double nameMatch = item.getNameUnit().containPinyin(unit);
            if (numberMatch == 1 || nameMatch == 1 || (item.getNumber() != null && item.getNumber().contains(addressKey))) {
                items.add(item);
                lastMatchIndex = i;
            }
        }
        if (items.size() == 0) return;
        if (items.size() == 1) {
            selectedItem = items.get(0);
            result.selectIndex = lastMatchIndex;
            if (selectedItem != null)
                result.ttsString = getMulSelectString();
            result.resultCode = ProcessResultCode.Succeed;
        } else {
            candidateItems = items;
            result.object = candidateItems;
            result.switchEasyConnect = true;
            result.resultCode = ProcessResultCode.MultiSelect;
        }
    }

    /**
     * Turns the matched items into a reply. A single item is dialed, or held as pending when its
     * carrier or number head differs from what was asked. Several items are dialed at once,
     * filtered, or shown as a pick list.
     */
    public void executePhoneResult(SlaverPhoneResult result, String text, List<PhoneSpeechItem> items, int tele_type, String type, String name) {
        if (items == null || items.size() == 0) {
            // No match names the spoken contact in the prompt and counts toward the two-failure
            // exit in `handleUnfoundPhone`.
            result.ttsString = MainApplication.getInstance().getString(R.string.speech_unknow_phone).replace("###", name);
            result.resultCode = ProcessResultCode.TTS_With_NotSure;
            handleUnfoundPhone(result, name);
            return;
        }
        // When NI voice is supported and the POI pick list is not shown on it, only the first item
        // is kept, so the single-item path below always runs.
        if (supportNiVoice() && !KeyConfig.sdkConfig().isShowPoiSelectOnNi()) {
            if (items.size() > 0) {
                items = items.subList(0, 1);
            }
        }
        if (items.size() == 1) {
            // A requested carrier that matches the number's carrier dials at once. A mismatch
            // stores the item as pending and asks for confirmation, with the carrier word in the
            // prompt.
            if (tele_type != -1) {
                String tp;
                int t = items.get(0).getTele_type();
                PhoneSpeechItem item = items.get(0);
                if (t == tele_type) {
                    selectedItem = item;
                    if (selectedItem != null) {
                        result.ttsString = context != null ? context.getString(R.string.speech_understand_call) : "即将打电话给";
                        result.ttsString += selectedItem.getName();
                    }
                    result.resultCode = ProcessResultCode.Succeed;
                    result.switchEasyConnect = false;
                    return;
                } else {
                    pendingItem = item;
                    tp = "联通";
                    if (candidateItems != null) {
                        int firstTeleType = candidateItems.get(0).getTele_type();
                        tp = firstTeleType == 0 ? "移动" : tele_type == 1 ? "联通" : "电信";
                        result.ttsString = (context != null ? context.getString(R.string.speech_understand_call_tele) : "找到###$$$的号码,确定拨打吗?")
                                .replace("###", candidateItems.get(0).getName()).replace("$$$", tp);
                    }

                }
                result.resultCode = ProcessResultCode.TTS_With_NotSure;
            } else if (!TextUtils.isEmpty(type)) {
                // A requested number head that matches dials at once. Otherwise the prompt quotes
                // the contact's real first three digits, for example "138" when "139" was asked,
                // and waits for a yes/no.
                if (items.get(0).getNumber().startsWith(type)) {
                    selectedItem = items.get(0);
                    if (selectedItem != null) {
                        result.ttsString = context != null ? context.getString(R.string.speech_understand_call) : "即将打电话给";
                        result.ttsString += selectedItem.getName();
                    }
                    result.resultCode = ProcessResultCode.Succeed;
                    result.switchEasyConnect = false;
                } else {
                    pendingItem = items.get(0);
                    result.ttsString = (context != null ? context.getString(R.string.speech_understand_call_head) : "找到###$$$的号码,确定拨打吗?")
                            .replace("###", name).replace("$$$", items.get(0).getNumber().substring(0, 3));
                    result.resultCode = ProcessResultCode.TTS_With_NotSure;
                }
            } else {
                selectedItem = items.get(0);
                if (selectedItem != null) {
                    result.ttsString = context != null ? context.getString(R.string.speech_understand_call) : "即将打电话给";
                    result.ttsString += selectedItem.getName();
                }
                result.resultCode = ProcessResultCode.Succeed;
                result.switchEasyConnect = false;
            }
        } else {
            // Several matches with no carrier and no head: an immediate-action word in the text
            // dials the first (most recently called) match. Otherwise the list is offered for
            // picking.
            if (tele_type == -1) {
                if (TextUtils.isEmpty(type)) {
                    Matcher m = SpeechUtils.immediate_action_pattern.matcher(text);
                    if (m.find()) {
                        result.object = items.get(0);
                        selectedItem = items.get(0);
                        if (selectedItem != null) {
                            result.ttsString = context != null ? context.getString(R.string.speech_understand_call) : "即将打电话给";
                            result.ttsString += selectedItem.getName();
                        }
                        result.resultCode = ProcessResultCode.Succeed;
                        result.switchEasyConnect = false;
                    } else {
                        result.object = items;
                        result.switchEasyConnect = true;
                        result.resultCode = ProcessResultCode.MultiSelect;
                    }
                } else {
                    // With a number head, `candidateItems` is filtered by prefix. No hit keeps the
                    // full list with a "no such number" prompt, one hit dials, and more replace
                    // the list.
                    if (candidateItems != null) {
                        ArrayList<PhoneSpeechItem> arrayList = new ArrayList<>();
                        for (PhoneSpeechItem item : candidateItems) {
                            if (item.getNumber().startsWith(type)) {
                                arrayList.add(item);
                            }
                        }
                        if (arrayList.size() == 0) {
                            result.ttsString = (context != null ? context.getString(R.string.speech_understand_call_head_multi) : "###没有$$$的号码,请说第几个或取消")
                                    .replace("###", name).replace("$$$", type);
                            result.object = candidateItems;
                            result.switchEasyConnect = true;
                            result.resultCode = ProcessResultCode.MultiSelect;
                            return;
                        }
                        if (arrayList.size() == 1) {
                            selectedItem = arrayList.get(0);
                            if (selectedItem != null) {
                                result.ttsString = context != null ? context.getString(R.string.speech_understand_call) : "即将打电话给";
                                result.ttsString += selectedItem.getName();
                            }
                            result.resultCode = ProcessResultCode.Succeed;
                            result.switchEasyConnect = false;
                        } else {
                            candidateItems = arrayList;
                            result.object = candidateItems;
                            result.switchEasyConnect = true;
                            result.resultCode = ProcessResultCode.MultiSelect;
                        }
                    }
                }
            } else {
                // With a carrier, the same three-way filter runs on carrier codes. On no hit,
                // `switchEasyConnect` is not set, unlike in the head case.
                if (candidateItems != null) {
                    ArrayList<PhoneSpeechItem> arrayList = new ArrayList<>();
                    for (PhoneSpeechItem item : candidateItems) {
                        if (item.getTele_type() == tele_type) {
                            arrayList.add(item);
                        }
                    }
                    if (arrayList.size() == 0) {
                        String tp = "联通";
                        tp = tele_type == 0 ? "移动" : tele_type == 1 ? "联通" : "电信";
                        result.ttsString = (context != null ? context.getString(R.string.speech_understand_call_tele_multi) : "###没有$$$的号码,请说第几个或取消")
                                .replace("###", name).replace("$$$", tp);
                        result.object = candidateItems;
                        result.resultCode = ProcessResultCode.MultiSelect;
                    } else if (arrayList.size() == 1) {
                        selectedItem = arrayList.get(0);
                        if (selectedItem != null) {
                            result.ttsString = context != null ? context.getString(R.string.speech_understand_call) : "即将打电话给";
                            result.ttsString += selectedItem.getName();
                        }
                        result.resultCode = ProcessResultCode.Succeed;
                        result.switchEasyConnect = false;
                    } else {
                        candidateItems = arrayList;
                        result.object = candidateItems;
                        result.switchEasyConnect = true;
                        result.resultCode = ProcessResultCode.MultiSelect;
                    }
                }
            }
        }
    }

    /**
     * Reverse lookup used for directly spoken numbers, matching the whole number ignoring case. It
     * builds the cache only when it is null, without contact types, and returns "" when no contact
     * has the number.
     */
    public String findNameByNumber(String code) {
        if (contactItems == null) {
            contactItems = new ArrayList<>();
            List<CustomContact> contacts = CustomContactsHelper.getInstance().getCustomContactList();
            if (contacts.size() == 0) {
                return "";
            }
            for (int i = 0; i < contacts.size(); i++) {
                CustomContact contact = contacts.get(i);
                PhoneSpeechItem item = new PhoneSpeechItem();
                item.setName(contact.getName());
                item.setNumber(contact.getNumber());
                item.setNameUnit(new PinyinMatchUnit(item.getName()));
                item.setTele_type(getTeleTypeByNumber(item.getNumber()));
                contactItems.add(item);
            }
        }
        for (PhoneSpeechItem item : contactItems) {
            if (item != null && code.equalsIgnoreCase(item.getNumber())) {
                return item.getName();
            }
        }
        return "";
    }


    @Override
    public String getHelpTips(boolean isMultiSelect) {
        return context.getString(R.string.speech_idle_call);
    }


    /**
     * Maps the three carrier words to 1, 0 and 2. Any other text, including null, gives -1,
     * meaning "no carrier".
     */
    public int getTeleType(String typeName) {
        int type = -1;
        if ("联通".equalsIgnoreCase(typeName)) type = 1;
        else if ("移动".equalsIgnoreCase(typeName)) type = 0;
        else if ("电信".equalsIgnoreCase(typeName)) type = 2;
        return type;
    }

    /**
     * Reads the first three digits against the prefix tables. For example, "13812345678" starts
     * with "138", which is in `mobilePrefixes`, so it returns 0. A number with a leading "+" or an
     * area code matches no prefix and gives -1.
     */
    public int getTeleTypeByNumber(String number) {
        for (String prefix : mobilePrefixes) {
            if (number.startsWith(prefix)) return 0;
        }
        for (String prefix : unicomPrefixes) {
            if (number.startsWith(prefix)) return 1;
        }
        for (String prefix : telecomPrefixes) {
            if (number.startsWith(prefix)) return 2;
        }
        return -1;
    }

    /**
     * Rebuilds the contact cache from `CustomContactsHelper`, skipping entries that `contains`
     * finds equal to one already added. The loop stops early when the application is exiting.
     * `contactsReady` is set in finally, so an empty list or a failure still ends the "syncing"
     * state.
     */
    public void initPhoneContact() {
        try {
            if (contactItems == null) {
                contactItems = new ArrayList<>();
            }
            contactItems.clear();
            List<CustomContact> contacts = CustomContactsHelper.getInstance().getCustomContactList();
            if (contacts.size() == 0) {
                return;
            }
            long startTime = System.currentTimeMillis();
            for (int i = 0; i < contacts.size(); i++) {
                if (CBThreadPoolExecutor.isApplicationExit()) break;
                CustomContact contact = contacts.get(i);
                PhoneSpeechItem item = new PhoneSpeechItem();
                item.setName(contact.getName());
                item.setNumber(contact.getNumber());
                item.setNameUnit(new PinyinMatchUnit(item.getName()));
                item.setTele_type(getTeleTypeByNumber(item.getNumber()));
                item.setType(contact.getType());
                if (!contactItems.contains(item)) contactItems.add(item);
            }

            long endTime = System.currentTimeMillis();
            L.d(getStatFriendlyName(), "init contact cost:" + (endTime - startTime) + ",size :" + contactItems.size());
        } finally {
            contactsReady = true;
        }
    }

    /**
     * Permission values are single bits, so several can be ORed into `permissionAction`. MIX (-1)
     * is only ever stored in `phoneAction` and never ORed, and CALL (0) means no permission is
     * missing.
     */
    public enum PhoneAction {
        CALL(0),
        REQUEST_PERMISSION_READ_CONTACTS(1),
        REQUEST_PERMISSION_CALL_PHONE(1 << 1),
        REQUEST_PERMISSION_READ_PHONE_STATE(1 << 2),
        REQUEST_PERMISSION_CONNECT_BLUETOOTH(1 << 3),
        REQUEST_PERMISSION_MIX(-1);

        final int value;

        PhoneAction(int i) {
            this.value = i;
        }
    }

    /**
     * An inner class, so `doAction` reads and clears the outer `selectedItem` and uses the outer
     * `context` and `customItem`.
     */
    public class SlaverPhoneResult extends ProcessResult {
        public ProcessResultCode resultCode = ProcessResultCode.None;
        public Object object;
        public int selectIndex = 0;
        public int page = 0;
        public String ttsString;
        /**
         * Defaults to true; callers can change it through `setExit`.
         */
        private boolean exit = true;
        public int permissionAction;
        public SlaverPhone.PhoneAction phoneAction = PhoneAction.CALL;

        @Override
        public boolean isCallPhone() {
            return true;
        }

        @Override
        public ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public String getTTS() {
            return ttsString;
        }

        @Override
        public boolean switchECFront() {
            return switchEasyConnect;
        }

        @Override
        public Object getObject() {
            return object;
        }

        /**
         * Runs after the reply is spoken. CALL dials `selectedItem`. Each single-permission action
         * starts its own check by type number, and MIX starts a combined request built from the
         * `permissionAction` bits.
         */
        @Override
        public void doAction() {
            /**
             * 打开电话
             */
            if (phoneAction == PhoneAction.CALL) {
                // A call needs a SIM and either Bluetooth calling with a connected headset or the
                // CALL_PHONE permission; `&&` binds tighter than `||` inside the parentheses.
                boolean isCanCall = false;
                if (selectedItem != null && !TextUtils.isEmpty(selectedItem.getNumber())) {
                    PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                    isCanCall = PhoneUtils.hasSim(context) && (pxcForCar.isSupportBTCall() && BluetoothUtil.isBlueToothHeadsetConnected()
                            || PermissionChecker.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PermissionChecker.PERMISSION_GRANTED);
                }
                // Music is paused only for a call that can go through. After 5000 ms it is
                // resumed, but only if no call is active and the player reports that it cannot
                // play.
                if (isCanCall && VoicePresenter.getPresenter().isAlive()) {
                    MusicPlayerStatusManager.getInstance(context).pausePlayByPHONE();
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
                        boolean isInPhoneCallState = PhoneListenerUtils.getInstance(context).isInPhoneCallState();
                        boolean canPlay = MusicPlayerStatusManager.getInstance(context).canPlay();
                        L.d(TAG, "resumePlayByPHONE isPhoneCallState = " + isInPhoneCallState + ", canPlay = " + canPlay);
                        if (!isInPhoneCallState && !canPlay) {
                            MusicPlayerStatusManager.getInstance(context).resumePlayByPHONE();
                        }
                    }, 5000);
                }

                // Stand configurations wait 500 ms before dialing; the others dial without delay.
                int time = 0;
                if (Config.isStand()) {
                    time = 500;
                    L.d(TAG, "call after 500ms ");
                }
                CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> CBThreadPoolExecutor.runOnMainThread(() -> {
                    // `selectedItem` is read again on the main thread when the task runs and
                    // cleared after dialing, so a repeated run does not call twice. A connected
                    // Bluetooth-call client is also told to open its phone screen.
                    if (selectedItem != null) {
                        L.d(TAG, "call phone number = " + selectedItem.getNumber());
                        PhoneUtils.slaveCallPhone(context, selectedItem.getName(), selectedItem.getNumber());
                        selectedItem = null;
                        if (BlueToothPhoneTools.isClientSupportBTCall() && BlueToothPhoneTools.isClientConnected()) {
                            PXCService.getInstance(context).getPXCForCar().addSendCmdIfConnected(new ECP_P2C_OPEN_BLUETOOTH_PHONE(MainApplication.getInstance()));
                        }
                    }
                }), time);
            } else if (phoneAction == PhoneAction.REQUEST_PERMISSION_READ_PHONE_STATE) {
                PermissionCheck.startCheckPermission(14);
            } else if (phoneAction == PhoneAction.REQUEST_PERMISSION_CALL_PHONE) {
                PermissionCheck.startCheckPermission(5);
            } else if (phoneAction == PhoneAction.REQUEST_PERMISSION_READ_CONTACTS) {
                // Once contacts access is granted, the cache is rebuilt in the callback and the
                // TXZ tool reloads its contacts, so the next query can match names.
                PermissionCheck.startCheckPermission(4, grant -> {
                    if (grant) {
                        speakOpenBluetoothHint();
                        initPhoneContact();
                        if(EngineManager.isTxz()){
                            txzTools.initContact();
                        }
                    }
                });
            } else if (phoneAction == PhoneAction.REQUEST_PERMISSION_CONNECT_BLUETOOTH) {
                PermissionCheck.startCheckPermission(11, grant -> {
                    L.d(TAG, "bluetooth connect permission grant = " + grant);
                    if (grant) {
                        speakOpenBluetoothHint();
                    }
                });
            } else if (phoneAction == PhoneAction.REQUEST_PERMISSION_MIX) {
                requestMixPermissions();
            }
        }

        /**
         * Builds one request list from the bits in `permissionAction`, in the order Bluetooth
         * connect, contacts, call, phone state, using the same type numbers as the single
         * requests. For example, a value of 9 requests Bluetooth connect and contacts. The
         * listener checks the actual grant state of each permission rather than the single `grant`
         * flag.
         */
        private void requestMixPermissions() {
            List fennoRaPermissionList = new ArrayList<>();
            boolean isPermissionOfBluetoothConnect = (permissionAction & PhoneAction.REQUEST_PERMISSION_CONNECT_BLUETOOTH.value) == PhoneAction.REQUEST_PERMISSION_CONNECT_BLUETOOTH.value;
            if (isPermissionOfBluetoothConnect) {
                fennoRaPermissionList.add(CheckingPermissionEntityUtils.getCheckingPermissionFromType(context, 11));
            }
            boolean isPermissionOfReadContacts = (permissionAction & PhoneAction.REQUEST_PERMISSION_READ_CONTACTS.value) == PhoneAction.REQUEST_PERMISSION_READ_CONTACTS.value;
            if (isPermissionOfReadContacts) {
                fennoRaPermissionList.add(CheckingPermissionEntityUtils.getCheckingPermissionFromType(context, 4));
            }
            boolean isPermissionOfCallPhone = (permissionAction & PhoneAction.REQUEST_PERMISSION_CALL_PHONE.value) == PhoneAction.REQUEST_PERMISSION_CALL_PHONE.value;
            if (isPermissionOfCallPhone) {
                fennoRaPermissionList.add(CheckingPermissionEntityUtils.getCheckingPermissionFromType(context, 5));
            }
            boolean isPermissionOfReadPhoneState = (permissionAction & PhoneAction.REQUEST_PERMISSION_READ_PHONE_STATE.value) == PhoneAction.REQUEST_PERMISSION_READ_PHONE_STATE.value;
            if (isPermissionOfReadPhoneState) {
                fennoRaPermissionList.add(CheckingPermissionEntityUtils.getCheckingPermissionFromType(context, 14));
            }
            PermissionCheck.RequestResultListener resultListener = grant -> {
                if (isPermissionOfReadContacts) {
                    if (PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CONTACTS)) {
                        L.d(TAG, "mix init !");
                        speakOpenBluetoothHint();
                        initPhoneContact();
                        if(EngineManager.isTxz()){
                            txzTools.initContact();
                        }
                    }
                }
                if (isPermissionOfReadPhoneState) {
                    if (PermissionCheck.checkPermissionGrant(Manifest.permission.READ_PHONE_STATE)) {
                        // A granted phone-state permission starts the call-state listener that the
                        // music-resume check in `doAction` depends on.
                        PhoneListenerUtils.getInstance(context).startListen();
                    }
                }
            };
            PermissionCheck.checkFennoRaPermissions(fennoRaPermissionList, resultListener);
        }

        /**
         * Hands the hint to `runOnVoiceDestroy`. When it runs, it speaks the "open Bluetooth"
         * prompt only for a client that supports Bluetooth calls but is not connected.
         */
        private void speakOpenBluetoothHint() {
            runOnVoiceDestroy(() -> {
                if (!BlueToothPhoneTools.isClientConnected() && BlueToothPhoneTools.isClientSupportBTCall()) {
                    TTSPresenter.getPresenter(context).directionSpeak(context.getString(R.string.open_bluetooth_title));
                }
            });
        }

        @Override
        public SpeechConstant.CustomItem getCustomItem() {
            return customItem;
        }

        @Override
        public int getSelectedIndexFromDialog() {
            // Index into `candidateItems` chosen on this turn, or 0 by default.
            return selectIndex;
        }

        @Override
        public boolean isExit() {
            return exit;
        }

        public void setExit(boolean exit) {
            this.exit = exit;
        }

        @Override
        public int getRefreshPage() {
            // +1 or -1 on a paging request, 0 otherwise.
            return page;
        }
    }




    /**
     * Cached row views for the pick-list adapter, stored as the row view's tag.
     */
    class ViewHolder {
        TextView indexView;
        TextView nameView;
        TextView numberView;
    }

    /**
     * Row binder and colors for the on-screen number list. Each row shows its 1-based position,
     * the entry title and the entry description.
     */
    SpeechConstant.CustomItem customItem = new SpeechConstant.CustomItem() {
        @Override
        public View bindView(Context context, SpeechConstant.ItemEntry entry, int position, View convertView) {
            ViewHolder vh ;
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_speech_multi_number,null);
                vh = new ViewHolder();
                convertView.setTag(vh);
            }else {
                vh = (ViewHolder) convertView.getTag();
            }
            // The three views are looked up again on every bind, so a reused row uses the same
            // lookups as a new one.
            vh.indexView = (TextView)convertView.findViewById(R.id.tv_number_index);
            vh.nameView = (TextView)convertView.findViewById(R.id.tv_number_name);
            vh.numberView = (TextView)convertView.findViewById(R.id.tv_number_number);
            vh.indexView.setText(String.valueOf(position + 1));
            vh.nameView.setText(entry.getTitle());
            vh.numberView.setText(entry.getDescription());
            return convertView;
        }

        @Override
        public Drawable getMirrorItemBackGroundColor(Context context) {
            return context.getResources().getDrawable(R.drawable.selector_mirror_speech_phone_center);
        }

        @Override
        public int getMirrorItemSelectedColor(Context context) {
            return context.getResources().getColor(R.color.color_4caf50);
        }

        @Override
        public void setSelectIndex(int index) {
            super.setSelectIndex(index);
            // The selection is forwarded to the engine UI only when the index does not exceed the
            // current candidate count.
            if(index <= candidateItems.size()){
                EngineManager.getEngine().uIBridgeManager().selectItem(index);
            }
        }
    };


    @Override
    public float getProcessCertainty(SRData srData) {
        // A "telephone" focus gives this handler 0.8 certainty, and any other focus gives 0.
        if ("telephone".equalsIgnoreCase(srData.getFocus())) {
            return 0.8f;
        }
        return 0f;
    }


    @Override
    public SpeechSource getSource() {
        return SpeechSource.PHONE;
    }

    @Override
    public IBaseController initSlaverTools() {
        if(txzTools == null){
            txzTools = new TxzPhoneTools();
            txzTools.setActionListener(new TxzPhoneTools.PhoneActionListener() {
                @Override
                public List<PhoneSpeechItem> searchPhoneNumber(String rawText, String[] xfKey, String xfCode, String head, String tail) {
                    SlaverPhoneResult result = new SlaverPhoneResult();
                    querySpeechItems(result, rawText, -1, "", rawText, xfKey, xfCode, head, tail);
                    return candidateItems;
                }

                @Override
                public SlaverPhoneResult getResult() {
                    return new SlaverPhoneResult();
                }

                @Override
                public void setSelectPhone(String phone) {
                    selectedItem = null;
                    if (candidateItems != null) {
                        for (PhoneSpeechItem item : candidateItems) {
                            if (item == null) continue;
                            if (phone != null && phone.equals(item.getNumber())) {
                                selectedItem = item;
                                break;
                            }
                        }
                    }
                    if (selectedItem == null) {
                        selectedItem = new PhoneSpeechItem();
                        selectedItem.setNumber(phone);
                    }
                }

                @Override
                public List<CustomContact> getAllContacts() {
                    return CustomContactsHelper.getInstance().getCustomContactList();
                }

                @Override
                public boolean isAsking() {
                    return asking;
                }

                @Override
                public void setAsk(boolean ask) {
                    asking = ask;
                }
            });
        }
        return txzTools;
    }

    @Override
    public int isConflictWord(boolean isMulSelect, String text) {
        Matcher callLogMatcher = callLogPattern.matcher(text);
        if (callLogMatcher.matches()) {
            return 3;
        }
        Matcher callRecordMatcher = callRecordPattern.matcher(text);
        if (callRecordMatcher.matches()) {
            return 3;
        }
        Matcher bluetoothPhoneMatcher = bluetoothPhonePattern.matcher(text);
        if (bluetoothPhoneMatcher.matches()) {
            return 3;
        }

        Matcher confirmMatcher = confirmPattern.matcher(text);
        Matcher cancelMatcher = cancelPattern.matcher(text);
        if (confirmMatcher.matches() || cancelMatcher.matches()) {
            return asking ? 4 : 2;
        }
        return super.isConflictWord(isMulSelect, text);
    }

    @Override
    public void newSession() {
        super.newSession();
        if(txzTools != null){
            txzTools.newSession();
        }
        candidateItems = null;
        selectedItem = null;
        pendingItem = null;
        lastMatchIndex = 0;
    }

    @Override
    public boolean supportKeepContext() {
        return true;
    }

    @Override
    public String switchContext() {
        SRData data = new SRData();
        data.setRawText("打电话");
        SRData.ASR_Result asr_result = new SRData.ASR_Result();
        SRData.ResultObject resultObject = new SRData.ResultObject();
        asr_result.setFocus("telephone");
        SRData.Action action = new SRData.Action();
        action.setOperation("call");
        asr_result.setAction(action);
        asr_result.setResultObject(resultObject);
        data.setResult(asr_result);
        keepSRData = data;
        return context.getString(R.string.speech_welcome_phone_desc);
    }
}
