/*
 * Dialog-style connect fragment that explains the USB connection. It gives ConnectFragment its
 * content panel and surrounding space view, dismisses on a tap on that space or on the acknowledge
 * button, and titles itself with a projection-type label. The contact link is set up by
 * WifiConnectFragment.initContactUs, and colors follow the theme.
 */
package net.fennora.sytaren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;

public class UsbConnectFragment extends ConnectFragment {
    private TextView titleView, contentTextView, knownButton;
    private View spaceView, contentView;

    @Override
    protected View getContent() {
        return contentView;
    }

    @Override
    protected View getSpace() {
        return spaceView;
    }

    @Override
    public String getSelfTag() {
        return "UsbConnectFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usb_connect, container, false);
        titleView = view.findViewById(R.id.tv_title);
        contentTextView = view.findViewById(R.id.tv_content);
        knownButton = view.findViewById(R.id.tv_iknown);
        // The acknowledge button may be missing from the layout, so it is null-checked here and in
        // onThemeChanged, unlike the space view.
        if (knownButton != null) {
            knownButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dismiss();
                }
            });
        }
        spaceView = view.findViewById(R.id.v_space);
        spaceView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });
        contentView = view.findViewById(R.id.cl_content);
        TextView contactUs = view.findViewById(R.id.tv_contact_us);
        // Shares the static setup with the Wi-Fi fragment, which also copes with a missing view.
        WifiConnectFragment.initContactUs(contactUs);
        int type = KeyConfig.sdkConfig().getProjectType();
        // The VIRTUAL_MAP project type selects the ni_type label and every other type uses
        // standard_type; that label fills the format placeholder of the title string.
        boolean isSmallProjectative = type == ProjectionType.VIRTUAL_MAP.value();
        String usb = mActivity.getString(R.string.usb_connect_title);
        String typeString;
        if (isSmallProjectative) {
           typeString = mActivity.getString(net.fennora.sytaren.common.R.string.ni_type);
        } else {
            typeString = mActivity.getString(net.fennora.sytaren.common.R.string.standard_type);
        }
        usb = String.format(usb, typeString);
        titleView.setText(usb);
        return view;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Runs after the base theme step and relies on onCreateView having already assigned
        // titleView and contentTextView.
        super.onThemeChanged(theme);
        titleView.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        contentTextView.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        if (knownButton != null) {
            knownButton.setTextColor(theme.colorStateList(R.color.theme_color_focus_text));
            knownButton.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_close_bg));
        }
    }
}
