package net.fennora.sytaren.navi.hud;

/**
 * Turns the engine's turn icon type into the icon codes of the car link (PXC) and of BLE HUD
 * devices. Both use the AMap icon numbering (2 left, 3 right, 4/5 left/right front, 6/7 left/right
 * back, 8 turn around, 9 straight, 10 way point, 11/12 roundabout in/out, 13 service area, 14 toll
 * gate, 15 destination, 16 tunnel); a BLE device shows only codes up to the maxNaviIcon it
 * reported, others fall back to the nearest basic turn.
 */
public class HUDManager {

    /**
     * Highest icon code the connected BLE device can show; 0 until it reports one.
     */
    public static int maxNaviIcon;

    static final int STRAIGHT = 9;
    static final int MAX_PXC_ICON = 16;

    private HUDManager() {
    }

    /**
     * Codes outside 0..16 are sent as straight, e.g. 17 or -1 becomes 9; codes in range pass
     * unchanged.
     */
    public static int convertPxcSendIcon(int iconType) {
        if (iconType < 0 || iconType > MAX_PXC_ICON) {
            return STRAIGHT;
        }
        return iconType;
    }

    public static int convertBleSendIcon(int iconType) {
        int icon = convertPxcSendIcon(iconType);
        // maxNaviIcon 0 means the device has not reported yet, so every code passes through as for
        // PXC.
        if (maxNaviIcon <= 0 || icon <= maxNaviIcon) {
            return icon;
        }
        // Above the device's limit, front and back turns and turn-around fall back to the plain
        // turn on their side if the device shows it, else to straight.
        switch (icon) {
            case 4:
            case 6:
            case 8:
                return 2 <= maxNaviIcon ? 2 : STRAIGHT;
            case 5:
            case 7:
                return 3 <= maxNaviIcon ? 3 : STRAIGHT;
            default:
                return STRAIGHT;
        }
    }

    /**
     * Forgets what the last BLE device reported.
     */
    public static void clearCache() {
        maxNaviIcon = 0;
    }
}
