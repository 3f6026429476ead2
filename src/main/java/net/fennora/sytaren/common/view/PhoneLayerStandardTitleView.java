/*
 * Title bar for phone layer pages. It inflates its own layout into itself, shows a title taken
 * from the titleName attribute or from setTitle, and handles its back arrow. Unless an
 * OnTitleBackClickListener is registered, the back arrow asks the LayerManager phone
 * implementation to go back in the mirror.
 */
package net.fennora.sytaren.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.OnTitleBackClickListener;

public class PhoneLayerStandardTitleView extends PhoneLayerTitleView {

    private final ImageView backButton;
    private final TextView  titleText;

    @Nullable
    private OnTitleBackClickListener backClickListener;

    public PhoneLayerStandardTitleView(Context context) {
        this(context, null);
    }

    public PhoneLayerStandardTitleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneLayerStandardTitleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ConstraintLayout.inflate(context, R.layout.title_phone_layer_standard, this);
        CharSequence textTitle;
        // titleName may be absent, giving null, which setTitle ignores so the layout's own text
        // remains.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PhoneLayerStandardTitleView);
        textTitle = typedArray.getText(R.styleable.PhoneLayerStandardTitleView_titleName);
        typedArray.recycle();
        backButton = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.tv_title);
        setTitle(textTitle);
        // Sets a 200 ms per-button limit; the 400 ms global limit of OnSingleClickListener still
        // applies across all listeners.
        backButton.setOnClickListener(new OnSingleClickListener(200) {
            @Override
            public void onSingleClick(View v) {
                // When no phone implementation is registered, the click does nothing.
                if (backClickListener == null) {
                    LayerManagerImpl phoneLayerImpl = LayerManager.get().getPhoneImpl();
                    if (phoneLayerImpl != null) {
                        phoneLayerImpl.pressMirrorBack();
                    }
                } else {
                    backClickListener.onBackClick();
                }
            }
        });
    }

    /**
     * Passing null restores the default LayerManager back behaviour.
     */
    public void setOnTitleBackClickListener(@Nullable OnTitleBackClickListener backClickListener) {
        this.backClickListener = backClickListener;
    }

    public void setTitle(int titleId) {
        final String title = getResources().getString(titleId);
        setTitle(title);
    }

    /**
     * Null or empty titles are ignored, so the previous text stays.
     */
    public void setTitle(CharSequence title) {
        if (title != null && title.length() > 0) {
            titleText.setText(title);
        }
    }

    public void setTitle(String title) {
        if (title != null && title.length() > 0) {
            titleText.setText(title);
        }
    }
}
