/*
 * Picks a split-screen root view from the car product type reported by PXCService, installs it as
 * the content view and forwards lifecycle and car key events to it. Pause maps to the view's
 * onDismiss and resume to its onShow. onDestroy releases the view and nulls it, so key events
 * after that are ignored.
 */
package net.fennora.sytaren.mirror;

import android.os.Bundle;

import net.fennora.sytaren.common.base.mirror.VirtualScreenRoot;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootView;
import net.fennora.sytaren.sdk_communication.PXCService;

public class VirtualScreenRootSplit extends VirtualScreenRoot {

  private VirtualScreenRootView rootView;

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // DA is checked before FWNCC, so a product reporting both gets the DA view. Anything else gets
    // the split mirror view.
    if (PXCService.getInstance(getContext()).getPXCForCar().isDAProduct()) {
      rootView = new VirtualScreenRootDA(getContext());
    } else if (PXCService.getInstance(getContext()).getPXCForCar().isFWNCCProduct()) {
      rootView = new VirtualScreenRootFWNCC(getContext());
    } else {
      rootView = new VirtualScreenRootSplitMirror(getContext());
    }
    setContentView(rootView);
    rootView.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (rootView != null) {
      rootView.onDestroy();
      rootView = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (rootView != null) {
      rootView.onDismiss();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (rootView != null) {
      rootView.onShow();
    }
  }

  @Override
  public void onCarHomePressed() {
    super.onCarHomePressed();
    if (rootView != null) {
      rootView.onCarHomePressed();
    }
  }

  @Override
  public void onCarBackPressed() {
    super.onCarBackPressed();
    if (rootView != null) {
      rootView.onCarBackPressed();
    }
  }

}
