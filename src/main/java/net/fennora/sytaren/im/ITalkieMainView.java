package net.fennora.sytaren.im;

/** A page of the talkie's main screen: the string resource of its title. */
public interface ITalkieMainView {
    /**
     * Returns a string resource id, not text; resolve it with getString before showing it.
     */
    int getTitle();
}
