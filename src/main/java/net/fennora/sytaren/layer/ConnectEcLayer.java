/*
 * Connection screen showing three PhoneStandardCard entries: USB cable, wireless connection and
 * Wi-Fi hotspot. onCreate fills each card with an icon, a Chinese title, an optional description
 * and a visible action text. No other state is kept.
 */
package net.fennora.sytaren.layer;

import android.view.View;
import android.widget.ImageView;

import net.fennora.sytaren.common.base.mirror.MobileBaseLayer;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.PhoneStandardCard;

/**
 * 手机干净版连接手机
 */
public class ConnectEcLayer extends MobileBaseLayer {

    /**
     * The three cards are bound from the layout ids v_usb, v_wifi and v_scan in onCreate.
     */
    private PhoneStandardCard usbCard, wifiCard, scanCard;

    @Override
    public String TAG() {
        return "ConnectEcLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_connect_ec;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        ImageView iv_swiperImage = view.findViewById(R.id.iv_swiper);

        usbCard = view.findViewById(R.id.v_usb);
        scanCard = view.findViewById(R.id.v_scan);
        wifiCard = view.findViewById(R.id.v_wifi);

        usbCard.setIcon(R.drawable.link_card_ic_usb);
        usbCard.setTitle("USB有线连接");
        usbCard.setDescription("使用USB线连接手机和车机");
        usbCard.setActionText("连接无反应？");
        usbCard.setActionVisibility(View.VISIBLE);

        // The wireless card hides its description row instead of setting text, and shows a "去连接"
        // action.
        scanCard.setIcon(R.drawable.link_card_ic_sm);
        scanCard.setTitle("无线连接");
        scanCard.setDescriptionVisibility(View.GONE);
        scanCard.setActionText("去连接");
        scanCard.setActionVisibility(View.VISIBLE);

        wifiCard.setIcon(R.drawable.link_card_ic_wifl);
        wifiCard.setTitle("WiFi热点连接");
        // The hotspot description uses a newline to list two numbered steps on separate lines.
        wifiCard.setDescription("1、打开手机热点\n2、中控屏Wi-Fi连接手机热点");
        wifiCard.setActionText("了解更多");
        wifiCard.setActionVisibility(View.VISIBLE);
    }
}
