/*
 * Shows a notice made of a text and an image whose rounded corners use an 8 dp radius, built once
 * in initViews. The notice is shown and hidden by toggling the parent's visibility, but only when
 * that parent is a CardView. showNotice sets the text and loads the drawable resource through
 * Glide with that corner transform. hidePhoneLater hides only the text, after five seconds on the
 * main thread.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.RoundRadiusTransform;

public class VirtualCycleShowNoticeLayout extends LinearLayout implements OnThemeChangedListener {

    private TextView noticeText;
    private ImageView noticeImage;
    private RoundRadiusTransform cornerTransform;
    private RequestOptions requestOptions;

    public VirtualCycleShowNoticeLayout(Context context) {
        this(context, null);
    }

    public VirtualCycleShowNoticeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualCycleShowNoticeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.layout_cycle_screen_notice, this);
        initViews();
    }

    private void initViews() {
        noticeImage = findViewById(R.id.iv_notice);
        noticeText = findViewById(R.id.tv_notice);

        requestOptions = new RequestOptions();
        cornerTransform = new RoundRadiusTransform((int) DimenUtil.dp2Pixel(getContext(), 8.0f));
        // The flags choose which corners get the radius; only the first and third are set.
        cornerTransform.setNeedCorner(true, false, true, false);
    }

    /**
     * When the parent is not a CardView, nothing is hidden, not even this layout.
     */
    public void hideNotice() {
        if (getParent() instanceof CardView) {
            ((View)getParent()).setVisibility(GONE);
        }
    }

    /**
     * Hides only the text view, not the image or the parent card.
     */
    public void hidePhoneLater() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            noticeText.setVisibility(View.GONE);
        }, 5000L);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        noticeText.setTextColor(theme.color(R.color.c_t9));
    }

    public void setMinAndMaxWidth(float minWidth, float maxWidth) {
        L.d("VirtualCycleShowNoticeLayout", "setMinAndMaxWidth " + minWidth
                + ", maxWidth = " + maxWidth);
        // Both widths are truncated to whole pixels.
        noticeText.setMinWidth((int) minWidth);
        noticeText.setMaxWidth((int)maxWidth);
    }

    public void showNotice(String noticeTitle, int noticeImageRes) {
        L.d("VirtualCycleShowNoticeLayout", "showNotice " + noticeTitle);

        // Makes the text visible again, since hidePhoneLater may have hidden it.
        noticeText.setVisibility(View.VISIBLE);
        noticeText.setText(noticeTitle);
        // The resource id is boxed as an Integer so that Glide treats it as a resource load.
        Glide.with(getContext()).load(Integer.valueOf(noticeImageRes)).apply(requestOptions.transform(cornerTransform)).into(noticeImage);

        if (getParent() instanceof CardView) {
            ((View)getParent()).setVisibility(VISIBLE);
        }
    }
}
