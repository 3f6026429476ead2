package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * The weather for the car (the answer to ECP_C2P_QUERY_WEATHER): the weather JSON, sent as it is.
 */
public class ECP_P2C_WEATHER_RESULT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_WEATHER_RESULT";
    public static final int CMD = 0x000201C0;

    /**
     * Fixed at construction; the text is not parsed or checked here.
     */
    private final String mWeather;

    public ECP_P2C_WEATHER_RESULT(Context context, String weather) {
        super(context);
        mWeather = weather;
    }

    @Override
    protected int preRequest() {
        // A null weather string sends an empty body instead of failing in getBytes.
        mCmdBaseReq.setByteData(mWeather == null ? new byte[0] : mWeather.getBytes());
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
