/*
 * Counts the live map-container layers across every subclass and, once the last one is destroyed,
 * turns the background presenter's skip-dialog flag back off.
 */
package net.fennora.sytaren.layer;

import android.view.View;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.mirror.vm.VmBackgroundPresenter;
import net.fennora.sytaren.utils.L;

public abstract class VmBaseLayer extends BaseLayer {
  /**
   * Static, so one count is shared by all subclass instances; onCreate raises it and onDestroy
   * lowers it.
   */
  private static int liveLayerCount = 0;

  @Override
  public int containerId() {
    return R.id.mirror_map_container;
  }

  @Override
  public void onCreate(View rootView) {
    super.onCreate(rootView);
    liveLayerCount++;
    L.d("VmBaseLayer", "onCreate: onCreateCount=" + liveLayerCount);
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    liveLayerCount--;
    L.d("VmBaseLayer", "onDestroy: onCreateCount=" + liveLayerCount);
    if (liveLayerCount == 0) {
      VmBackgroundPresenter.get().setSkipDialog(false);
    }
  }
}
