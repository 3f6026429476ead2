package net.fennora.sytaren.im.view.i;

/** A row of a list was tapped. */
public interface OnItemSingleClickListener {
    /**
     * position is the index of the tapped row.
     */
    void onItemSingleClick(int position);
}
