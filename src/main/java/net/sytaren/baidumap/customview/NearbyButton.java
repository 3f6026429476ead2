/*
 * Compound button that inflates custom_nearby_button into itself, then fills its image and label
 * from the NearbyButton styleable attributes button_src and button_text; getText reads the label
 * back as a String.
 */
package net.sytaren.baidumap.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fennora.sytaren.baidumap.R;

public class NearbyButton extends FrameLayout {

    private ImageView imageView;
    private TextView textView;

    public NearbyButton(@NonNull Context context) {
        this(context, null);
    }

    public NearbyButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NearbyButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every shorter constructor funnels here with null attributes or zero styles, so inflation and
     * view lookup happen in one place for instances made in code or XML.
     */
    public NearbyButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, R.layout.custom_nearby_button, this);
        imageView = findViewById(R.id.imageView);
        textView = findViewById(R.id.textView);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NearbyButton);
        // -1 marks a missing button_src, and then the layout's own image stays; a missing
        // button_text likewise leaves the layout's label.
        int imgId = typedArray.getResourceId(R.styleable.NearbyButton_button_src, -1);
        String text = typedArray.getString(R.styleable.NearbyButton_button_text);
        if (imgId != -1) {
            imageView.setImageResource(imgId);
        }
        if (text != null) {
            textView.setText(text);
        }

        // The TypedArray is returned for reuse, so it must not be read after this line.
        typedArray.recycle();
    }

    public String getText() {
        return textView.getText().toString();
    }
}
