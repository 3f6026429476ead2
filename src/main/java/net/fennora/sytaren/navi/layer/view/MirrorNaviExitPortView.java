/*
 * Fills and themes the portrait guidance bottom bar. The constructor inflates the layout into this
 * view and caches its six children. onUpdateNaviInfo rewrites the remaining distance, time and
 * arrival texts from each NavigationInfo, replaceComplex and replaceConcise switch the arrival
 * time in or out, and onThemeChanged recolours every part. No method reads state left by an
 * earlier call, so once constructed they can be called in any order.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.theme.Theme;

/**
 * Bottom bar of the portrait guidance screen: 退出 | remaining distance and time (arrival time in
 * the complex mode) | 设置. The guidance screen handles the taps on tv_exit and tv_setting.
 */
public class MirrorNaviExitPortView extends LinearLayout {
    private final TextView exitText;
    private final TextView settingText;
    private final TextView surplusText;
    private final TextView arriveText;
    private final android.view.View lineBegin;
    private final android.view.View lineEnd;

    public MirrorNaviExitPortView(Context context) {
        this(context, null);
    }

    public MirrorNaviExitPortView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorNaviExitPortView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The orientation is set before inflating with attachToRoot true, so the inflated content
        // is laid out inside this horizontal LinearLayout.
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.mirror_navi_exit_port, this, true);
        exitText = findViewById(R.id.tv_exit);
        settingText = findViewById(R.id.tv_setting);
        surplusText = findViewById(R.id.tv_surplus);
        arriveText = findViewById(R.id.tv_arrive_time);
        lineBegin = findViewById(R.id.line_begin);
        lineEnd = findViewById(R.id.line_end);
    }

    public void onUpdateNaviInfo(NavigationInfo info) {
        // A null update is ignored, and the bar keeps its previous texts.
        if (info == null) return;
        // The remaining total distance goes to both formatters: it is shown on its own and also
        // passed with the remaining time to the surplus-time formatter, with the two parts joined
        // by a single space.
        surplusText.setText(MapUtil.getFormatDistance(getContext(), info.getRetainAllDistance()) + " "
                + MapUtil.getFormatSurplusTime(getContext(), info.getRetainAllDistance(), info.getRetainAllTime()));
        // The arrival time is updated even while concise mode hides it, so switching to complex
        // mode shows a current value at once.
        arriveText.setText(MapUtil.getFormatArriveTime(info.getRetainAllTime()));
    }

    /** All details: arrival time shown. */
    public void replaceComplex() {
        arriveText.setVisibility(VISIBLE);
    }

    /** Concise: only the remaining distance and time. */
    public void replaceConcise() {
        arriveText.setVisibility(GONE);
    }

    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.C_Sysmode_Bg));
        int main = theme.color(R.color.C_SysmodeText_Main);
        // The exit label has its own colour. Setting and remaining texts share the main text
        // colour.
        exitText.setTextColor(theme.color(R.color.c_t14));
        settingText.setTextColor(main);
        surplusText.setTextColor(main);
        arriveText.setTextColor(theme.color(R.color.C_SysmodeText_Scend));
        int line = theme.color(R.color.C_Sysmode_Line);
        lineBegin.setBackgroundColor(line);
        lineEnd.setBackgroundColor(line);
    }
}
