/*
 * Builds the client-info command that introduces the phone to the car. The setters store the
 * phone's id, name and package name, and addNetInfo appends network entries. preRequest then
 * serialises all of these as JSON into the request's byte data. Values are read only inside
 * preRequest, so every setter and addNetInfo call must come before it for its data to be sent.
 */
package net.fennora.sytaren.sdk_communication.SDP.P2C;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Introduces the phone to the car over Bluetooth SDP: JSON "phoneID", "phoneName", "packageName"
 * and "netInfo", the phone's IPv4 networks ({"name", "ipv4", "mask"}).
 */
public class EBT_P2C_CLIENT_INFO extends SendCmdProcessor {
    private String mPhoneId;
    private String mPhoneName;
    private String mPackageName;
    /**
     * Entries are appended in call order and never cleared, so adding the same ClientNetInfo twice
     * sends it twice.
     */
    private final List<ClientNetInfo> mNetInfos = new ArrayList<>();

    public EBT_P2C_CLIENT_INFO(Context context) {
        super(context);
    }

    public void setPhoneID(String phoneId) {
        mPhoneId = phoneId;
    }

    public void setPhoneName(String phoneName) {
        mPhoneName = phoneName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void addNetInfo(ClientNetInfo netInfo) {
        mNetInfos.add(netInfo);
    }

    /**
     * If a field was never set, put with a null value leaves that key out of the JSON rather than
     * writing null.
     */
    @Override
    protected int preRequest() throws Exception {
        JSONObject params = new JSONObject();
        params.put("phoneID", mPhoneId);
        params.put("phoneName", mPhoneName);
        params.put("packageName", mPackageName);
        JSONArray nets = new JSONArray();
        for (ClientNetInfo info : mNetInfos) {
            // The same null rule holds per entry, so a ClientNetInfo with no mask gives an object
            // with only "name" and "ipv4".
            nets.put(new JSONObject().put("name", info.name).put("ipv4", info.addressIpV4).put("mask", info.mask));
        }
        params.put("netInfo", nets);
        L.d(TAG, "send:" + params);
        // getBytes() with no charset uses the platform default, which is UTF-8 on Android.
        mCmdBaseReq.setByteData(params.toString().getBytes());
        return 0;
    }

    @Override
    public int getCMD() {
        // It sits in the same 0x0008xxxx family as the other Bluetooth SDP phone-to-car commands.
        return 0x00080010;
    }

    public static class ClientNetInfo {
        private String name;
        private String addressIpV4;
        private String mask;

        public void setName(String name) {
            this.name = name;
        }

        public void setAddressIpV4(String addressIpV4) {
            this.addressIpV4 = addressIpV4;
        }

        public void setMask(String mask) {
            this.mask = mask;
        }
    }
}
