/*
 * A configurable mirror-layer title bar with a back button, a title and up to two image actions,
 * set up from XML attributes and changeable at runtime. The constructor reads the title text,
 * title size, action drawables and visibilities from the styled attributes, inflates and caches
 * the views, wires the clicks, and only then applies those values. The action drawable resource
 * ids are kept in actionSrc and action2Src so that onThemeChanged can resolve them again from each
 * new theme. An optional hidden gesture on the title opens a debug fragment.
 */
package net.fennora.sytaren.common.base.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DimenUtil;

public class LayerStandardTitleView extends LayerTitleView {

    private final ImageView backView;
    private final TextView  titleView;
    private final ImageView actionView;
    private final ImageView action2View;
    private final View dividerView;

    private OnTitleBackClickListener backClickListener;
    private OnTitleActionClickListener actionClickListener;
    private OnTitleActionClickListener action2ClickListener;
    /**
     * Resource ids of the two action icons, 0 when none is set. onThemeChanged reloads an icon
     * only when its id is positive, and the set*Drawable methods update these ids so later theme
     * switches keep the chosen icon.
     */
    private int actionSrc,action2Src;

    public LayerStandardTitleView(Context context) {
        this(context, null);
    }

    public LayerStandardTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerStandardTitleView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.layer_standard_title_view, this);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LayerStandardTitleView);
        CharSequence titleName = typedArray.getText(R.styleable.LayerStandardTitleView_titleName);
        // 0 means no size attribute was given, and the title then keeps the size from the layout.
        int ecTitleSize = typedArray.getInt(R.styleable.LayerStandardTitleView_ecTitleSize,0);
        actionSrc = typedArray.getResourceId(R.styleable.LayerStandardTitleView_actionSrc,0);
        // By default the first action is shown and the second is hidden, unless the XML says
        // otherwise.
        int actionVisibility = typedArray.getInt(R.styleable.LayerStandardTitleView_actionVisibility,View.VISIBLE);
        action2Src = typedArray.getResourceId(R.styleable.LayerStandardTitleView_action2Src,0);
        int action2Visibility = typedArray.getInt(R.styleable.LayerStandardTitleView_action2Visibility,View.GONE);
        // Recycled right after reading, because every value needed later is already held in a
        // local variable or a field.
        typedArray.recycle();

        backView = findViewById(R.id.iv_back);
        titleView = findViewById(R.id.tv_title);
        actionView = findViewById(R.id.iv_action);
        action2View = findViewById(R.id.iv_action2);
        dividerView = findViewById(R.id.v_divider);

        backView.setOnClickListener(new OnSingleClickListener(200) {
            @Override
            public void onSingleClick(View v) {
                if (backClickListener == null) {
                    // The default back action depends on the host. Inside an Activity it goes to
                    // the layer manager's phone implementation and is skipped if that is null;
                    // otherwise it goes to the layer manager itself.
                    if (context instanceof Activity) {
                        LayerManagerImpl impl = LayerManager.get().getPhoneImpl();
                        if (impl != null) {
                            impl.pressMirrorBack();
                        }
                    } else {
                        LayerManager.get().pressMirrorBack();
                    }
                } else {
                    backClickListener.onBackClick();
                }
            }
        });

        actionView.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (actionClickListener != null) {
                    actionClickListener.onActionClick(actionView);
                }
            }
        });

        action2View.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (action2ClickListener != null) {
                    action2ClickListener.onActionClick(actionView);
                }
            }
        });

        // Attribute values are applied only after the views are found, because setTitle,
        // setTitleSize and the visibility setters all touch those views.
        if(titleName != null){
            setTitle(titleName.toString());
        }
        if(ecTitleSize != 0 ){
            setTitleSize(ecTitleSize);
        }
        setActionVisibility(actionVisibility);
        setAction2Visibility(action2Visibility);

    }

    @Override
    public void onThemeChanged(Theme theme) {
        backView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        // Back icon padding is 8 dp on the left, 10 dp at top and bottom, and none on the right,
        // converted to pixels for the current display.
        int ps = (int) DimenUtil.dp2Pixel(getContext(), 8);
        int pt = (int) DimenUtil.dp2Pixel(getContext(), 10);
        backView.setPadding(ps, pt, 0, pt);
        titleView.setTextColor(theme.color(R.color.c_t12));
        dividerView.setBackgroundColor(Color.TRANSPARENT);
        Drawable drawable;
        // A positive id is looked up in the new theme. If the theme has no such drawable, the
        // action shows a transparent image instead of the previous theme's icon.
        if(actionSrc > 0){
            drawable = theme.drawable(getContext(),actionSrc);
            if(null == drawable){
                actionView.setImageResource(R.drawable.transparent);
            }else{
                actionView.setImageDrawable(drawable);
            }
        }
        if(action2Src > 0){
            drawable = theme.drawable(getContext(),action2Src);
            if(null == drawable){
                action2View.setImageResource(R.drawable.transparent);
            }else{
                action2View.setImageDrawable(drawable);
            }
        }
    }

    public void setAction2Drawable(int resId){

        // Resolved through the current theme. When the theme returns null, neither the icon nor
        // action2Src changes, so the old icon survives this call and later theme switches.
        Drawable drawable = ThemeManager.get().getTheme().drawable(getContext(),resId);
        if(drawable != null){
            action2Src = resId;
            action2View.setImageDrawable(drawable);
        }
    }

    public void setActionDrawable(int resId){

        Drawable drawable = ThemeManager.get().getTheme().drawable(getContext(),resId);
        if(drawable != null){
            actionSrc = resId;
            actionView.setImageDrawable(drawable);
        }

    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE. The constructor passes in the actionVisibility
     * attribute here.
     */
    public void setActionVisibility(int visibility) {
        setActionVisibility(actionView, visibility);
    }

    public void setActionVisibility(ImageView actionView, int visibility) {
        actionView.setVisibility(visibility);
    }

    public int getActionVisibility() {
        return actionView.getVisibility();
    }

    public void setAction2Visibility(int visibility) {
        setActionVisibility(action2View, visibility);
    }

    /**
     * Fires the action through its click listener, just as a tap would.
     */
    public void performAction() {
        actionView.performClick();
    }

    public void performAction2() {
        action2View.performClick();
    }

    public void performBack() {
        backView.performClick();
    }

    public void setOnTitleActionClickListener(OnTitleActionClickListener listener) {
        actionClickListener = listener;
    }

    public void setOnTitleAction2ClickListener(OnTitleActionClickListener listener) {
        action2ClickListener = listener;
    }

    public void setOnTitleBackClickListener(OnTitleBackClickListener listener) {
        backClickListener = listener;
    }

    public void setTitle(int stringResId) {
        setTitle(getResources().getString(stringResId));
    }

    /**
     * The size is in sp, so 20 gives a 20 sp title; 0 is ignored.
     */
    public void setTitleSize(int titleSize){
       if(titleSize != 0 ){
           titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,titleSize);
       }
    }

    /**
     * Null or empty strings are ignored, and the current title stays.
     */
    public void setTitle(String titleString) {
        if (titleString != null && titleString.length() > 0) {
            titleView.setText(titleString);
        }
    }

    public void setTitleGravity(int gravity) {
    	titleView.setGravity(gravity);
    }

    public void startTitleMarquee() {
        titleView.setSelected(true);
    }

	 public void setBackEnabled(boolean enabled) {
	     backView.setEnabled(enabled);
	 }

	 /**
	  * Installs the gesture only when openLog is true and the view lives in an Activity. It
	  * replaces the title's click listener, and calling with false does not remove a listener set
	  * earlier.
	  */
	 public void setTitleOpenDebugLayer(boolean openLog) {
	     if (openLog && getContext() instanceof Activity) {
	         this.titleView.setOnClickListener(new View.OnClickListener() {
	             // A sliding window of the last ten click times, oldest first. Each click shifts
	             // the entries left by one and stores the new uptime in the last slot.
	             long[] clickTimes = new long[10];
	             public void onClick(View v) {
	                 System.arraycopy(clickTimes, 1, clickTimes, 0,clickTimes.length - 1);
	                 clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
	                 // clickTimes[6] is the fourth most recent click, so four clicks within 3000
	                 // ms open the debug fragment. For example, taps at 50000, 50800, 51500 and
	                 // 52900 ms give 52900 − 50000 = 2900, which triggers it. The array is then
	                 // cleared, so another four clicks are needed.
	                 if (SystemClock.uptimeMillis() - clickTimes[6] <= 3000) {
	                    clickTimes = new long[10];
	                    ActivityBridge.getImpl().addDebugFragment();
	                 }
	             }
	         });
	     }
	 }
}
