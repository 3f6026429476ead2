package net.fennora.sytaren.mirror;

import android.view.View;

import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.PalaceGridIndicatorView;
import net.fennora.custom.home.palace_grid.OnPageChangeAdapter;

/**
 * Page listener for the palace grid that forwards the selected page to the indicator 50 ms later,
 * only while the indicator exists and is visible.
 */
class MirrorPalaceGridView$1 extends OnPageChangeAdapter {
  final MirrorPalaceGridView palaceGridView;
  
  final boolean useExactPosition;
  
  final boolean useNextPosition;
  
  MirrorPalaceGridView$1(MirrorPalaceGridView gridView, boolean exactPosition, boolean nextPosition) {
    palaceGridView = gridView;
    useExactPosition = exactPosition;
    useNextPosition = nextPosition;
  }
  
  @Override
  public void onPageSelected(int position) {
    L.d("MirrorPalaceGridView", "onPageSelected() position:" + position);
    if (palaceGridView.indicatorView != null && palaceGridView.indicatorView.getVisibility() == View.VISIBLE) {
      PalaceGridIndicatorView view = palaceGridView.indicatorView;
      if (useExactPosition) {
        view.postDelayed(() -> this.palaceGridView.indicatorView.onPageSelected(position), 50L);
      } else if (useNextPosition) {
        view.postDelayed(() -> this.palaceGridView.indicatorView.onPageSelected(position + 1), 50L);
      } else {
        view.postDelayed(() -> this.palaceGridView.indicatorView.onPageSelected(position), 50L);
      }
    }
  }
}
