/*
 * Edit box for one IM setting. Calling setVisibility with a type and content fills the hint labels
 * according to the type's position, loads the content into the field and stores the type. Callers
 * read the type back with getType, together with the trimmed text from getInputText. The delete
 * icon resets the field to the nullstring resource.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.view.i.ImSettingView;

public class ImSettingEditView extends FrameLayout {

    private TextView hintView;
    private EditText editText;
    private ImageView deleteIcon;
    private TextView actionHintView;
    private ImSettingView.Type type;

    public ImSettingEditView(Context context) {
        super(context);
        initView(context);
    }

    public ImSettingEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ImSettingEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_im_setting_eidt, this);
        hintView = findViewById(R.id.tv_hint);
        editText = findViewById(R.id.edit_text);
        deleteIcon = findViewById(R.id.iv_delete);
        actionHintView = findViewById(R.id.tv_action_hint);
        deleteIcon.setOnClickListener(clearClickListener);
    }

    private OnSingleClickListener clearClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            editText.setText(R.string.nullstring);
        }
    };

    public String getInputText() {
        // Leading and trailing whitespace is dropped, so input made only of spaces comes back
        // empty.
        return editText.getText().toString().trim();
    }

    public ImSettingView.Type getType() {
        return type;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Hints are chosen by ordinal. The first constant hides the action hint, the second shows it,
     * and any other constant leaves both labels as an earlier call set them. The field text is
     * replaced before the view is shown or hidden.
     */
    public void setVisibility(int visibility,ImSettingView.Type type,String content) {
        this.type = type;

        switch (type.ordinal()) {
            case 0: // room name
                hintView.setText(R.string.im_edit_room_name_hint);
                actionHintView.setVisibility(GONE);
                break;
            // This case falls into default, which only breaks, so it behaves as if it ended here.
            case 1: // nick name in the room
                hintView.setText(R.string.im_edit_room_nick_name_hint);
                actionHintView.setText(R.string.im_edit_room_nick_name_action_hint);
                actionHintView.setVisibility(VISIBLE);
            default:
                break;
        }

        editText.setText(content);
        this.setVisibility(visibility);
    }



}
