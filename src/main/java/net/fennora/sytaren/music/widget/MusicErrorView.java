/*
 * A RelativeLayout that inflates an image-and-text error panel and shows one of two states through
 * showErrorStatus. Every constructor ends in initView, which finds the two child views and applies
 * the no-result default text, so showErrorStatus can be called right after construction.
 */
package net.fennora.sytaren.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.music.R;

/**
 * 播放器状态提示视图
 */
public class MusicErrorView extends RelativeLayout {
    /**
     * There are only two states, and showErrorStatus handles both; a null type leaves the image
     * and text unchanged.
     */
    public enum ErrorType {
        NO_NET,
        NO_RESULT
    }

    private ImageView iv_error_page;
    private TextView tv_error_desc;

    public MusicErrorView(Context context) {
        super(context);
        initView(context);
    }

    public MusicErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MusicErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // The layout is inflated with no root and then added as a child, and the two lookups below
        // rely on the ids inside that layout.
        View view = LayoutInflater.from(context).inflate(R.layout.view_music_error, null);
        addView(view);
        iv_error_page = (ImageView) view.findViewById(R.id.iv_error_page);
        tv_error_desc = (TextView) view.findViewById(R.id.tv_error_desc);
        showErrorDefault();
    }

    private void showErrorDefault() {
        showErrorStatus(ErrorType.NO_RESULT, "没有搜索结果");
    }

    /**
     * Both types set the same failure drawable, so only errMsg makes them look different. For
     * example, NO_NET with a timeout message shows that message under the same image as a
     * no-result message.
     */
    public void showErrorStatus(ErrorType errorType, String errMsg) {
        if (errorType == ErrorType.NO_NET) {
            iv_error_page.setImageResource(R.drawable.request_content_failed);
            tv_error_desc.setText(errMsg);
        } else if (errorType == ErrorType.NO_RESULT) {
            iv_error_page.setImageResource(R.drawable.request_content_failed);
            tv_error_desc.setText(errMsg);
        }
    }

}
