/*
 * Shows one message text on a themed background inside the virtual home view. The constructor
 * inflates the layout and schedules initErrorType 500 ms later on the main thread. onCreate looks
 * up the text view, so it has to run before that task fires for emptyText to be set. Theme changes
 * recolor the background and text, and the other lifecycle hooks do nothing.
 */
package net.fennora.sytaren.view;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.IVirtualHomeView;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;

public class VirtualEmptyView extends IVirtualHomeView implements OnThemeChangedListener {

    private TextView emptyText;

    public VirtualEmptyView(Context context) {
        this(context, null);
    }

    public VirtualEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_virtual_empty, this);
        CBThreadPoolExecutor.runOnMainThread(this::initErrorType, 500L);
    }

    /**
     * errorType stays 1 only when the app context is linked, Config.isSdk() is true, and both
     * isSupportBaidu and isSupportAmap return null for the link channel. For example, a linked SDK
     * build where isSupportAmap returns a non-null value gets 2. Type 1 shows the first literal
     * and type 2 shows the second.
     */
    private void initErrorType() {
        int errorType = 1;
        Application appContext = MainApplication.getInstance();
        String linkChannel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
        if (!ChannelUtil.isLinked(appContext) || !Config.isSdk()
                || KeyConfig.sdkConfig().isSupportBaidu(linkChannel) != null
                || KeyConfig.sdkConfig().isSupportAmap(linkChannel) != null) {
            errorType = 2;
        }

        String emptyTextString = errorType == 1 ? "未获取到后台配置，请断开互联后重试" : "地图配置错误";
        emptyText.setText(emptyTextString);
        L.d("VirtualEmptyView", "initErrorType errorType = " + errorType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The text view is found here rather than in the constructor, and initErrorType depends on
        // that lookup.
        emptyText = findViewById(R.id.tv_empty);
    }

    @Override
    public void onNavigationMapFragmentCreate() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Takes both the background and text colors from the current theme.
        setBackgroundColor(theme.color(R.color.c_bg3));
        emptyText.setTextColor(theme.color(R.color.c_t14));
    }
}
