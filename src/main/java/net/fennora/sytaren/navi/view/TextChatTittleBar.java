/*
 * A title bar for a text chat room, inflated from its own layout, showing the room name and
 * member-count text. It also exposes its delete-all image and title view to callers. addRoomInfo
 * fills both texts from an IRoom, and goBack simply hides the bar.
 */
package net.fennora.sytaren.navi.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.presenter.TitlePresenter;

public class TextChatTittleBar extends RelativeLayout implements TitlePresenter {

    private TextView roomNameView;
    private TextView roomMemberView;
    private ImageView deleteImage;

    public TextChatTittleBar(Context context) {
        this(context, null);
    }

    public TextChatTittleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextChatTittleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
        // Runs after inflation because it needs the name view; the width cap comes from the x630
        // dimension resource.
        limitTitleWidth();
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.text_chat_titlebar, this, true);
        roomNameView = (TextView) this.findViewById(R.id.tv_room_name);
        roomMemberView = (TextView) this.findViewById(R.id.tv_room_member);
        deleteImage = (ImageView) this.findViewById(R.id.iv_textchat_delete_all);
    }
    private void limitTitleWidth(){
        roomNameView.setMaxWidth((int) getResources().getDimension(R.dimen.x630));
    }

    public void addRoomInfo(IRoom room) {
        if (room == null) return;
        String roomName = room.getName();

        // Names longer than six characters are cut to their first six plus an ellipsis, so
        // ABCDEFGHI becomes ABCDEF.... A null room leaves the bar unchanged.
        if (roomName.length() > 6) {
            roomName = roomName.substring(0, 6) + "...";
        }

        setRoomName(roomName);
        String peopleText = room.getFormatMemberSize();

        if (!TextUtils.isEmpty(peopleText)) {
            setRoomPeople(peopleText);
        } else {
            // An empty string is passed to clear old member text, because setRoomPeople ignores
            // null.
            setRoomPeople("");
        }
    }

    public ImageView getDeleteImage() {
        return deleteImage != null ? deleteImage : null;
    }

    public TextView getTitle() {

        return roomNameView;
    }

    @Override
    public void goBack(Context context) {
        // Hides the bar with GONE, so it also gives up its layout space; the context is not used.
        setVisibility(GONE);
    }

    @Override
    public void setRoomName(String name) {
        if (roomNameView != null)
            roomNameView.setText(name);
    }

    @Override
    public void setRoomPeople(String people) {
        if (people != null)
            roomMemberView.setText(people);
    }

}
