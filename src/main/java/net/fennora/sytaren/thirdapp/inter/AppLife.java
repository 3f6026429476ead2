package net.fennora.sytaren.thirdapp.inter;

/**
 * Life of an app list: built on onCreate, emptied on onDestroy.
 */
public interface AppLife {
    void onCreate();

    void onUpdate();

    void onDestroy();
}
