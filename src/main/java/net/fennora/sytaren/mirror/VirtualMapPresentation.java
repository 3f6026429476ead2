/*
 * Hosts one map view on a secondary display and swaps it when the map engine reports a different
 * map type. onCreate builds the first view through showMapView and registers for map changes, and
 * onCurrentMapChanged rebuilds on the main thread unless the current view already matches. Only
 * VirtualHomeView instances go into viewCache, keyed by map type, and are reused; Baidu and empty
 * views are built fresh on each swap. Lifecycle calls, wake-word queries and POI or follow-state
 * requests are forwarded to whichever view is current, and onDismiss destroys all views and
 * unregisters the listener.
 */
package net.fennora.sytaren.mirror;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.IVirtualHomeView;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.navi.layer.driver.MirrorPoiSelectDriver;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PresentationMessageManager;
import net.fennora.sytaren.utils.Protocol;
import net.fennora.sytaren.view.VirtualEmptyView;
import net.fennora.sytaren.view.VirtualHomeView;
import net.fennora.sytaren.view.VirtualMapBaiduView;

public class VirtualMapPresentation extends MirrorBasePresentation implements MVWListener, MapEngineController.OnCurrentMapChangeListener {


  /**
   * The view now attached to rootLayout. It is null before onCreate and after onDismiss, and it
   * changes on every swap, so forwarding methods check its type each time.
   */
  private IVirtualHomeView currentView;
  private FrameLayout rootLayout;

  /**
   * Views that can be reused, keyed by map type. A cache hit in showMapView skips the view's
   * onCreate, so a reused view keeps its state.
   */
  private final SparseArray<IVirtualHomeView> viewCache = new SparseArray<>();


  public VirtualMapPresentation(Context outerContext, Display display, int width, int height) {
    super(outerContext, display, width, height);
  }

  @Override
  public String TAG() {
    return "VirtualMapPresentation";
  }

  /**
   * The manager is pointed at the view only if the view implements its listener. Because of that
   * it must run again after each swap.
   */
  private void initNotificationManager(Context context) {
    L.d(TAG(), "mVirtualView:" + currentView);
    if (currentView instanceof PresentationMessageManager.OnNotificationListener) {
      PresentationMessageManager.getManager().init(context, (PresentationMessageManager.OnNotificationListener) currentView);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.root_virtual_main);
    rootLayout = findViewById(R.id.virtual_root);
    Bundle bundle;
    if (savedInstanceState == null) {
      bundle = new Bundle();
    } else {
      bundle = savedInstanceState;
    }
    // The flag is true on the first build; onCurrentMapChanged passes false instead.
    bundle.putBoolean("onCreate", true);

    // The view must exist before initNotificationManager runs, because that method reads
    // currentView.
    showMapView(bundle, MapEngineController.get().getCurrentMapType());
    initNotificationManager(getContext());
    MapEngineController.get().registerMapChangeListener(this);
  }

  private void showMapView(Bundle savedInstanceState, int mapType) {
    IVirtualHomeView cachedMapView = viewCache.get(mapType);
    // A cached home view whose isUnAttachFinishNavi returns true is thrown away, and the whole
    // cache is cleared with it, so a new view is built below.
    if (cachedMapView instanceof VirtualHomeView &&
            ((VirtualHomeView) cachedMapView).isUnAttachFinishNavi()) {
      viewCache.clear();
      cachedMapView.onDestroy();
      cachedMapView = null;
      L.e(TAG(), "destroy cache");
    }
    // The outgoing view is stopped and paused. Only a VirtualMapBaiduView is destroyed here, since
    // a home view may live on in viewCache.
    if (this.currentView != null) {
      this.currentView.onStop();
      this.currentView.onPause();
      if (this.currentView instanceof VirtualMapBaiduView) {
        this.currentView.onDestroy();
      }
    }
    rootLayout.removeAllViews();
    Protocol.ViewAreaConfig viewAreaConfig = MediaProjectService.getInstance().getViewAreaConfig();
    // These defaults hold outside the linked SDK case, so a home view is shown there.
    boolean showBaidu = false;
    boolean showGaoDe = true;
    Application application = MainApplication.getInstance();
    String channel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
    if (ChannelUtil.isLinked(application) && Config.isSdk()) {
      int channelMapCheck = KeyConfig.sdkConfig().verifyChannelForMap(channel);
      // 地图类型: 10 为高德, 11 为百度
      showBaidu = NaviBridge.getImpl().enableBaidu() && (channelMapCheck & 2) == 2 &&
              (mapType == 11 || !NaviBridge.getImpl().enableNavi() || !KeyConfig.sdkConfig().supportNavi());

      // Example with both maps enabled, bit value 2 set in the channel check, and navi enabled and
      // supported: mapType 11 gives showBaidu true and showGaoDe false, while mapType 10 gives
      // showBaidu false and showGaoDe true. If both flags end false, an empty view is used.
      showGaoDe = NaviBridge.getImpl().enableNavi() && KeyConfig.sdkConfig().supportNavi() && (mapType == 10 || mapType == -1 || !showBaidu);
      L.d(TAG(), "NI showBaidu = " + showBaidu + ", showGaoDe = " + showGaoDe);
    }
    // A cached view takes precedence over the flags computed above.
    this.currentView = cachedMapView;
    if (currentView == null) {
      if (showBaidu) {
        currentView = new VirtualMapBaiduView(getContext());
      } else if (showGaoDe) {
        currentView = new VirtualHomeView(getContext());
        viewCache.put(mapType, currentView);
      } else {
        currentView = new VirtualEmptyView(getContext());
      }
    }

    Rect rect;
    // Example: a display rect of (100, 50, 900, 530) gives an 800 x 480 view placed 100 from the
    // left and 50 from the top. With no config or no rect, the view fills the root.
    if (viewAreaConfig != null && (rect = viewAreaConfig.getDisplayRect()) != null) {
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
      layoutParams.width = rect.right - rect.left;
      layoutParams.height = rect.bottom - rect.top;
      layoutParams.leftMargin = rect.left;
      layoutParams.topMargin = rect.top;
      L.d(TAG(), "displayRect = " + rect + "width = " + layoutParams.width + ", height = " + layoutParams.height
              + ", leftMargin = " + layoutParams.leftMargin + ",topMargin = " + layoutParams.topMargin);
      rootLayout.addView(currentView, layoutParams);
    } else {
      rootLayout.addView(currentView);
    }
    // onCreate runs only for a view built in this call.
    if (cachedMapView == null) currentView.onCreate(savedInstanceState);
  }

  @Override
  public void onDismiss() {
    // Cached views other than the current one are destroyed in the loop, and the current one once
    // afterwards. This way a view held in both places is not destroyed twice.
    super.onDismiss();
    if (rootLayout != null) rootLayout.removeAllViews();
    for (int i = 0; i < viewCache.size(); i++) {
      IVirtualHomeView cached = viewCache.valueAt(i);
      if (cached != null && cached != this.currentView) cached.onDestroy();
    }
    viewCache.clear();
    if (this.currentView != null) {
      this.currentView.onDestroy();
      this.currentView = null;
    }
    MapEngineController.get().unRegisterMapChangeListener(this);
    PresentationMessageManager.getManager().destroy();
  }


  @Override
  public View getRootView() {
    return currentView;
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (this.currentView != null) this.currentView.onStart();
  }

  @Override
  public void onShow() {
    super.onShow();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (this.currentView != null) {
      this.currentView.onPause();
      this.currentView.onStop();
    }
  }

  @Override
  public void onCurrentMapChanged(int mapType) {
    // The swap runs on the main thread because it removes views from and adds views to rootLayout.
    CBThreadPoolExecutor.runOnMainThread(() -> {
      // 当前视图已是对应地图时跳过
      if (mapType == 10 && currentView instanceof VirtualHomeView) {
        L.d(TAG(), "skip when gd  mapType = " + mapType);
      } else if (mapType == 11 && currentView instanceof VirtualMapBaiduView) {
        L.d(TAG(), "skip when baidu mapType = " + mapType);
      } else {
        // showMapView only calls onCreate on a new view. So after the swap the notification
        // manager is pointed at the new view, and the view is then started and resumed here.
        Bundle bundle = new Bundle();
        bundle.putBoolean("onCreate", false);
        showMapView(bundle, mapType);
        initNotificationManager(getContext());
        if (this.currentView != null) {
          this.currentView.onStart();
          this.currentView.onResume();
        }
      }
    });
  }


  @Override
  public List<String> getMvwWords() {
    // Returns null when the current view takes no wake words.
    return currentView instanceof MVWListener ? ((MVWListener) currentView).getMvwWords() : null;
  }

  @Override
  public String getStatFriendlyName() {
    return currentView instanceof MVWListener ? ((MVWListener) currentView).getStatFriendlyName() : "";
  }

  @Override
  public boolean mvwSuccess(String cmd, IProcessInterceptor interceptor) {
    // Returns false without dispatching when the current view is not an MVWListener.
    return currentView instanceof MVWListener && ((MVWListener) currentView).mvwSuccess(cmd, interceptor);
  }


  public void getTopFollowState(Map<String, Boolean> map) {
    // The map is left untouched unless a home view is current.
    if (currentView instanceof VirtualHomeView) {
      ((VirtualHomeView) currentView).getTopFollowState(map);
    }
  }

  public void setPoiSelectResult(MirrorPoiSelectDriver.SpeechPoiSearchListener mSpeechSearchListener) {
    if (currentView instanceof VirtualHomeView)
      ((VirtualHomeView) currentView).setPoiSelectResult(mSpeechSearchListener);
  }

  public void onNavigationMapFragmentCreate() {
    // Forwarded to any view type, including Baidu and empty views.
    if (this.currentView != null) {
      this.currentView.onNavigationMapFragmentCreate();
    }
  }

  @Override
  public boolean shortCutStartSpecialFragment(int type, int childType) {
    // 类型 3: 打开语音对话框
    if (type == 3) {
      // The request is handled here and reported as consumed; other types go to the base class.
      VoiceBridge.getImpl().showSpeechDialog(-1, 2, null);
      return true;
    }
    return super.shortCutStartSpecialFragment(type, childType);
  }
}
