/*
 * Shows an update prompt inside a mirror dialog container, with a title, a scrollable changelog, a
 * label line and an enter button. onCreate inflates the layout and initView caches its views;
 * onThemeChanged, setChangeLog and setLocal all use those cached views, so they need onCreate to
 * have run first. setLocal sets the button and label texts and is the only place the enter and
 * cancel click handlers are attached. Each handler closes the dialog before calling the optional
 * OnActionListener.
 */
package net.fennora.sytaren.common.base.mirror;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;

public class MirrorNewVersionUpdateDialog extends EcMirrorDialog {

    TextView titleText;
    ImageView wifiCheckbox;
    TextView wifiText;
    ImageView cancelIcon;
    TextView enterButton;
    TextView contentText;

    private OnActionListener mActionListener;
    private View line;
    private View center_divide;
    private View rootView;

    public interface OnActionListener {
        void onUpdateClick();
        void onCancelClick();
    }

    public MirrorNewVersionUpdateDialog(DialogContainer container) {
        super(container);
    }

    public void initView() {
        titleText = findViewById(R.id.update_title);
        // Every "[:appname]" token in the title string is replaced by the app_name resource.
        titleText.setText(getResources().getString(R.string.update_title).replace("[:appname]", getResources().getString(R.string.app_name)));
        wifiCheckbox = findViewById(R.id.update_wifi_checkbox);
        wifiText = findViewById(R.id.update_wifi_text);
        cancelIcon = findViewById(R.id.update_cancel);
        enterButton = findViewById(R.id.update_enter);
        rootView = findViewById(R.id.v_root);
        line = findViewById(R.id.update_seperator);
        center_divide = findViewById(R.id.sure_sperator);
        RelativeLayout wifiBtn = findViewById(R.id.update_wifi_btn);
        contentText = findViewById(R.id.update_content);
        // The movement method lets a long changelog scroll inside the TextView itself.
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout must be set before initView, because findViewById searches the inflated
        // content.
        setContentView(R.layout.dialog_standard_update_layout);
        initView();

    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);

        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_update_pop));
        line.setBackgroundColor(theme.color(R.color.c_l5));
        center_divide.setBackgroundColor(theme.color(R.color.c_l5));


        titleText.setTextColor(theme.color(R.color.c_t1));
        wifiText.setTextColor(theme.color(R.color.c_t1));
        enterButton.setTextColor(theme.color(R.color.c_t_popup));
        wifiText.setTextColor(theme.color(R.color.c_t_popup));
        contentText.setTextColor(theme.color(R.color.c_t1));
    }

    public void setActionListener(OnActionListener onActionListener) {
        this.mActionListener = onActionListener;
    }

    public void setChangeLog(String version,String content) {

        StringBuffer sb = new StringBuffer();
        // Builds "<update_content_1> : v<version>", a blank line, then "<update_content_2>" and
        // the content; for version "2.1" and content "Fixes", the first line ends in ": v2.1" and
        // the last line is "Fixes".
        sb.append(getContext().getString(R.string.update_content_1)+" : v").append(version + "\n\n").append(getContext().getString(R.string.update_content_2)+"\n").append(content);
        contentText.setText(sb);
    }

    /**
     * isupgrade picks the install label over the update label. needblock removes the cancel icon
     * and closing by touching outside. A false needblock does not restore either of them, so a
     * dialog that was blocked once stays blocked.
     */
    public void setLocal(boolean isupgrade,boolean needblock) {
        wifiCheckbox.setVisibility(View.GONE);
        if (needblock){
            cancelIcon.setVisibility(View.GONE);
            setCanceledOnTouchOutside(false);
        }
        if (isupgrade){
            enterButton.setText(getContext().getString(R.string.version_install));
        }else {
            enterButton.setText(getContext().getString(R.string.version_update));
        }
        wifiText.setText(getContext().getString(R.string.already_downoad_wifi));

        enterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog is dismissed before the listener runs, so the callback always sees it
                // already closed.
                dismiss();

                if (mActionListener != null) {
                    mActionListener.onUpdateClick();
                }
            }
        });


        cancelIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (mActionListener != null) {
                    mActionListener.onCancelClick();
                }
            }
        });
    }
}
