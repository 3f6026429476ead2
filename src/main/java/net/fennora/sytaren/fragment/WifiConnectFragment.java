/*
 * Dialog-style connect fragment that explains the Wi-Fi connection, built like the USB variant.
 * ConnectFragment gets its content and space views, a tap on the space or the acknowledge button
 * dismisses it, and the title and body are formatted with a projection-type label. Two static
 * helpers are shared: initContactUs configures a contact link that opens the contact page, and
 * toHelp opens a web help page or shows a no-network toast. A help icon calls toHelp with the
 * Wi-Fi help URL.
 */
package net.fennora.sytaren.fragment;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.httpapi.HttpConstants;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.NormalWebviewFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.system.fragment.personal.ContactUsFragment;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.NetUtils;

public class WifiConnectFragment extends ConnectFragment {
    private TextView titleView, contentTextView, hintView, knownButton;
    private View spaceView, contentView;

    /**
     * A null view is ignored, so layouts without the link can still call this. The link is always
     * underlined, but it is shown, with a click that adds ContactUsFragment, only when
     * Config.isStand() holds; otherwise it is hidden.
     */
    public static void initContactUs(TextView contactUsTV) {
        if (contactUsTV == null) {
            return;
        }
        contactUsTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        if (Config.isStand()) {
            contactUsTV.setVisibility(View.VISIBLE);
            contactUsTV.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ContactUsFragment contactUsFragment = new ContactUsFragment();
                    ActivityBridge.getImpl().addFragment(contactUsFragment);
                }
            });
        } else {
            contactUsTV.setVisibility(View.GONE);
        }
    }


    /**
     * Only BaseActivity hosts are handled; any other activity, or null, returns without feedback.
     * With an open network the URL goes to a NormalWebviewFragment with isChangeTitle true;
     * otherwise a toast reports that there is no network.
     */
    public static void toHelp(Activity mActivity, String url) {
        if (!(mActivity instanceof BaseActivity)) {
            return;
        }
        if (NetUtils.isOpenNetWork(mActivity)) {
            Bundle b = new Bundle();
            b.putBoolean("isChangeTitle", true);
            b.putString("url", url);
            ActivityBridge.getImpl().addFragment(new NormalWebviewFragment(), b);
        } else {
            CToast.show(R.string.stander_network_avoid);
        }
    }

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
        return "WifiConnectFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_connect, container, false);
        View helpView = view.findViewById(R.id.iv_help);
        // Under this config flag the help icon is hidden, though its click listener is still
        // attached.
        if (Config.isFord()) {
            helpView.setVisibility(View.GONE);
        }
        helpView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // getActivity() is passed, so toHelp does nothing if the fragment is detached at
                // click time.
                WifiConnectFragment.toHelp(getActivity(), HttpConstants.getWifiConnectHelpPageUrl());
            }
        });
        view.findViewById(R.id.v_root);
        titleView = view.findViewById(R.id.tv_title);
        contentTextView = view.findViewById(R.id.tv_content);
        hintView = view.findViewById(R.id.tv_hint);
        knownButton = view.findViewById(R.id.tv_iknown);
        // The acknowledge button is optional in the layout, hence the null checks here and in
        // onThemeChanged.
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
        initContactUs(contactUs);
        int type = KeyConfig.sdkConfig().getProjectType();
        // VIRTUAL_MAP selects the ni_type label and every other project type uses standard_type;
        // the same label fills both the title and the content format strings.
        boolean isSmallProjectative = type == ProjectionType.VIRTUAL_MAP.value();
        String typeString;
        if (isSmallProjectative) {
            typeString = mActivity.getString(net.fennora.sytaren.common.R.string.ni_type);
        } else {
            typeString = mActivity.getString(net.fennora.sytaren.common.R.string.standard_type);
        }
        String wifi1 = mActivity.getString(R.string.wifi_connect_title);
        wifi1 = String.format(wifi1, typeString);
        titleView.setText(wifi1);

        String wifi2;
        wifi2 = mActivity.getString(R.string.wifi_connect_content);
        if (isSmallProjectative) {
            wifi2 = String.format(wifi2, mActivity.getString(net.fennora.sytaren.common.R.string.ni_type));
        } else {
            wifi2 = String.format(wifi2, mActivity.getString(net.fennora.sytaren.common.R.string.standard_type));
        }
        contentTextView.setText(wifi2);
        return view;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        titleView.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        contentTextView.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        // hintView has no null check, so the layout must contain tv_hint before a theme change
        // reaches this fragment.
        hintView.setTextColor(theme.color(R.color.C_Pop_Text_Scend));

        if (knownButton != null) {
            knownButton.setTextColor(theme.colorStateList(R.color.theme_color_focus_text));
            knownButton.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_close_bg));
        }

    }
}
