/*
 * Turns numbered pages into PNG icon bytes and MD5 strings for them, and packs the icons for
 * several pages into one buffer. loadPageIconData is the shared path: it checks an LRU cache of
 * PNG bytes keyed by page, then decodes a bundled drawable for the fixed pages in its switch, and
 * otherwise loads the icon of the VM app or installed app tied to that page. The three MD5 methods
 * are synchronized on the class and memoize their results per page in a second cache.
 * removeCachedPage clears both caches for a page together, and getIconData writes a count header
 * followed by one record per page that yielded bytes.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;

public class IconDataUtil {

    private static final String TAG = "IconDataUtil";

    /**
     * Scratch array passed to ByteUtils.getIntBytes for every int that getIconData writes;
     * ByteArrayOutputStream.write copies the bytes, so each value is in the stream before the
     * array is reused for the next one.
     */
    private static final byte[] intBuffer = new byte[4];
    /**
     * MD5 strings of a page's icon bytes, keyed by page; only non-empty strings are stored, and
     * removeCachedPage drops an entry together with its icon.
     */
    private static final SparseArray<String> md5Cache = new SparseArray<>();
    /**
     * PNG bytes keyed by page; LruCache counts entries by default, so at most 10 pages are kept
     * and the least recently used is evicted first.
     */
    private static final LruCache<Integer, byte[]> iconCache = new LruCache<>(10);

    /**
     * An empty cached array counts as a miss, so it is rebuilt. The result can be null, for
     * example when the page is unknown and no app is tied to it.
     */
    static byte[] loadPageIconData(Context context,int page) {
        byte[] bytes = iconCache.get(page);
        if(bytes!=null&&bytes.length>0){
            return bytes;
        }
        long begin = System.currentTimeMillis();

        // built-in ECP pages use bundled drawables; other pages are app icons
        int drawable = -1;
        // Pages 101 and 100 choose their drawable by channel; any page not listed leaves drawable
        // at -1 and goes to the app-icon branch below.
        switch (page) {
            case 1:
                drawable = R.drawable.theme_ivi_cardhome_ic_nav;
                break;
            case 14:
                drawable = R.drawable.theme_ivi_cardhome_ic_localmusic;
                break;
            case 16:
                drawable = R.drawable.theme_ivi_cardhome_ic_setting;
                break;
            case 13:
                drawable = R.drawable.theme_ivi_cardhome_ic_radio;
                break;
            case 15:
                drawable = R.drawable.theme_ivi_cardhome_ic_wechat;
                break;
            case 125:
                drawable = R.drawable.theme_ivi_cardhome_ic_weather;
                break;
            case 124:
                drawable = R.drawable.theme_ivi_cardhome_ic_game;
                break;
            case 4:
                drawable = R.drawable.theme_ivi_cardhome_ic_talk;
                break;
            case 12:
                drawable = R.drawable.theme_ivi_cardhome_ic_qqmusic;
                break;
            case 11:
                drawable = R.drawable.theme_ivi_cardhome_ic_himalaya;
                break;
            case 101:
                if (ChannelUtil.isYF08Channel()) {
                    drawable = R.drawable.theme_ivi_cardhome_ic_mirror_for_yf;
                } else {
                    drawable = R.drawable.theme_ivi_cardhome_ic_mirror;
                }
                break;
            case 100:
                if (ChannelUtil.isJSBD28Channel()){
                    drawable = R.drawable.theme_ivi_cardhome_ic_vm_panda;
                }else {
                    drawable = R.drawable.theme_ivi_cardhome_ic_twinspace;
                }
                break;
            case 17:
                drawable = R.drawable.theme_ivi_cardhome_ic_appmanage;
                break;

            case -500:
                drawable = R.drawable.theme_ivi_cardhome_ic_vivo;
                break;
            case 99:
                drawable = R.drawable.theme_ivi_home_ic_web;
                break;
            case 102:
                drawable = R.drawable.theme_ivi_home_ic_add;
                break;
            default:
                break;
        }
        // On a cache miss bytes is null or empty, so any branch that finds nothing returns that
        // value.
        byte[] ret = bytes;
        if(drawable>0){
            Bitmap bitmap  = BitmapFactory.decodeResource(context.getResources(),drawable);
            // A failed decode leaves ret unchanged and caches nothing.
            if(bitmap !=null){
                ret =  bitmapToPngBytes(bitmap);
                iconCache.put(page,ret);
            }
        }else{
            AppInfoManager appInfoManager = AppInfoManager.getInstance();
            // VM apps are searched only when VM is supported and Config.supportVmMainIcon() is
            // false; otherwise the page is looked up in AppInfoManager.
            if(VMBridge.getImpl().supportVM() && !Config.supportVmMainIcon()){
                List<VMBridge.InstallAppInfo> list = VmMirrorAppHelper.getInstance().getVmAppList();
                for (VMBridge.InstallAppInfo installAppInfo : list) {
                    if (installAppInfo.ecpAppPage == page) {
                        ret = loadVmAppIconData(installAppInfo);
                        if (ret != null) {
                            iconCache.put(page, ret);
                        } else {
                            Bitmap bitmap = AppIconCacheContainer.getAppDownloadDefaultIcon();
                            ret = bitmapToPngBytes(bitmap);
                        }
                        L.d(TAG, "getIconData vmAppList find = "+installAppInfo);
                        break;
                    }
                }
                // If no VM app carries this page, ret keeps its initial value.
                L.d(TAG,"getIconData vmAppList = "+list.size());
            }else{
                AppInfo appInfo = appInfoManager.getAppInfoByEcpAppPage(page);
                if (appInfo != null) {
                    String pkgName = appInfo.getPackage_name();
                    // An AppInfo without a package name yields no icon, because the icon is looked
                    // up by package name.
                    if(pkgName!=null&&pkgName.length()>0){
                        ret = loadThirdAppIconData(context,appInfo);
                        iconCache.put(page,ret);
                    }
                }
                L.d(TAG,"getIconData appInfo = "+appInfo);
            }
        }

        L.d(TAG,"getIconData() cost: "+(System.currentTimeMillis()-begin)+" page: "+page+" ret.length: "+((ret!=null)?ret.length:0));
        return ret;
    }

    /**
     * Both caches are cleared together, so the next load or MD5 request rebuilds the icon and its
     * hash from current sources instead of pairing a new icon with an old hash.
     */
    static void removeCachedPage(int page) {
        md5Cache.remove(page);
        iconCache.remove(page);
    }

    /**
     * Shares iconCache with loadPageIconData under the same page key, so a hit here skips the icon
     * lookup. The false and null arguments select the installed-app path of
     * getLocalAppIconWithBitmap.
     */
    private static byte[] loadThirdAppIconData(Context context,AppInfo appInfo) {
        byte[] bytes = iconCache.get(appInfo.getEcpAppPage());
        if(bytes== null||bytes.length==0){
            L.d(TAG,"getThirdAppIconData: appInfo="+appInfo);
            long begin = System.currentTimeMillis();
            Bitmap bitmap = AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(context,appInfo.getPackage_name(),false,null);
            bytes = bitmapToPngBytes(bitmap);
            iconCache.put(appInfo.getEcpAppPage(),bytes);
            L.d(TAG,"getThirdAppIconData() cost: "+(System.currentTimeMillis()-begin)+" appInfo: "+appInfo+" ret.length: "+bytes.length);
        }
        return bytes;
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect on the output; the bitmap is not
     * recycled.
     */
    private static byte[] bitmapToPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Asks AppIconCacheContainer for the VM variant (true plus the app's iconPath). On a cache
     * miss it caches and returns bytes only when a bitmap comes back; otherwise it returns what
     * the cache held, null or an empty array.
     */
    private static byte[] loadVmAppIconData( VMBridge.InstallAppInfo installAppInfo) {
        byte[] bytes = iconCache.get(installAppInfo.ecpAppPage);
        if(bytes== null||bytes.length<=0){
            L.d(TAG,"getVmAppIconData() start");
            long begin = System.currentTimeMillis();
            Bitmap bitmap = AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(MainApplication.getInstance(), installAppInfo.packageName,true,installAppInfo.iconPath);
            if (bitmap != null) {
                bytes = bitmapToPngBytes(bitmap);
                iconCache.put(installAppInfo.ecpAppPage, bytes);
            }
            L.d(TAG, "getVmAppIconData() cost: " + (System.currentTimeMillis() - begin) + " installAppInfo: " + installAppInfo+" ret: "+(bytes!=null?bytes.length:"null"));
        }
        return bytes;
    }

    /**
     * Returns the memoized hash when present; otherwise it hashes loadPageIconData's bytes and
     * returns null when there are no bytes. An empty hash is returned but not stored.
     */
    static synchronized String getIconMd5(Context context, int ecp_app_page) {
        String strmd5 = md5Cache.get(ecp_app_page);
        if (strmd5 == null || strmd5.length() <= 0) {
            byte[] bytes = loadPageIconData(context, ecp_app_page);
            if (bytes != null) {
                strmd5 = MD5Utils.Md5(bytes);
                if (strmd5.length() > 0) {
                    md5Cache.put(ecp_app_page, strmd5);
                }
            }
        }
        return strmd5;
    }
    /**
     * Same memoization as getIconMd5 but keyed by appInfo's page and fed from
     * loadThirdAppIconData, so it shares both caches with the page-based lookups.
     */
    static synchronized String getThirdAppMd5(Context context,AppInfo appInfo) {
        String strmd5 = md5Cache.get(appInfo.getEcpAppPage());
        if (strmd5 == null || strmd5.length() <= 0) {
            byte[] bytes = loadThirdAppIconData(context, appInfo);
            strmd5 = MD5Utils.Md5(bytes);
            if (strmd5.length() > 0) {
                md5Cache.put(appInfo.getEcpAppPage(), strmd5);
            }
        }
        L.d(TAG,"getThirdAppMd5: appInfo="+appInfo+" ,ret="+strmd5);
        return strmd5;
    }
    static synchronized String getVmAppMd5(VMBridge.InstallAppInfo installAppInfo) {
        String strmd5 = md5Cache.get(installAppInfo.ecpAppPage);
        if (strmd5 == null || strmd5.length() <= 0) {
            byte[] bytes = loadVmAppIconData(installAppInfo);
            // The hash of the default icon is returned but not memoized, so the real VM icon is
            // tried again on the next call.
            if(bytes==null){
                Bitmap bitmap = AppIconCacheContainer.getAppDownloadDefaultIcon();
                bytes = bitmapToPngBytes(bitmap);
                strmd5 = MD5Utils.Md5(bytes);
            } else {
                strmd5 = MD5Utils.Md5(bytes);
                if (strmd5.length() > 0) {
                    md5Cache.put(installAppInfo.ecpAppPage, strmd5);
                }
            }

        }
        return strmd5;
    }


    /**
     * Returns null for a null or empty array. Pages without bytes are skipped, e.g. {1, 999} where
     * 999 has no icon gives a count of 1 and one record for page 1.
     */
    public static byte[] getIconData(Context context, int[] appPages) throws IOException {
        if(appPages!=null&&appPages.length>0){
            // Only an initial capacity of 10000 bytes per page; the stream grows past it if
            // needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(10000*appPages.length);
            // Placeholder for the record count, which is known only after the loop.
            baos.write(ByteUtils.getIntBytes(intBuffer, 0));
            int count = 0;
            for(int page:appPages){
                byte[] iconData = loadPageIconData(context,page);
                if(iconData!=null&&iconData.length>0){
                    // Each record holds the page, a constant 1, the PNG length, then the PNG
                    // bytes.
                    baos.write(ByteUtils.getIntBytes(intBuffer, page));
                    baos.write(ByteUtils.getIntBytes(intBuffer, 1));
                    baos.write(ByteUtils.getIntBytes(intBuffer, iconData.length));
                    baos.write(iconData);
                    count ++;
                }
            }
            byte[] ret = baos.toByteArray();
            ByteBuffer bBuffer = ByteBuffer.wrap(ret);
            // The record count overwrites the placeholder in the first four bytes, little-endian,
            // directly in the array that is returned.
            bBuffer.order(ByteOrder.LITTLE_ENDIAN).putInt(count);
            return ret;
        }
        return null;
    }

}
