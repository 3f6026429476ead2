/*
 * A mirror-layer title bar that shows either one plain title or a row of tabs, plus a back button
 * and two text buttons. The constructor reads the title, button texts and visibilities from the
 * LayerButtonTitleView attribute set, inflates and caches the views, and wires clicks and tab
 * selection to listeners set later. It then applies the attribute values. setTitle(List) chooses
 * between title mode and tab mode, onThemeChanged restyles every part including the tab indicator
 * and tab text colours, and onStatusBarDisplay adjusts the tab row's vertical margins.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;

public class LayerTabTitleView extends LayerTitleView {

    private final ImageView backView;
    private final TabLayout tabLayout;
    private final TextView  titleView;
    private final TextView buttonView;
    private final TextView button2View;
    private final View dividerView;

    private OnTitleBackClickListener backClickListener;
    private OnTitleActionClickListener buttonClickListener;
    private OnTitleActionClickListener button2ClickListener;
    /**
     * Receives the TabLayout and the selected tab. While it is null, selections are only logged.
     */
    private OnTabSelectedListener tabSelectedListener;

    public LayerTabTitleView(Context context) {
        this(context, null);
    }

    public LayerTabTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerTabTitleView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.layer_tab_title_view, this);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LayerButtonTitleView);
        CharSequence titleName = typedArray.getText(R.styleable.LayerButtonTitleView_titleName);
        String buttonText = typedArray.getString(R.styleable.LayerButtonTitleView_buttonText);
        int buttonDrawable = typedArray.getResourceId(R.styleable.LayerButtonTitleView_buttonBackground, 0);
        // Both buttons default to GONE, so they stay hidden unless the XML sets their visibility.
        int buttonVisibility = typedArray.getInt(R.styleable.LayerButtonTitleView_buttonVisibility,GONE);
        String button2Text = typedArray.getString(R.styleable.LayerButtonTitleView_button2Text);
        int button2Drawable = typedArray.getResourceId(R.styleable.LayerButtonTitleView_button2Background, 0);
        int button2Visibility = typedArray.getInt(R.styleable.LayerButtonTitleView_button2Visibility,GONE);
        typedArray.recycle();

        backView = findViewById(R.id.iv_back);
        tabLayout = findViewById(R.id.tab_layout);
        titleView = findViewById(R.id.tv_title);
        buttonView = findViewById(R.id.tv_action);
        button2View = findViewById(R.id.tv_action2);
        dividerView = findViewById(R.id.v_divider);

        backView.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (backClickListener == null) {
                    LayerManager.get().pressMirrorBack();
                } else {
                    backClickListener.onBackClick();
                }
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                L.d("LayerTabTitleView","onTabSelected() tab:"+tab);
                // A selection is forwarded only when the tab carries text and a listener is set. A
                // null entry passed to setTitle(List) therefore produces a tab whose selection is
                // never forwarded.
                if(tab.getText() != null && tabSelectedListener != null){
                         tabSelectedListener.onTabSelected(tabLayout,tab);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        buttonView.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (buttonClickListener != null) {
                    buttonClickListener.onActionClick(buttonView);
                }
            }
        });

        button2View.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (button2ClickListener != null) {
                    button2ClickListener.onActionClick(button2View);
                }
            }
        });

        if(titleName != null){
            setTitle(titleName.toString());
        }
        // Button texts are applied even when null. setButtonText ignores null or empty text, while
        // setButton2Text passes the value straight through.
        setButtonText(buttonText);
        setButtonVisibility(buttonVisibility);
        setButton2Text(button2Text);
        setButton2Visibility(button2Visibility);


    }

    @Override
    public void onThemeChanged(Theme theme) {
        backView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        titleView.setTextColor(theme.color(R.color.c_t12));
        dividerView.setBackgroundColor(Color.TRANSPARENT);
        buttonView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_button));
        buttonView.setTextColor(theme.color(R.color.c_t3));
        button2View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_set_app_orientation));
        button2View.setTextColor(theme.color(R.color.c_t4));
        tabLayout.setSelectedTabIndicatorColor(theme.color(R.color.c_navy));
        // The selected state is listed first because a ColorStateList uses the first state set
        // that matches. The empty set matches every state and supplies the unselected colour.
        tabLayout.setTabTextColors(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        },new int[] {
                theme.color(R.color.c_t1),
                theme.color(R.color.c_t2)
        }));
    }

	@Override
	public void onStatusBarDisplay(boolean display){
		// When the status bar is shown, the tab row has no vertical margin; when it is hidden, the
		// row gets 8 dp above and below. The params are cast to MarginLayoutParams, so the parent
		// must give the tab row margin-capable params.
		super.onStatusBarDisplay(display);
		ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) tabLayout.getLayoutParams();
		int margin = display ? 0 : DimenUtil.dp2PixelSize(getContext(),8);
		layoutParams.topMargin = margin;
		layoutParams.bottomMargin = margin;
		// Setting the params again triggers a new layout, which applies the margin change.
		tabLayout.setLayoutParams(layoutParams);
	}

    public void setButton2Background(Drawable action2Background) {
        if(action2Background != null){
            button2View.setBackground(action2Background);
        }

    }

    public void setButton2TextColor(@ColorInt int color) {
        button2View.setTextColor(color);
    }

    /**
     * Null or empty text is ignored, and the current button text stays.
     */
    public void setButtonText(String buttonText) {
        if (buttonText != null && buttonText.length() > 0) {
            buttonView.setText(buttonText);
        }
    }

    /**
     * There is no check here, so null or empty text clears the second button's label.
     */
    public void setButton2Text(String buttonText) {
          button2View.setText(buttonText);
    }

    public void setButtonVisibility(int visibility) {
        setButtonVisibility(buttonView, visibility);
    }

    /**
     * A shared helper for both buttons; pass VISIBLE, INVISIBLE or GONE.
     */
    public void setButtonVisibility(TextView buttonView, int visibility) {
        buttonView.setVisibility(visibility);
    }

    public void setButton2Visibility(int visibility) {
        setButtonVisibility(button2View, visibility);
    }

    public void performButton() {
        buttonView.performClick();
    }

    public void performButton2() {
        button2View.performClick();
    }

    public void performBack() {
        backView.performClick();
    }

    public void setOnButtonClickListener(OnTitleActionClickListener listener) {
        buttonClickListener = listener;
    }

    public void setOnButton2ClickListener(OnTitleActionClickListener listener) {
        button2ClickListener = listener;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener){
        tabSelectedListener = listener;
    }

    public void setOnTitleBackClickListener(OnTitleBackClickListener listener) {
        backClickListener = listener;
    }

    /**
     * Loads the drawable without a theme and applies it only when the result is non-null.
     */
    public void setButton2Background(int id) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), id, null);
        if (drawable != null) {
            setButton2Background(drawable);
        }
    }

    public void setButtonBackground(int id) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), id, null);
        if (drawable != null) {
            setButtonBackground(drawable);
        }
    }

    /**
     * 设置按钮背景，为 null 时保持不变
     * @param background 例如： R.drawable.theme_bg_navi_button
     */
    public void setButtonBackground(Drawable background) {
        if(background != null){
           buttonView.setBackground(background);
        }

    }

    /**
     * Used by the constructor for the titleName attribute; null or empty text is ignored.
     */
    private void setTitle(String titleString) {
        if (titleString != null && titleString.length() > 0) {
            titleView.setText(titleString);
        }
    }

    /**
     * A null list leaves everything unchanged. One title shows the plain text view and hides the
     * tabs; any other count, including zero, shows the tab row with one tab per string in list
     * order. Existing tabs are not removed, so a second call appends more. When the row starts
     * empty, TabLayout selects the first added tab, which reaches tabSelectedListener if one is
     * already set.
     */
    public void setTitle(List<String> titles){
         if(titles == null){
             return;
         }
         if(titles.size() == 1){
             titleView.setText(titles.get(0));
             tabLayout.setVisibility(GONE);
             titleView.setVisibility(VISIBLE);
         }else{
             for(int i = 0 ;i< titles.size();i++) {
                 String titleString = titles.get(i);
                 tabLayout.addTab(tabLayout.newTab().setText(titleString), i);
             }
             tabLayout.setVisibility(VISIBLE);
             titleView.setVisibility(GONE);

         }
    }

}
