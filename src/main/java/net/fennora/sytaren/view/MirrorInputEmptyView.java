/*
 * Shows an empty-state message with an optional image on a ConstraintLayout, and the whole view is
 * the click target. The current type code chooses the image. Each public setter posts its work to
 * the view's queue, so changes apply on the UI thread later, in call order, with the theme that
 * was current at call time. A click reaches the listener only when the network is open and the
 * type is EMPTY_NO_NET or ignoreErrorType is set. The short setters read the theme from
 * ThemeManager without passing a context.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

/**
 * 空白界面
 */

public class MirrorInputEmptyView extends ConstraintLayout {

    public static final int EMPTY_DEFAULT = 0;
    public static final int EMPTY_NO_NET = 1;
    public static final int EMPTY_NO_SEARCH_RESULT = 2;
    public static final int EMPTY_NO_COMMON_CONTENT = 3;

    @IntDef({EMPTY_DEFAULT, EMPTY_NO_SEARCH_RESULT, EMPTY_NO_NET, EMPTY_NO_COMMON_CONTENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface EmptyType {
    }

    private View emptyRoot;
    private ImageView showImage;
    private TextView noDataText;
    /**
     * Starts as EMPTY_NO_COMMON_CONTENT, so a theme change before any setter shows that type's
     * image.
     */
    int contentType = EMPTY_NO_COMMON_CONTENT;
    NoNetWorkListener noNetWorkListener;
    boolean ignoreErrorType = false;

    private void initViews(Context context) {
        // The layout is inflated into this view and the view itself acts as the root, so its own
        // click listener covers the whole area.
        MirrorInputEmptyView.inflate(context, R.layout.layout_empty_view_standerd_input, this);
        emptyRoot = this;
        noDataText = findViewById(R.id.tv_no_data);
        showImage = emptyRoot.findViewById(R.id.iv_show_img);
        // The network state is read at click time; offline, a click does nothing even when the
        // no-network content is shown.
        emptyRoot.setOnClickListener(new OnSingleClickListener(2000) {
            @Override
            public void onSingleClick(View v) {
                L.d("MirrorCommonEmptyView", "type = " + contentType);
                if (NetUtils.isOpenNetWork(getContext()) && (contentType == EMPTY_NO_NET
                        || ignoreErrorType)) {
                    if (noNetWorkListener != null) {
                        noNetWorkListener.clickCallBack();
                    }
                }
            }
        });
    }

    public MirrorInputEmptyView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public MirrorInputEmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MirrorInputEmptyView(@NonNull Context context, @Nullable AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * This sets type, text and theme but does not make the view itself visible, unlike setContent.
     */
    public void initContent(int stringRes, @EmptyType int type, Theme theme) {
        this.post(() -> {
            contentType = type;
            noDataText.setVisibility(VISIBLE);
            noDataText.setText(stringRes);
            onThemeChanged(theme);
        });
    }

    public void onThemeChanged(Theme theme) {
        L.d("MirrorCommonEmptyView", "type = " + contentType);
        // EMPTY_DEFAULT, and any code not listed here, matches no branch, so the image keeps
        // whatever visibility and drawable it had.
        if (contentType == EMPTY_NO_NET) {
            showImage.setVisibility(VISIBLE);
            showImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_wifi));
        } else if (contentType == EMPTY_NO_COMMON_CONTENT) {
            showImage.setVisibility(VISIBLE);
            showImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_nothing));
        } else if (contentType == EMPTY_NO_SEARCH_RESULT) {
            showImage.setVisibility(VISIBLE);
            showImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_search));
        }
        noDataText.setTextColor(theme.color(R.color.c_t5));
    }


    public void setClickListener(NoNetWorkListener listener) {
        this.noNetWorkListener = listener;
    }

    /**
     * 设置无内容状态下的说明内容
     *
     * @param stringRes 说明文字
     * @param type      类型，是显示无结果还是显示无网络
     */
    public void setContent(int stringRes, @EmptyType int type) {
        // The theme is taken when this is called, not when the posted work runs.
        setContent(stringRes, type, ThemeManager.get().getTheme());
    }

    public void setContent(int stringRes, @EmptyType int type, Theme theme) {
        this.post(() -> {
            this.setVisibility(VISIBLE);
            contentType = type;
            noDataText.setVisibility(VISIBLE);
            noDataText.setText(stringRes);
            onThemeChanged(theme);
        });
    }

    public void setIgnoreErrorType(boolean ignoreErrorType) {
        this.ignoreErrorType = ignoreErrorType;
    }

    public void setVisible(int visible) {
        setVisible(visible, ThemeManager.get().getTheme());
    }

    /**
     * The theme is reapplied only when the view becomes visible; hiding it changes nothing else.
     */
    public void setVisible(int visible, Theme theme) {
        this.post(() -> {
            this.setVisibility(visible);
            if (visible == View.VISIBLE) {
                onThemeChanged(theme);
            }
        });
    }

    /**
     * 显示无图片内容文本
     *
     * @param content 显示的文本
     */
    public void showContentWithoutImg(String content) {
        // The text colour is not refreshed here, since onThemeChanged is not called.
        this.post(() -> {
            this.setVisibility(VISIBLE);
            this.contentType = EMPTY_DEFAULT;
            // Hidden here until a state with an image is shown again.
            showImage.setVisibility(GONE);
            noDataText.setText(content);
        });
    }

    public void switchNoNetworkContent() {
        switchNoNetworkContent(ThemeManager.get().getTheme());
    }

    /**
     * The fixed no-network type makes later clicks with the network open reach the listener.
     */
    public void switchNoNetworkContent(Theme theme) {
        this.post(() -> {
            setVisibility(VISIBLE);
            contentType = EMPTY_NO_NET;
            noDataText.setVisibility(VISIBLE);
            noDataText.setText(R.string.empty_no_network);
            onThemeChanged(theme);
        });
    }

    public interface NoNetWorkListener {
        void clickCallBack();
    }
}
