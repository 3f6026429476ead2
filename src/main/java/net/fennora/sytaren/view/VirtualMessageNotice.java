/*
 * Notice card for a system message on the mirrored map: it inflates its own layout, and setMessage
 * fills a title and an optional content line.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.SystemStatusMsgInfo;

public class VirtualMessageNotice extends RelativeLayout {

    private TextView titleView;
    private TextView contentView;

    public VirtualMessageNotice(Context context) {
        this(context, null);
    }

    public VirtualMessageNotice(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualMessageNotice(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RelativeLayout.inflate(context, R.layout.layout_virtual_message_notice, this);
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
    }

    /**
     * The title is always set; the content line is hidden when the content is null or empty and
     * shown again for the next non-empty message, so reusing the card never leaves stale content
     * visible.
     */
    public void setMessage(SystemStatusMsgInfo info) {
        if (titleView != null) titleView.setText(info.getTitle());
        if (contentView != null) {
            String content = info.getContent();
            if (TextUtils.isEmpty(content)) {
                contentView.setVisibility(GONE);
            } else {
                contentView.setText(content);
                contentView.setVisibility(VISIBLE);
            }
        }
    }
}
