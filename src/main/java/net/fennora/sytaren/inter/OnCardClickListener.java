/*
 * Implementers must handle both callbacks; neither has a default body.
 */
package net.fennora.sytaren.inter;

/**
 * 浏览卡片点击与网页图层销毁
 */
public interface OnCardClickListener {
    void onClickBrowseCard(boolean fromLayer);

    void onLayerDestroy();
}
