package net.fennora.sytaren.navi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;

/**
 * The phone map page: a NewMapView with its scenes (follow the car, destinations, search, route
 * choice ...). The argument "TO" names the first scene (NewMapView.replaceDriver numbers; -1,
 * the default, follows the car or shows the guidance while navigating).
 */
public class AMapFragment extends BaseFragment {
    public static final String KEY_TO = "TO";
    private NewMapView vMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_amap, container, false);
        vMapView = root.findViewById(R.id.new_map_view);
        // The map is created with the saved state and its managers are set up before the first
        // scene is chosen.
        vMapView.create(savedInstanceState);
        vMapView.initManager();
        Bundle args = getArguments();
        // Missing arguments or a missing "TO" key both give -1.
        int to = args != null ? args.getInt(KEY_TO, -1) : -1;
        // An argument of 0 is also turned into -1, so TO=0 opens the default scene, the same as no
        // argument.
        vMapView.replaceDriver(to == 0 ? -1 : to, new DriverData());
        return root;
    }

    public NewMapView getvMapView() {
        return vMapView;
    }

    /** The scene on top (NewMapView.replaceDriver numbers), 0 without one. */
    public int getTopDriver() {
        // Returns 0 before the view is created and after onDestroyView.
        return vMapView != null ? vMapView.getCurrentDriverType() : 0;
    }

    /** The car-follow state of the map: "lock", "head" (2D head-up) and "navi3DModel". */
    public void putHeadUp(Map<String, Boolean> map) {
        // Without a view or follow overlay the map is left untouched, so the caller finds none of
        // the three keys.
        FollowOverlayManager overlay = vMapView != null ? vMapView.getFollowOverLay() : null;
        if (overlay != null) {
            map.put("lock", overlay.isCarLock());
            // "head" is true only for 2D head-up. Head-up in 3D reports head false and navi3DModel
            // true.
            map.put("head", overlay.isHeadUp() && !overlay.is3DMode());
            map.put("navi3DModel", overlay.is3DMode());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (vMapView != null) vMapView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vMapView != null) vMapView.pause();
    }

    @Override
    public boolean onBackPressed() {
        // Returns false when the view is gone, so the back press is not consumed here.
        return vMapView != null && vMapView.onBackPressed();
    }

    @Override
    public void onEasyConnect(boolean connected) {
        super.onEasyConnect(connected);
        if (vMapView != null) vMapView.onEasyConnect(connected);
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed before super and the field is cleared, so later callbacks hit the
        // null checks instead of a destroyed view.
        if (vMapView != null) {
            vMapView.destroy();
            vMapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public String getSelfTag() {
        return "AMapFragment";
    }
}
