package net.fennora.sytaren.system.inter;

/**
 * A list whose rows can be dragged to another place.
 */
public interface OnItemSwipeListener {
    /**
     * Both positions are indices of the same list, taken before the move.
     */
    void onItemMove(int fromPosition, int toPosition);
}
