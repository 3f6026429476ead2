/*
 * A title bar view with a back icon, a title and a clickable link text, set up from XML attributes
 * after inflating its layout. Back taps use a caller-set listener if present. Otherwise the route
 * depends on the construction context: an Activity context sends back to the phone layer manager
 * only, and any other context to LayerManager's car-first choice. onThemeChanged recolors the icon
 * and title and gives the link a separate pressed-state color.
 */
package net.fennora.sytaren.common.base.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeMode;

/**
 * Title bar support.
 * Use {@link #setLinkText(String)} to set text and
 * {@link #setOnLinkTextClickListener(OnTitleActionClickListener)} set text #onClick()
 */
public class LayerLinkTitleView extends LayerTitleView {

    private final ImageView backButton;
    private final TextView titleView;
    private final TextView linkView;
    private final View dividerView;

    /**
     * When null, the back icon picks a LayerManager back route based on the construction context.
     */
    private OnTitleBackClickListener backClickListener;
    private OnTitleActionClickListener linkClickListener;

    public LayerLinkTitleView(@NonNull Context context) {
        this(context, null);
    }

    public LayerLinkTitleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerLinkTitleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layer_link_title_view, this);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LayerLinkTitleView);
        final CharSequence title = a.getText(R.styleable.LayerLinkTitleView_titleName);
        final CharSequence link = a.getText(R.styleable.LayerLinkTitleView_linkText);
        a.recycle();
        backButton = findViewById(R.id.iv_back);
        titleView = findViewById(R.id.tv_title);
        linkView = findViewById(R.id.tv_link);
        dividerView = findViewById(R.id.v_divider);
        backButton.setOnClickListener(new OnSingleClickListener(200) {
            @Override
            public void onSingleClick(View v) {
                if (backClickListener == null) {
                    // The Activity check uses the constructor's context, fixed when the view was
                    // built; if no phone impl is registered, the tap does nothing.
                    if (context instanceof Activity) {
                        LayerManagerImpl phoneManagerImpl = LayerManager.get().getPhoneImpl();
                        if (phoneManagerImpl != null) {
                            phoneManagerImpl.pressMirrorBack();
                        }
                    } else {
                        // Here LayerManager prefers its car impl and uses the phone impl only when
                        // no car impl is set.
                        LayerManager.get().pressMirrorBack();
                    }

                } else {
                    backClickListener.onBackClick();
                }
            }
        });
        linkView.setOnClickListener(new OnSingleClickListener(200) {
            @Override
            public void onSingleClick(View view) {
                if (linkClickListener != null) {
                    linkClickListener.onActionClick(linkView);
                }
            }
        });
        if (title != null) setTitle(title.toString());
        // Both attributes are optional; absent or empty values keep whatever text the layout
        // defines.
        if (link != null) setLinkText(link.toString());
    }

    @Override
    public void onThemeChanged(@NonNull Theme theme) {
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        titleView.setTextColor(theme.color(R.color.c_t12));
        // ColorStateList uses the first state set that matches. The pressed entry must therefore
        // come before the empty set, which matches every state; in the reverse order the pressed
        // color would never show.
        int [][] states = new int[][] {
                new int[] {android.R.attr.state_pressed},
                new int[] {},
        };
        int[] colors = new int[] {
                theme.color(R.color.c_navy_p),
                theme.color(R.color.c_navy)
        };
        ColorStateList csl = new ColorStateList(states, colors);
        linkView.setTextColor(csl);
        dividerView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onThemeModeChanged(@NonNull ThemeMode mode) {
        super.onThemeModeChanged(mode);
    }

    public void performBack() {
        backButton.performClick();
    }

    public void setLinkText(int strId) {
        setLinkText(getResources().getString(strId));
    }

    /**
     * Null or empty text is ignored, so this cannot clear the link.
     */
    public void setLinkText(String text) {
        if (text != null && text.length() > 0) {
            this.linkView.setText(text);
        }
    }

    public void setOnLinkTextClickListener(OnTitleActionClickListener listener) {
        this.linkClickListener = listener;
    }

    public void setOnTitleBackClickListener(OnTitleBackClickListener listener) {
        this.backClickListener = listener;
    }


    /**
     * getString throws for an unknown id, and an empty resource string leaves the title unchanged.
     */
    public void setTitle(int strId) {
        setTitle(getResources().getString(strId));
    }

    public void setTitle(String title) {
        if (title != null && title.length() > 0) {
            this.titleView.setText(title);
        }
    }

    /**
     * A TextView with marquee ellipsizing scrolls only while selected, so this starts scrolling
     * only if the layout enables marquee on the title.
     */
    public void startTitleMarquee() {
        this.titleView.setSelected(true);
    }
}
