/*
 * Fills one profile row by its position and switches the row between showing the avatar and
 * showing text.
 */
package net.fennora.sytaren.system.view.sub_inter;

/**
 * One row of the profile page.
 */
public interface IFragmentSystemPersonalDetailsItemHolderView {
    void setItemContent(int position, boolean isCustom);

    void showAvatar();

    void showTvContent();

    String getTvItemName();

    void setEnabled(boolean enabled);
}
