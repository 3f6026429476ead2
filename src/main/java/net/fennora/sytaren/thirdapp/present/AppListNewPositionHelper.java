package net.fennora.sytaren.thirdapp.present;

/**
 * The rows of the phone's app list page, laid out as MirrorAppListPositionHelper does.
 */
public class AppListNewPositionHelper extends MirrorAppListPositionHelper {

    /**
     * Package-private: only classes in this package can create one.
     */
    AppListNewPositionHelper() {
    }
}
