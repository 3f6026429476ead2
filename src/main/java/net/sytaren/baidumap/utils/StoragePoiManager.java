/*
 * Stores a home point, a company point, a history list and a favorite list of StoragePoiInfo as
 * JSON strings through SpUtil, and keeps the two lists in memory. init loads both lists into the
 * cache fields. After that, getHistoryPois and getFavoritePois return those same list objects, so
 * the add, delete and pin methods change them in place. Each of those changes then writes the
 * whole list back as JSON and notifies the registered DisposeCallBack observers. Favorites are
 * ordered by the isStick flag: pinned entries are sorted to the front on load, new favorites go
 * after the last pinned entry, pinning moves an entry to the front, and unpinning moves it to just
 * before the first unpinned entry.
 */
package net.sytaren.baidumap.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sytaren.baidumap.model.StoragePoiInfo;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

public class StoragePoiManager {

    private static final String TAG = "StoragePoiManager";
    /**
     * Created lazily by get(); every other method reaches the shared caches through this one
     * instance.
     */
    private volatile static StoragePoiManager mInstance = null;
    /**
     * CopyOnWriteArrayList lets the callBack_ loops iterate over a snapshot, so a callback can
     * register or unregister during a notification without a ConcurrentModificationException.
     */
    private final List<DisposeCallBack> callBacks = new CopyOnWriteArrayList<>();
    /**
     * 历史记录缓存
     */
    private List<StoragePoiInfo> mHistoryListCache = null;
    /**
     * 收藏夹缓存
     */
    private List<StoragePoiInfo> mFavoriteListCache = null;

    private StoragePoiManager() {
    }

    public static StoragePoiManager get() {
        if (mInstance == null) {
            mInstance = new StoragePoiManager();
        }
        return mInstance;
    }

    /**
     * Must run before the add methods have any effect. Both getters return a non-null list, so
     * afterwards the caches are non-null, even if empty. A second call does not reload from
     * storage, because the getters return the existing caches.
     */
    public void init(Context context) {
        mHistoryListCache = getHistoryPois(context);
        mFavoriteListCache = getFavoritePois(context);
    }


    /**
     * 保存家的地址
     */
    public void saveHomePoi(Context context, StoragePoiInfo poi) {
        SpUtil.put(context, "baiduMap_home", GsonUtils.toJson(poi));
        DialogUtils.INSTANCE.showToast("设置成功");
    }

    /**
     * 获取家的地址
     */
    public StoragePoiInfo getHomePoi(Context context) {
        StoragePoiInfo poiInfo = null;
        // An empty default stands for a missing key, which makes this method return null.
        String json = SpUtil.getString(context, "baiduMap_home", "");
        L.d(TAG, "getHomePoi() " + json);
        if (!TextUtils.isEmpty(json)) {
            poiInfo = GsonUtils.fromJson(json, StoragePoiInfo.class);
            L.d(TAG, "getHomePoi() info=" + poiInfo);
        }
        return poiInfo;
    }

    /**
     * 保存公司
     */
    public void saveCompanyPoi(Context context, StoragePoiInfo poi) {
        SpUtil.put(context, "baiduMap_company", GsonUtils.toJson(poi));
        DialogUtils.INSTANCE.showToast("设置成功");
    }

    /**
     * 获取公司
     */
    public StoragePoiInfo getCompanyPoi(Context context) {
        StoragePoiInfo poiInfo = null;
        String json = SpUtil.getString(context, "baiduMap_company", "");
        L.d(TAG, "getCompanyPoi() " + json);
        if (!TextUtils.isEmpty(json)) {
            poiInfo = GsonUtils.fromJson(json, StoragePoiInfo.class);
            L.d(TAG, "getCompanyPoi() info=" + poiInfo);
        }
        return poiInfo;
    }

    /**
     * 添加历史记录poi点
     */
    public void addHistoryPoi(Context context, StoragePoiInfo poi) {
        // Before init nothing is added or saved.
        if (mHistoryListCache != null) {
            for (int index = 0; index < mHistoryListCache.size(); ++index) {
                StoragePoiInfo info = mHistoryListCache.get(index);
                // A duplicate is an entry with an equal name and equal coordinates; only the first
                // match is removed. Example: re-adding B to [A, B, C] gives [B, A, C].
                if (TextUtils.equals(poi.getName(), info.getName()) && poi.isLatLngSame(info)) {
                    mHistoryListCache.remove(index);
                    break;
                }
            }
            mHistoryListCache.add(0, poi);//新的历史记录排在第一位置
            // Example: with 20 entries, adding a new point gives 21, and the last (oldest) entry
            // is dropped.
            if (mHistoryListCache.size() > 20) {//超出最大上限，移除最后项
                mHistoryListCache.remove(mHistoryListCache.size() - 1);
            }
            get().saveHistoryPois(context, mHistoryListCache);
        }
    }

    /**
     * 删除历史记录poi点
     */
    public void deleteHistoryPoi(Context context, int index) {
        // A non-empty list still needs 0 <= index < size; otherwise List.remove throws
        // IndexOutOfBoundsException.
        if (mHistoryListCache == null || mHistoryListCache.size() <= 0) {//未初始化或无缓存点
            return;
        }
        mHistoryListCache.remove(index);
        get().saveHistoryPois(context, mHistoryListCache);
    }

    /**
     * 保存历史记录到本地存储
     */
    private void saveHistoryPois(Context context, List<StoragePoiInfo> infos) {
        // Overwrites the stored history with the complete list, then calls observers synchronously
        // on the caller's thread.
        String json = GsonUtils.toJson(infos);
        L.d(TAG, "saveHistoryPois() " + json);
        SpUtil.put(context, "baiduMap_history", json);
        //callback
        callBack_onHistoryListChange();
    }

    /**
     * 获取历史记录列表
     */
    public List<StoragePoiInfo> getHistoryPois(Context context) {
        // Returns the cache object itself, so callers that change it also change the cache that
        // later saves write out.
        if (mHistoryListCache != null) {//获取缓存
            return mHistoryListCache;
        }
        String json = SpUtil.getString(context, "baiduMap_history", "");
        L.d(TAG, "getHistoryPois() " + json);
        if (!TextUtils.isEmpty(json)) {
            // Each array element is turned back into a JSON string and parsed into one
            // StoragePoiInfo.
            JsonArray jsonArray = GsonUtils.parseStringAsJsonArray(json);
            List<StoragePoiInfo> infos = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                StoragePoiInfo resultsBean = GsonUtils.fromJson(jsonArray.get(i).toString(), StoragePoiInfo.class);
                infos.add(resultsBean);
            }
            L.d(TAG, "getHistoryPois() infos.size()=" + infos.size());
            // This freshly parsed list is not kept in the cache here; init is what assigns it.
            return infos;
        }
        return new ArrayList<>();
    }

    /**
     * 判断poi是否在收藏列表中
     */
    public boolean isPoiInfoInFavoriteList(StoragePoiInfo poi) {
        // Favorites are matched by coordinates only, unlike history, which also compares names.
        if (poi == null) {
            return false;
        }
        boolean isInList = false;
        if (mFavoriteListCache != null) {
            for (int index = 0; index < mFavoriteListCache.size(); ++index) {
                if (mFavoriteListCache.get(index).isLatLngSame(poi)) {
                    isInList = true;
                    break;
                }
            }
        }
        return isInList;
    }

    /**
     * 添加收藏点
     */
    public void addFavoritePoi(Context context, StoragePoiInfo poi) {
        if (mFavoriteListCache != null) {
            for (int index = 0; index < mFavoriteListCache.size(); ++index) {
                // A point with the same coordinates replaces the old entry, so re-adding it moves
                // it to the insert position.
                if (mFavoriteListCache.get(index).isLatLngSame(poi)) {//重复数据，删除原有项
                    mFavoriteListCache.remove(index);
                    break;
                }
            }
            // Example: [P1, P2, U1] with P1 and P2 pinned gives topIndex 1, so the new point goes
            // to index 2: [P1, P2, new, U1]. With no pinned entries, topIndex is -1, so the point
            // goes to the front. If the list is empty or fully pinned, it is appended.
            int topIndex = getFavoriteListLastTopIndex();
            int insertIndex = topIndex + 1;
            if (insertIndex < mFavoriteListCache.size()) {
                mFavoriteListCache.add(insertIndex, poi);//加在list的最后一个置顶数据之后
            } else {
                mFavoriteListCache.add(poi);
            }
            get().saveFavoritePois(context, mFavoriteListCache);
        }
    }


    /**
     * Scans from the end and returns the index of the last entry whose isStick is 1, or -1 if
     * there is none. It reads mFavoriteListCache directly, so callers must ensure it is non-null.
     */
    private int getFavoriteListLastTopIndex() {
        int topIndex = -1;
        for (int index = mFavoriteListCache.size() - 1; index >= 0; --index) {
            if (mFavoriteListCache.get(index).getIsStick() == 1) {
                topIndex = index;
                break;
            }
        }
        return topIndex;
    }

    /**
     * 删除收藏点
     */
    public void deleteFavoritePoi(Context context, int index) {
        // A non-empty list still needs 0 <= index < size.
        if (mFavoriteListCache == null || mFavoriteListCache.size() <= 0) {//未初始化或无缓存点
            return;
        }
        mFavoriteListCache.remove(index);
        get().saveFavoritePois(context, mFavoriteListCache);
    }

    /**
     * 保存收藏点到本地存储
     */
    private void saveFavoritePois(Context context, List<StoragePoiInfo> infos) {
        String json = GsonUtils.toJson(infos);
        L.d(TAG, "saveFavoritePois() " + json);
        SpUtil.put(context, "baiduMap_favorite", json);
        //callback
        callBack_onFavoriteListChange();
    }

    /**
     * 获取收藏列表
     */
    public List<StoragePoiInfo> getFavoritePois(Context context) {
        if (mFavoriteListCache != null) {//获取缓存
            return mFavoriteListCache;
        }
        String json = SpUtil.getString(context, "baiduMap_favorite", "");
        L.d(TAG, "getFavoritePois() " + json);
        if (!TextUtils.isEmpty(json)) {
            JsonArray jsonArray = GsonUtils.parseStringAsJsonArray(json);
            List<StoragePoiInfo> infos = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                StoragePoiInfo resultsBean = GsonUtils.fromJson(jsonArray.get(i).toString(), StoragePoiInfo.class);
                infos.add(resultsBean);
            }
            // 排序已经置顶的item为优先级相对高
            Collections.sort(infos, (object1, object2) -> {
                if ((object1.getIsStick() == 1) && (object2.getIsStick() != 1)) {
                    return -1;
                } else if ((object1.getIsStick() != 1) && (object2.getIsStick() == 1)) {
                    return 1;
                } else {
                    return 0;
                }
            });
            L.d(TAG, "getFavoritePois() infos.size()=" + infos.size());
            return infos;
        }
        return new ArrayList<>();
    }

    /**
     * 判断指定条目是否为该列表中的置顶条目。
     *
     * @param mContext Context
     * @param listType 0 为历史记录列表，其他为收藏列表
     * @param position Which need to check the IsStick status.
     * @return true or false
     */
    public boolean isTopPinned(Context mContext, int listType, int position) {
        List<StoragePoiInfo> poiinfoList;
        // A listType of 0 selects history; any other value selects favorites. Out-of-range
        // positions return false instead of throwing.
        if (listType == 0) {
            poiinfoList = getHistoryPois(mContext);
        } else {
            poiinfoList = getFavoritePois(mContext);
        }
        return poiinfoList != null && position >= 0 && position < poiinfoList.size() && poiinfoList.get(position).getIsStick() == 1;
    }

    /**
     * 取消当前项在列表中的置顶状态。
     *
     * @param mContext Context
     * @param listType 0 为历史记录列表，其他为收藏列表
     * @param position Where need to cancel top pinned.
     */
    public void cancelPinned(Context mContext, int listType, int position) {
        L.d(TAG, "cancelPinned");
        List<StoragePoiInfo> poiinfoList;
        if (listType == 0) {
            poiinfoList = getHistoryPois(mContext);
        } else {
            poiinfoList = getFavoritePois(mContext);
        }
        if (poiinfoList != null && position >= 0 && position < poiinfoList.size()) {
            StoragePoiInfo entity = poiinfoList.get(position);
            // The flag is cleared before the search below, so the entry ends up before the first
            // unpinned item. Example: unpinning position 0 of [P1, P2, P3, U1] removes P1, finds
            // U1 at index 2, and gives [P2, P3, P1, U1]. A one-item list only has its flag
            // changed.
            entity.setIsStick(0);
            int count = poiinfoList.size();
            if (poiinfoList.size() > 1) {
                poiinfoList.remove(entity);
                for (int i = 0; i < poiinfoList.size(); i++) {
                    if (poiinfoList.get(i).getIsStick() == 0) {//找到一个非置顶选项
                        poiinfoList.add(i, entity);
                        break;
                    }
                }
                // If no unpinned item was found, the entry is still missing (size is count - 1),
                // so it is appended at the end.
                if (count > poiinfoList.size()) {//find no alternative not top item, then to the end of list
                    poiinfoList.add(entity);
                }
            }
            //save
            if (listType == 0) {
                saveHistoryPois(mContext, poiinfoList);
            } else {
                saveFavoritePois(mContext, poiinfoList);
            }
        } else {
            L.e(TAG, "error list = " + poiinfoList + ", index = " + position);
        }
    }

    /**
     * 置顶当前位置操作项
     *
     * @param mContext 当前上下文
     * @param listType 0 为历史记录列表，其他为收藏列表
     * @param position 需要置顶的项
     */
    public void topPinned(Context mContext, int listType, int position) {
        L.d(TAG, "topPinned");
        List<StoragePoiInfo> poiinfoList;
        if (listType == 0) {
            poiinfoList = getHistoryPois(mContext);
        } else {
            poiinfoList = getFavoritePois(mContext);
        }
        if (poiinfoList != null && position >= 0 && position < poiinfoList.size()) {
            StoragePoiInfo entity = poiinfoList.get(position);
            // The entry becomes the first item, so the most recently pinned entry leads. Example:
            // pinning position 2 of [P1, U1, U2] gives [U2, P1, U1].
            poiinfoList.remove(entity);
            entity.setIsStick(1);
            poiinfoList.add(0, entity);
            //save
            if (listType == 0) {
                saveHistoryPois(mContext, poiinfoList);
            } else {
                saveFavoritePois(mContext, poiinfoList);
            }
        } else {
            L.e(TAG, "error list = " + poiinfoList + ", index = " + position);
        }
    }

    /**
     * 删除家的地址
     */
    public void deleteHomePoi(Context context) {
        // Observers are always told true; a missing key is not treated differently.
        SpUtil.remove(context, "baiduMap_home");
        callBack_deleteHomeResult(true);
    }

    /**
     * 删除公司地址
     *
     * @param context 上下文
     */
    public void deleteCompanyPoi(Context context) {
        SpUtil.remove(context, "baiduMap_company");
        callBack_deleteCompanyResult(true);
    }

    /**
     * 注册回调，用于观察缓存数据的变更
     */
    public void registerCallBack(DisposeCallBack callBack) {
        if (callBack == null) {
            return;
        }
        // contains uses equals, so an observer equal to one already registered is not added twice.
        if (!callBacks.contains(callBack)) {
            L.d(TAG, "registerCallBack: callBack = " + callBack);
            callBacks.add(callBack);
        }
    }

    /**
     * 反注册回调
     */
    public void unregisterCallBack(DisposeCallBack callBack) {
        if (callBack == null) {
            return;
        }
        L.d(TAG, "unregisterCallBack: callBack = " + callBack);
        callBacks.remove(callBack);
    }



    /**
     * Each of these dispatchers calls observers synchronously, in registration order.
     */
    private void callBack_deleteHomeResult(boolean isSuccess) {
        for (DisposeCallBack callBack : callBacks) {
            callBack.deleteHomeResult(isSuccess);
        }
    }

    private void callBack_deleteCompanyResult(boolean isSuccess) {
        for (DisposeCallBack callBack : callBacks) {
            callBack.deleteCompanyResult(isSuccess);
        }
    }

    private void callBack_onHistoryListChange() {
        for (DisposeCallBack callBack : callBacks) {
            callBack.onHistoryListChange();
        }
    }

    private void callBack_onFavoriteListChange() {
        for (DisposeCallBack callBack : callBacks) {
            callBack.onFavoriteListChange();
        }
    }

    /**
     * Every method has an empty default, so an observer overrides only the events it needs.
     */
    public interface DisposeCallBack {
        default void deleteHomeResult(boolean isSuccess) {
        }

        default void deleteCompanyResult(boolean isSuccess) {
        }

        default void onHistoryListChange() {
        }

        default void onFavoriteListChange() {
        }
    }
}
