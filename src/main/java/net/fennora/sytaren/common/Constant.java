package net.fennora.sytaren.common;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * App-wide constants.
 */
public class Constant {
    /**
     * Speed (km/h) of the simulated navigation; the debug page changes it.
     */
    public static int EMULATOR_NAVIGATION_SPEED = 60;

    /**
     * Packages of the SDK demo apps that pass the flavour check without the server; none are
     * known, so the check always goes on to the other rules.
     */
    public static final List<String> PACKAGE_NAME_DEMO = Collections.emptyList();

    /**
     * Categories of the nearby search by voice.
     */
    public static final String[] SEARCH_NEARBY_KEYS = {"加油站", "停车场", "充电站", "餐厅", "酒店", "银行", "厕所", "超市"};

    /**
     * The locale is the default at class load time; a later locale change does not affect it.
     */
    public static final SimpleDateFormat DATE_FORMAT_COMMON = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Holds only static members and is never instantiated.
     */
    private Constant() {
    }
}
