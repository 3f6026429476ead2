/*
 * Keeps map license state per platform: licenses read from disk or fetched from the server are
 * held in memory under their license key, and callers learn through queued callbacks whether
 * platform 1 or platform 0 is activated. activeMap and registerActiveCallBack queue an
 * ActivateCallBackImpl in the list for its platform. activeMap and onReceiveClientInfoEnd start
 * requestLicense, whose reply is validated, stored by saveLicense and broadcast by
 * notifyActivated. onReceiveClientInfoEnd stores the head unit's HUID and channel in preferences,
 * which activeMap reads back later. init should run early, because the activation checks only see
 * cached licenses once the background load has filled the map.
 */
package net.fennora.sytaren.navi.map_license;

import android.text.TextUtils;

import cn.trinea.android.common.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.map_license.entity.MapLicense;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class MapLicenseManager {

    /**
     * Lazily created by getManager; every caller shares this one instance and its licenses map.
     */
    private static MapLicenseManager INSTANCE;
    /**
     * Callbacks waiting for a platform 1 outcome. The list is static and wrapped by
     * Collections.synchronizedList, so a single add, remove or contains call is atomic, while
     * iteration in notifyActivated is done inside synchronized (list).
     */
    private static final List<OnActivateCallBack> amapCallBacks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Same role as amapCallBacks, for platform 0.
     */
    private static final List<OnActivateCallBack> bMapCallBacks = Collections.synchronizedList(new ArrayList<>());
    /**
     * License cache keyed by MapLicense.getLicenseKey(). The activation checks look for "1-" or
     * "0-" plus the HUID among these keys, and onReceiveClientInfoEnd uses the same form to skip a
     * request when a license is already held.
     */
    private final Map<String, MapLicense> licenses = new HashMap<>();
    /**
     * Time of the last activeMap attempt, used for the 2000 ms throttle; one value is shared by
     * both platforms.
     */
    private long lastActivateTime = 0L;

    // platform 0 (Baidu) gets the "90" prefix, platform 1 (Amap) gets "91"
    private String buildActivateChannel(int platform, String originChannel) {
        String activeChannel;
        // originChannel must be non-null, because startsWith is called on it. A channel of exactly
        // 8 characters starting with 6666 loses its first three characters, so "66661234" becomes
        // "61234". Any other channel longer than 6 characters returns null, for example "1234567",
        // and requestLicense then fails the queued callbacks.
        if (originChannel.startsWith("6666") && originChannel.length() == 8) {
            originChannel = originChannel.substring(3);
        } else if (originChannel.length() > 6) {
            return null;
        }
        // The result is the prefix, then "0", then the channel, so platform 1 with "123456" gives
        // "910123456"; platforms other than 0 and 1 give null.
        if (platform == 0) {
            activeChannel = String.format("%s%s%s", "90", "0", originChannel);
        } else if (platform == 1) {
            activeChannel = String.format("%s%s%s", "91", "0", originChannel);
        } else {
            return null;
        }
        return activeChannel;
    }

    /**
     * Creation is double-checked under the class lock, so concurrent first calls still construct
     * only one instance.
     */
    public static MapLicenseManager getManager() {
        if (INSTANCE == null) {
            synchronized (MapLicenseManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MapLicenseManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * callActivate(true) comes back at once outside SDK mode, when the SDK config provides the
     * platform's key, or when a license for the current HUID is cached. Otherwise the callback is
     * queued and a request starts. It gets false immediately when the request is throttled, when
     * it is already queued, or when no channel or HUID has been stored yet.
     */
    public void activeMap(final ActivateCallBackImpl callBack) {
        if (callBack == null) {
            L.d("MapLicenseManager", "ActivateCallBackImpl null");
            return;
        }

        if (!Config.isSdk()) {
            L.d("MapLicenseManager", "ActivateCallBackImpl is not sdk");
            callBack.callActivate(true);
            return;
        }
        if (callBack.platform == 1 && KeyConfig.sdkConfig().isProviderAmapKey()) {
            L.d("MapLicenseManager", "ActivateCallBackImpl isProviderAmapKey ");
            callBack.callActivate(true);
            return;
        }
        if (callBack.platform == 0 && KeyConfig.sdkConfig().isProviderBaiduKey()) {
            L.d("MapLicenseManager", "ActivateCallBackImpl isProviderBaiduKey ");
            callBack.callActivate(true);
            return;
        }
        // Both values are written by onReceiveClientInfoEnd; before the first client info arrives
        // they are empty, and the callback gets false.
        String channel = SpUtil.getString(MainApplication.getInstance(), "key_car_channel", "");
        String huid = getSaveUUID();
        if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(huid)) {
            if (callBack.platform == 1) {//amap
                if (isActiveAmap()) {
                    callBack.callActivate(true);
                } else {
                    // A callback that is already queued gets false at once instead of starting a
                    // second request.
                    if (!amapCallBacks.contains(callBack)) {
                        // The callback stays queued even when the request below is throttled, so
                        // it still receives any later notifyActivated for platform 1.
                        amapCallBacks.add(callBack);
                        //避免快速点击
                        if (System.currentTimeMillis() - lastActivateTime > 2000) {
                            requestLicense(1, buildActivateChannel(callBack.platform, channel), huid);
                        } else {
                            callBack.callActivate(false);
                            L.d("MapLicenseManager", "skip fast click");
                        }
                        // This is also updated on throttled attempts, so each attempt restarts the
                        // 2000 ms window. With attempts at 0, 1500 and 3000 ms, only the one at 0
                        // sends a request, because 3000 is just 1500 after the previous attempt.
                        lastActivateTime = System.currentTimeMillis();
                    } else {
                        callBack.callActivate(false);
                    }
                }
            } else if (callBack.platform == 0) {
                if (isActiveBaiduMap()) {
                    callBack.callActivate(true);
                } else {
                    // Mirrors the platform 1 branch with bMapCallBacks, the platform 0 request and
                    // the same shared throttle.
                    if (!bMapCallBacks.contains(callBack)) {
                        bMapCallBacks.add(callBack);
                        //避免快速点击
                        if (System.currentTimeMillis() - lastActivateTime > 2000) {
                            requestLicense(0, buildActivateChannel(callBack.platform, channel), huid);
                        } else {
                            callBack.callActivate(false);
                            L.d("MapLicenseManager", "skip fast click");
                        }
                        lastActivateTime = System.currentTimeMillis();
                    } else {
                        callBack.callActivate(false);
                    }
                }
            }
            L.d("MapLicenseManager", "amapCallBacks = " + amapCallBacks.size()
                    + ", bMapCallBacks = " + bMapCallBacks.size());
        } else {
            L.d("MapLicenseManager", "channel = " + channel + ", huid = " + huid);
            callBack.callActivate(false);
        }
    }

    /**
     * Returns the HUID stored by onReceiveClientInfoEnd, or an empty string when none has been
     * saved.
     */
    public String getSaveUUID() {
        return SpUtil.getString(MainApplication.getInstance(), "key_car_uuid", "");
    }

    /**
     * Loads the cached licenses on a pool thread when the license directory exists. A missing
     * directory is created and left empty, so nothing is loaded on that run. Activation checks
     * made before the load finishes see an empty map.
     */
    public void init() {
        File mLicenseDir = FileStorageManager.getMapLicenseDir();
        if (mLicenseDir != null) {
            if (mLicenseDir.exists()) {
                CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> loadLicenses(mLicenseDir));
            } else {
                boolean mkRet = mLicenseDir.mkdirs();
                L.d("MapLicenseManager", "mkdirs = " + mkRet);
            }
        }
    }

    /**
     * True when licenses holds the key "1-" plus the HUID, which comes from the live client info
     * while connecting and from preferences otherwise. Without a match, the result is the SDK
     * config's provider-key flag in SDK mode and true outside it. So false only arises in SDK
     * mode, with no provided key and no cached license.
     */
    public boolean isActiveAmap() {
        PXCForCar forCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        String activeChannel = "1-" + getSaveUUID();
        Set<String> activeChannel2 = licenses.keySet();
        if (forCar.isConnecting()) {
            ECP_C2P_CLIENT_INFO mClientInfo = forCar.getClientInfo();
            if (mClientInfo != null) {
                activeChannel = "1-" + mClientInfo.getHUID();
            }
        }
        // This linear scan matches exactly what licenses.containsKey(activeChannel) would match.
        for (String ch : activeChannel2) {
            if (activeChannel.equals(ch)) {
                return true;
            }
        }
        L.d("MapLicenseManager", "isActiveAmap saveChannel = " +
                new ArrayList<>(activeChannel2).toString()
                + ", activeChannel = " + activeChannel);
        if (Config.isSdk()) {
            return KeyConfig.sdkConfig().isProviderAmapKey();
        }
        return true;
    }

    /**
     * Same lookup as isActiveAmap, with the "0-" prefix and the platform 0 provider-key flag.
     */
    public boolean isActiveBaiduMap() {
        PXCForCar forCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        Set<String> activeChannel2 = licenses.keySet();
        String activeChannel = "0-" + getSaveUUID();
        if (forCar.isConnecting()) {
            ECP_C2P_CLIENT_INFO mClientInfo = forCar.getClientInfo();
            if (mClientInfo != null) {
                activeChannel = "0-" + mClientInfo.getHUID() ;
            }
        }
        for (String ch : activeChannel2) {
            if (activeChannel.equals(ch)) {
                return true;
            }
        }
        L.d("MapLicenseManager", "isActiveBaiduMap saveChannel = " + new ArrayList<>(activeChannel2).toString()
                + ", activeChannel = " + activeChannel);
        if (Config.isSdk()) {
            return KeyConfig.sdkConfig().isProviderBaiduKey();
        }
        return true;
    }

    /**
     * Only in SDK mode with non-null info, this stores the HUID and channel for activeMap and
     * requests licenses for the platforms the channel allows. The mask from verifyChannelForMap
     * selects them: value 1 selects platform 1 and value 2 selects platform 0. A mask of 3 can
     * trigger both requests, and a mask of 2 only the platform 0 request.
     */
    public void onReceiveClientInfoEnd(ECP_C2P_CLIENT_INFO mClientInfo) {
        if (mClientInfo != null && Config.isSdk()) {
            String originChannel = mClientInfo.getChannel();
            String huid = mClientInfo.getHUID();
            boolean supportAmap = NaviBridge.getImpl().enableNavi();
            boolean supportBaidu = NaviBridge.getImpl().enableBaidu();
            int mapType = KeyConfig.sdkConfig().verifyChannelForMap(originChannel);
            SpUtil.put(MainApplication.getInstance(), "key_car_uuid", huid);
            SpUtil.put(MainApplication.getInstance(), "key_car_channel", originChannel);
            L.d("MapLicenseManager", "onReceiveClientInfoEnd mapType = " + mapType
                    + ", originChannel = " + originChannel + ",supportAmap = " + supportAmap + ", supportBaidu = " + supportBaidu);
            //手机高德渠道，才做激活高德请求
            if ((mapType & 1) == 1
                    && supportAmap
                    && !KeyConfig.sdkConfig().isProviderAmapKey()) {
                // A request is made only when the app supports the platform, the SDK does not
                // provide its key, and no license is cached under "1-" plus the HUID.
                final String huid_key = "1-" + huid;
                MapLicense mapLicense = licenses.get(huid_key);
                if (mapLicense == null) {
                    requestLicense(1, buildActivateChannel(1, originChannel), huid);
                }
            }
            //手机百度渠道，才做激活百度请求
            if ((mapType & 2) == 2
                    && supportBaidu
                    && !KeyConfig.sdkConfig().isProviderBaiduKey()) {
                // Same conditions for platform 0, using the "0-" key.
                final String huid_key = "0-" + huid;
                MapLicense mapLicense = licenses.get(huid_key);
                if (mapLicense == null) {
                    requestLicense(0, buildActivateChannel(0, originChannel), huid);
                }
            }
        }
    }

    /**
     * Queues the callback without starting a request, so its outcome arrives only when a request
     * begun by activeMap or onReceiveClientInfoEnd calls notifyActivated. If the platform is
     * already active, its key is provided, or the app is not in SDK mode, the callback gets true
     * at once. A platform other than 0 or 1 is neither queued nor answered.
     */
    public void registerActiveCallBack(final ActivateCallBackImpl impl) {
        if (impl.platform == 1) {
            if (!isActiveAmap() && !KeyConfig.sdkConfig().isProviderAmapKey() && Config.isSdk()) {
                // Duplicates are skipped, so a callback registered twice is still notified once
                // per outcome.
                if (!amapCallBacks.contains(impl)) {
                    amapCallBacks.add(impl);
                }
            } else {
                impl.callActivate(true);
            }
        } else if (impl.platform == 0) {
            if (!isActiveBaiduMap() && !KeyConfig.sdkConfig().isProviderBaiduKey() && Config.isSdk()) {
                if (!bMapCallBacks.contains(impl)) {
                    bMapCallBacks.add(impl);
                }
            } else {
                impl.callActivate(true);
            }
        }
        L.d("MapLicenseManager", "amapCallBacks = " + amapCallBacks.size()
                + ", bMapCallBacks = " + bMapCallBacks.size());

    }

    /**
     * Stores a validated license in memory and on disk under its license key. The platform comes
     * from the channel prefix: "91" gives 1, "90" gives 0 and anything else gives -1. A null
     * channel leaves the platform unset, and null content saves nothing.
     */
    public void saveLicense(final String activeChannel, final String huid, final String mapLicenseContent) {
        if (mapLicenseContent != null) {
            MapLicense mapLicense = new MapLicense();

            mapLicense.setLicense(mapLicenseContent);
            mapLicense.setChannel(activeChannel);
            mapLicense.setUuid(huid);
            if (activeChannel != null) {
                mapLicense.setPlatform(activeChannel.startsWith("91") ? 1 : activeChannel.startsWith("90") ? 0 : -1);
            }

            String licenseKey = mapLicense.getLicenseKey();
            String licenseContent = mapLicense.toString();
            File saveFile = new File(FileStorageManager.getMapLicenseDir(), licenseKey);
            // The map is updated before any file work, so a failed write still leaves the license
            // usable for this run.
            licenses.put(mapLicense.getLicenseKey(), mapLicense);
            L.d("MapLicenseManager", "save mapLicense name = " + licenseKey + ", content = " + licenseContent);
            // The file is written only when it does not exist yet, so an existing file with this
            // name keeps its earlier content. Its text is MapLicense.toString(), which
            // loadLicenses parses back with GsonUtils.fromJson.
            if (!saveFile.exists()) {
                try {
                    boolean ret = saveFile.createNewFile();
                    L.d("MapLicenseManager", "create = " + ret);
                    FileUtils.writeFile(saveFile.getAbsolutePath(), licenseContent);
                } catch (IOException e) {
                    L.e("MapLicenseManager", "saveLicense " + e);
                }
            }
        }
    }

    public void unRegisterActiveCallBack(final ActivateCallBackImpl impl) {
        // Holds the list's own monitor, the same lock its synchronized wrapper uses, while
        // removing the callback from amapCallBacks.
        synchronized (amapCallBacks) {
            amapCallBacks.remove(impl);
        }
    }

    /**
     * Parses every file in the directory as JSON into a MapLicense and caches only those whose
     * isValid() is true. A file that cannot be read or parsed is logged and skipped without
     * stopping the others. An empty or unlistable directory is only logged.
     */
    private void loadLicenses(File mLicenseDir) {
        File[] mapLicenses = mLicenseDir.listFiles();
        if (mapLicenses != null && mapLicenses.length > 0) {
            for (File mapLicenseFile : mapLicenses) {
                if (mapLicenseFile != null && mapLicenseFile.exists()) {
                    try {
                        StringBuilder mapLicenseBuff = FileUtils.readFile(mapLicenseFile, StandardCharsets.UTF_8.name());
                        MapLicense mapLicense = GsonUtils.fromJson(mapLicenseBuff.toString(), MapLicense.class);
                        if (mapLicense != null && mapLicense.isValid()) {
                            licenses.put(mapLicense.getLicenseKey(), mapLicense);
                            L.e("MapLicenseManager", "license is valid  = " + mapLicense);
                        } else {
                            L.e("MapLicenseManager", "license is invalid  = " + mapLicense);
                        }
                    } catch (Exception e) {
                        L.e("MapLicenseManager", e);
                    }
                }
            }
        } else {
            L.d("MapLicenseManager", "empty license folder");
        }
    }

    /**
     * Sends a status check for the channel and HUID and reports the outcome to every callback
     * queued for the platform. A null or empty channel, as buildActivateChannel returns for
     * unusable channels, or an empty HUID fails those callbacks without any network call.
     */
    private void requestLicense(int platform, String activeChannel, String huid) {
        if (TextUtils.isEmpty(activeChannel)) {
            L.e("MapLicenseManager", "activeChannel null");
            notifyActivated(platform, false);
            return;
        }
        if (TextUtils.isEmpty(huid)) {
            L.e("MapLicenseManager", "huid null");
            notifyActivated(platform, false);
            return;
        }
        MapLicenseRequester.checkMapLicenseState(activeChannel, huid, "LICENSE_PASSWORD_PLACEHOLDER", "", new CheckLicenseResult(activeChannel, huid, "LICENSE_PASSWORD_PLACEHOLDER", "", (result, mapLicenseContent) -> {
            if (result) {
                // The server content counts only if MapLicense.isLicenseValid accepts it for this
                // channel. Only then is it saved and true broadcast; otherwise false is broadcast.
                boolean isLicenseValid = MapLicense.isLicenseValid(mapLicenseContent, activeChannel);
                L.d("MapLicenseManager", "isLicenseValid  = " + isLicenseValid);
                if (isLicenseValid) {
                    MapLicenseManager.getManager().saveLicense(activeChannel, huid, mapLicenseContent);
                    notifyActivated(platform, true);
                } else {
                    notifyActivated(platform, false);
                }
            } else {
                L.d("MapLicenseManager", "notifyActivated fail !");
                notifyActivated(platform, false);
            }
        }));
    }

    /**
     * Passes the result to each callback queued for the platform. A callback that returns true is
     * removed, while one that returns false stays queued for the next outcome. Iterating inside
     * synchronized (list) keeps concurrent add and remove calls out during the loop. Platforms
     * other than 0 and 1 are ignored.
     */
    private void notifyActivated(int platform, boolean ret) {
        if (platform == 1) {
            synchronized (amapCallBacks) {
                for (Iterator<OnActivateCallBack> iterator = amapCallBacks.iterator(); iterator.hasNext(); ) {
                    OnActivateCallBack cb = iterator.next();
                    if (cb.callActivate(ret)) {
                        iterator.remove();
                    }
                }
            }
            L.d("MapLicenseManager", "notifyActivated amapCallBacks.size() = " + amapCallBacks.size() + ", result = " + ret);
        } else if (platform == 0) {
            synchronized (bMapCallBacks) {
                for (Iterator<OnActivateCallBack> iterator = bMapCallBacks.iterator(); iterator.hasNext(); ) {
                    OnActivateCallBack cb = iterator.next();
                    if (cb.callActivate(ret)) {
                        iterator.remove();
                    }
                }
            }
            L.d("MapLicenseManager", "notifyActivated bMapCallBacks.size() = " + bMapCallBacks.size() + ", result = " + ret);
        }
    }

    /**
     * Reports a request outcome: true with the license content, or false with null content, which
     * is how DownLicenseResult and RegUuidResult send it.
     */
    protected interface OnActiveListener {
        void callBackResult(boolean result, String mapLicenseContent);
    }

    /**
     * Base for activation callbacks. The platform, 1 or 0, is fixed at construction and chooses
     * which queue and which checks activeMap and registerActiveCallBack use.
     */
    public abstract static class ActivateCallBackImpl implements OnActivateCallBack {

        private final int platform;

        public ActivateCallBackImpl(int platform) {
            this.platform = platform;
        }

    }

    /**
     * The return value tells notifyActivated whether to drop the callback from its queue, with
     * true removing it. Direct calls from activeMap and registerActiveCallBack ignore the return
     * value.
     */
    public interface OnActivateCallBack {
        boolean callActivate(boolean result);
    }
}
