/*
 * Screen that drives the EcManager singleton: buttons start and stop navigation to a fixed geo
 * Uri, connect to a device from a fixed QR string, and open the EC screen. A status callback
 * updates the connection label and shows or hides the mirror and disconnect buttons. A data
 * callback shows the received huid. Callbacks are registered before startPXC is called at the end
 * of onCreate, and onDestroy hands cleanup back to EcManager.
 */
package com.example.screen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.wuyang_honda.R;

import net.fennora.sytaren.AccessoryManager;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.EcDataCallback;
import net.fennora.sytaren.ec.EcManager;

public class HomeActivity extends AppCompatActivity {
    private static final String TAG = "HomeActivity";
    /**
     * Built as a geo-scheme Uri with the coordinates as its authority and a q query parameter. The
     * same value is shown in vNaviInfo and passed to planRoute.
     */
    private static final Uri geo = (new Uri.Builder()).scheme("geo").authority("30.578679,114.463383").appendQueryParameter("q", "华莱士(武东店)").build();
    private TextView vNaviInfo;
    private TextView mConnectState;
    private Button vMirrorProjection;
    private Button vEcDisconnect;
    private TextView vHuid;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        vNaviInfo = findViewById(R.id.tv_navi_info);
        mConnectState = findViewById(R.id.connectState);
        vMirrorProjection = findViewById(R.id.startMirror);
        vEcDisconnect = findViewById(R.id.disConnect);
        vHuid = findViewById(R.id.tv_huid);
        vNaviInfo.setText(geo.toString());
        findViewById(R.id.btn_start_navi).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                EcManager.getManager().planRoute(HomeActivity.this, geo);
            }
        });

        findViewById(R.id.btn_stop_navi).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Stopping is only requested while navigation is reported active, so a tap with no
                // route running does nothing.
                if(EcManager.getManager().isOnNavigation()) {
                    EcManager.getManager().stopNavigation();
                }
            }
        });
        findViewById(R.id.btn_start_connect).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Returns early when a connection already exists, so a repeated tap does not start
                // a second connect attempt.
                if(EcManager.getManager().isPxcConnected()){
                    return;
                }
                String testQrString = "http://www.qr-vendor.example/down5/262?modelid=32802&action=8&ssid=&pwd=&auth=&mac=6a:b9:d3:f3:4d:db&name=FENNORA_5G-F34DDB";
                // The listener's callbacks report progress of this one attempt; only success and
                // error produce visible feedback here.
                EcManager.getManager().connectDevice(testQrString, new WifiDirectConnectHelper.OnQrConnectResultListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFindDevice(String name) {

                    }

                    @Override
                    public void onConnectSuccess() {
                        // The Toast is posted through runOnUiThread so it is shown on the main
                        // thread, whichever thread delivers this callback.
                        runOnUiThread(()->{
                            Toast.makeText(HomeActivity.this, "连接成功", Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public boolean showPairDialog() {
                        return false;
                    }

                    @Override
                    public void onError(int statusCode, String message) {
                        // An error that arrives while a connection is already up is not shown, so
                        // the user is not told of a failure that did not end the link.
                        if(!EcManager.getManager().isPxcConnected()) {
                            runOnUiThread(() -> {
                                Toast.makeText(HomeActivity.this, message, Toast.LENGTH_SHORT).show();
                            });
                        }
                    }

                });
            }
        });
        // Only codes 1 to 4 are handled; any other status value leaves the views unchanged. Codes
        // 3 and 2 are the only ones that toggle the mirror and disconnect buttons.
        EcManager.getManager().setEcStatusCallback(status -> {
            switch (status){
                // virtual screen projection started
                case 3:
                    Log.d(TAG, "虚拟屏投屏成功");
                    mConnectState.setText("已互联");
                    vMirrorProjection.setVisibility(View.VISIBLE);
                    vEcDisconnect.setVisibility(View.VISIBLE);
                    break;
                // connecting
                case 1:
                    mConnectState.setText("互联中");
                    break;
                // mirror projection started
                case 4:
                    Log.d(TAG, "镜像投屏成功");
                    break;
                // disconnected
                case 2:
                    Log.d(TAG, "互联断开");
                    mConnectState.setText("驾驶模式");
                    vMirrorProjection.setVisibility(View.GONE);
                    vEcDisconnect.setVisibility(View.GONE);
                    break;
            }
        });
        EcManager.getManager().setEcDataCallback(new EcDataCallback() {
            @Override
            public void onReceiveConnectType(int i) {

            }

            @Override
            public void onReceiveCarName(String carName) {

            }

            @Override
            public void onReceiveCarHuid(String huid) {
                // A null or empty huid shows fallback text instead, so the view never stays blank
                // after a callback.
                if(huid != null && huid.length() > 0){
                    vHuid.setText(huid);
                }else {
                    vHuid.setText("huid error");
                }
            }
        });
        findViewById(R.id.cl_ec).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The activity's own launch intent is passed on to the EC screen.
                EcManager.getManager().toEcActivity(HomeActivity.this, getIntent());
            }
        });
        // Runs after both callbacks are set, so status and data events raised once it starts reach
        // this screen.
        EcManager.getManager().startPXC();
    }

    /**
     * Takes a View so it fits the signature of a layout click handler; it ends the current EC
     * connection.
     */
    public void disConnect(View view) {
        EcManager.getManager().disconnectEc();
    }

    public void startMirror(View view) {
        EcManager.getManager().requestMirrorProjection(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each new intent delivered to this already running activity is passed on to
        // AccessoryManager.
        AccessoryManager.getInstance().onReceiveIntent(this, intent, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EcManager.getManager().onDestroy();
    }

}
