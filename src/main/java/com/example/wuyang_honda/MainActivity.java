/*
 * Hosts the Flutter UI and bridges it to native services over two method channels, registered one
 * second after creation. "methodChannel" starts an incoming-call listener, whose ringing numbers
 * are sent back to Dart, and opens the customer-service chat. "wuyang.channel" opens
 * RemoteScreenActivity, records user consent and starts the SDKs, and returns the location. A
 * stored "isAgree" flag gates SDK start: the first initSDK call sets it, and every later launch
 * starts the SDKs in doInit. Fixes from one long-lived location client are kept in currentLat and
 * currentLog and pushed to Dart as "lat|lon".
 */
package com.example.wuyang_honda;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.example.screen.RemoteScreenActivity;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import net.fennora.sytaren.AccessoryManager;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.utils.L;

public class MainActivity extends FlutterActivity {


    private static final String TAG = "MainActivity";

    /**
     * Invoke from flutter param.
     */
    private static final String channel = "methodChannel";

    private MethodChannel methodChannel_toFlutter;
    private final String accessId = "YOUR_ACCESS_ID";
    /**
     * Defaults sent to the chat when toChatPage supplies fewer than two arguments; once
     * overwritten, the last values persist for later chats in this activity.
     */
    private String userName ="000000";
    private String userId="123456";
    /**
     * Last fix, 0.0 until the first location arrives; getLocation replies with whatever is stored
     * here at call time.
     */
    double currentLat = 0.0;
    double currentLog = 0.0;
    /**
     * Set before any location client can start, because initLocationOption is only reached after
     * initChannelWithFlutter, so the listener can always push through it.
     */
    MethodChannel methodChannel = null;
    private String CHANNEL = "wuyang.channel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Lets this thread do disk and network work without StrictMode penalties; the version
            // check holds on every release since API 10.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        //设置状态栏的颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // The channels are registered one second later on the main thread; Dart calls sent before
        // then find no handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doInit();
            }
        },1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    void doInit() {

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), channel).
                setMethodCallHandler((methodCall, result) -> {

                    Log.d(TAG, "methodCall.method: o= " + methodCall.method);
                    if(methodCall.method == null)
                    {
                        result.notImplemented();
                    }else {
                        // Only "toListenerPhone" and "toChatPage" are acted on here.
                        if(TextUtils.equals(methodCall.method, "toListenerPhone"))
                        {
                            // The reply is the method name itself, so Dart receives
                            // "toListenerPhone" once the listener is registered.
                            String o = toListenerPhone(methodCall.method);
                            result.success(o);
                        }else if (TextUtils.equals(methodCall.method, "toChatPage")){
                            Log.d(TAG, "methodCall.arguments: o= " + methodCall.arguments);
                            // Arguments are read as a list, with element 0 as userName and element
                            // 1 as userId, both cast to String. For example, ["a", "7"] sets both,
                            // while ["a"] keeps the previous userId.
                            List params = (List)methodCall.arguments;

                            if(params.size()>0)
                                 userName = (String) params.get(0);
                            if(params.size()>1)
                                 userId = (String) params.get(1);
                            startChat();
                        }

                    }
                });

        // A second object on the same channel name, used only to call into Dart; it sets no
        // handler, so the handler registered above stays in place.
        methodChannel_toFlutter = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), channel);
        initChannelWithFlutter();

        // Consent given on an earlier run starts the SDKs now; otherwise they wait for the initSDK
        // call.
        boolean isAgree = new SharePreferencesUtil(this).getValue("isAgree", false);
        if (isAgree) {
            initSdkNow();
        }

    }
    private void startChat(){
        String title = "在线客服";
        String sourceTitle = "custom information string";
        // Opens the chat with the current userName and userId, which toChatPage may have just
        // replaced.
        Unicorn.openServiceActivity(this, title, new ConsultSource(userName, userId, sourceTitle));
    }

    public String toListenerPhone(String method)
    {
        // Each call registers a new listener with the telephony service.
        initPhoneStateListener();

        Log.d(TAG, "invokeListenerPhone  启动来电监听 :  " + method);

        initKfHelper();

        return method;
    }
    public void invokeListenerPhone(String phone)
    {
        // Null until doInit has run; numbers arriving before then are dropped.
        if(null != methodChannel_toFlutter){
            // Sent under the same name Dart uses to start listening; the callbacks only log Dart's
            // answer.
            methodChannel_toFlutter.invokeMethod("toListenerPhone", phone, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object o) {
                    Log.d(TAG, "invokeListenerPhone success: o= " + o);
                }
                @Override
                public void error(@NonNull String s, @Nullable String s1, @Nullable Object o) {
                    Log.d(TAG, "invokeListenerPhone error: s= " + s + " s1= " + s1);
                }
                @Override
                public void notImplemented() {
                    Log.d(TAG, "invokeListenerPhone notImplemented");
                }
            });
        }
    }
    /**
     * 来电监听
     */
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    public boolean initPhoneStateListener()
    {
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); // 取得相关系统服务
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE: // 空闲状态-没有任何活动

                        break;
                    // Only ringing with a non-empty number is forwarded; idle and off-hook states
                    // are ignored.
                    case TelephonyManager.CALL_STATE_RINGING: // 响铃状态-有电话进来
                        if (incomingNumber != null){
                            if (!incomingNumber.isEmpty()) {
                                Log.d(TAG, "onCallStateChanged(): 来电号码 = " + incomingNumber);
                                invokeListenerPhone(incomingNumber);
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK: // 摘机状态-至少有个电话活动

                        break;
                }
            }
        };
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); // 监听电话状态的改变
        return true;
    }


    private void initChannelWithFlutter() {
        methodChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL);
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("remoteScreen")) {
                    handleSendMessage();
                    // Replies with no value right after the activity is started.
                    result.success(null);
                } else if (call.method.equals("initSDK")) {
                    boolean isAgree = new SharePreferencesUtil(MainActivity.this).getValue("isAgree", false);
                    Log.i(TAG, "INIT SDK NOW  " + isAgree);
                    // Acts only the first time: it stores consent, runs the app-level init and
                    // starts the SDKs here; later calls are already agreed and do nothing.
                    if (!isAgree) {
                        new SharePreferencesUtil(MainActivity.this).setValue("isAgree", true);
                        MyApplication.getInstance().initSdk();
                        initSdkNow();
                    }
                } else if (call.method.equals("getLocation")) {
                    initLocationOption();
                    // The client is started if needed, but the reply goes out at once with the
                    // stored pair, so before any fix Dart gets "0.0|0.0". Fresh fixes arrive later
                    // through MyLocationListener under the same method name.
                    methodChannel.invokeMethod("getLocation", currentLat + "|" + currentLog);
                }
            }
        });
    }

    /**
     * Runs either from doInit when consent was already stored, or from the first initSDK call.
     */
    void initSdkNow() {
        initLink();
        // 初始化接口
        Unicorn.initSdk();
        initLocationOption();

    }

    private void initKfHelper() {
    }


    private void handleSendMessage() {
        // Copies this activity's launch intent, keeping its action and extras, and redirects it to
        // RemoteScreenActivity, which later passes its own intent on to EcManager.
        startActivity(new Intent(getIntent()).setClass(this, RemoteScreenActivity.class));
    }

    void initLink(){
        // Any exception in these steps is caught and printed, so the Unicorn and location start in
        // initSdkNow still run.
        try {
            EcManager.getManager().startPXC();
            L.d(TAG, "onNewIntent: " + getIntent().getAction());
            AccessoryManager.getInstance().onReceiveIntent(this, getIntent(), true);
            EcManager.getMusicControlManager().refreshMusicInfo();
            EcManager.getManager().init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private LocationClient mLocationClient;
    /**
     * 定位监听
     */
    private void initLocationOption() {
        // The field is set only after start() succeeds, so a failed attempt leaves it null and the
        // next call tries again.
        if (mLocationClient != null) {
            return;
        }
        try {
            Log.i(TAG, "定位----初始化执行");
            // The client is built once and kept running; later "getLocation" requests reuse it.
            LocationClient locationClient = new LocationClient(this); //声明LocationClient类
            LocationClientOption option = new LocationClientOption();
            MyLocationListener myLocationListener = new MyLocationListener();
            //注册监听函数
            locationClient.registerLocationListener(myLocationListener);

            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
            option.setCoorType("gcj02");//可选，默认国测局加密坐标系。可配置百度坐标系或国测局坐标系：bd09ll、bd09、gcj02
            option.setScanSpan(5000);//可选，默认0，即仅定位一次。设置发起连续定位请求的间隔，需要大于等于1000ms才是有效的。
            option.setIsNeedAddress(true);//可选，默认false，设置是否需要地址信息，默认不需要
            option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要地址描述
            option.setNeedDeviceDirect(false);//可选，默认false，设置是否需要设备方向结果
            option.setLocationNotify(true);//可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果

            option.setIgnoreKillProcess(true);//可选，默认true，定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，默认不杀死
            option.setIsNeedLocationDescribe(false);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
            option.setIsNeedLocationPoiList(false);//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoi里得到
            option.SetIgnoreCacheException(false);//可选，设置是否收集CRASH信息


            option.setOpenGnss(true);//可选，默认false，设置是否使用gps
            option.setIsNeedAltitude(false);//可选，默认false，设置定位时是否需要海拔信息，默认不需要，除基础定位版本都可用
            option.setOpenAutoNotifyMode(); // 自动通知获取周期回调
            option.setOpenAutoNotifyMode(3000, 1, 1); // 设置自动通知获取周期回调

            locationClient.setLocOption(option);
            locationClient.start();//启用定位
            mLocationClient = locationClient;
        } catch (Exception e) {
            Log.i(TAG, "定位----结果：异常" + e.toString());
        }

    }

    /**
     * Each fix overwrites currentLat and currentLog and is pushed to Dart right away, in the same
     * "lat|lon" form the getLocation reply uses; for example, 31.2 and 121.5 become "31.2|121.5".
     */
    public class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            //获取定位类型、定位错误返回码，具体信息可参照类参考中BDLocation类中的说明
            double latitude = location.getLatitude();    //获取纬度信息
            double longitude = location.getLongitude();    //获取经度信息
            float radius = location.getRadius();    //获取定位精度，默认值为0.0f
            String coorType = location.getCoorType();
            //获取经纬度坐标类型，以LocationClientOption中设置过的坐标类型为准
            int errorCode = location.getLocType();
            currentLat = latitude;
            currentLog = longitude;

            Log.i(TAG, "定位----结果：" + latitude + "   " + longitude);
            methodChannel.invokeMethod("getLocation", currentLat + "|" + currentLog);
        }
    }

}
