/*
 * A loading indicator built as a LinearLayout: construction inflates an image-and-message layout.
 * Callers pair onShow and onDismiss to start and stop the image's frame animation, and
 * isDialogShow records which of the two ran last.
 */
package net.fennora.sytaren.music.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.music.R;

public class MusicProgressDialog extends LinearLayout {

    private boolean isDialogShow = false;
    ImageView imageview;
    TextView textView;
    String msg;
    Context context;

    public MusicProgressDialog(Context context) {
        // R.style.MusicProgress goes in as the third argument, which the two-argument constructor
        // passes to LinearLayout as its default style.
        this(context, R.style.MusicProgress);
    }

    public String getMsg() {
        return msg;
    }

    /**
     * This reads the context field, so the constructor must assign it before calling init.
     */
    protected void init() {

        View view = View.inflate(context, R.layout.dialog_music_progress, null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(view, params);
        imageview = (ImageView) view.findViewById(R.id.iv_loading);
        textView = (TextView) view.findViewById(R.id.tv_msg);

        textView.setVisibility(VISIBLE);

    }

    public MusicProgressDialog(Context context, int index) {
        super(context, null, index);
        // The assignment has to come before init, because init inflates with this field.
        this.context = context;
        init();
    }

    public boolean isDialogShow() {
        return isDialogShow;
    }

    public void onDismiss() {
        // The iv_loading background must be an AnimationDrawable for this cast to succeed; onShow
        // relies on the same thing.
        AnimationDrawable animationDrawable = (AnimationDrawable) imageview.getBackground();
        animationDrawable.stop();
        isDialogShow = false;
    }

    public void onShow() {
        AnimationDrawable animationDrawable = (AnimationDrawable) imageview.getBackground();
        animationDrawable.start();
        isDialogShow = true;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
