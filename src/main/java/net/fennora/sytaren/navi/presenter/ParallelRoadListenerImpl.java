/*
 * Receives parallel and elevated road status from the AMap navigation SDK, logs its two flags, and
 * passes the status on unchanged to the data manager given at construction.
 */
package net.fennora.sytaren.navi.presenter;

import com.amap.api.navi.ParallelRoadListener;
import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;

import net.fennora.sytaren.navi.presenter.inter.INaviDataManager;
import net.fennora.sytaren.utils.L;

public class ParallelRoadListenerImpl implements ParallelRoadListener {
    private final INaviDataManager naviDataManager;

    ParallelRoadListenerImpl(INaviDataManager mNaviDataManager) {
        this.naviDataManager = mNaviDataManager;
    }

    @Override
    public void notifyParallelRoad(AMapNaviParallelRoadStatus aMapNaviParallelRoadStatus) {
        if(aMapNaviParallelRoadStatus == null){
            L.d("ParallelRoadListenerImp", "notifyParallelRoad() null");
        }else{
            L.d("ParallelRoadListenerImp", "notifyParallelRoad() parallelRoadStatusFlag:" + aMapNaviParallelRoadStatus.getmParallelRoadStatusFlag() +
                    " elevatedRoadStatusFlag:" + aMapNaviParallelRoadStatus.getmElevatedRoadStatusFlag());
        }
        // Forwarded even when null, so the data manager must handle a null status.
        naviDataManager.notifyParallelRoad(aMapNaviParallelRoadStatus);
    }
}
