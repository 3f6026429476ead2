package net.fennora.sytaren.im.view.i;

/** A view that the steering-wheel keys move through; true when the key was used. */
public interface IWrcActionView {
    /**
     * Each key arrives as separate down and up calls.
     */
    boolean onLeftDown(int index);

    boolean onLeftUp(int index);

    boolean onRightDown(int index);

    boolean onRightUp(int index);
}
