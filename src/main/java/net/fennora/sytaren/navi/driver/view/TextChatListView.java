package net.fennora.sytaren.navi.driver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import net.fennora.sytaren.navi.R;

/**
 * Body of the text chat page: the message list with a "load older" spinner on top, the "new
 * messages" hint, and the input row (microphone, text box, send/picture button).
 * Dragging the list down while it already shows its first message asks for older messages once,
 * until OnRefrashComplete().
 */
public class TextChatListView extends LinearLayout {

    private RecyclerView listView;
    private ImageView speakImage;
    private TextView hasNewText;
    private ProgressBar loadingBar;
    private OnActionListener actionListener;
    /**
     * Blocks another onLoadMore until OnRefrashComplete resets it.
     */
    private boolean refreshing;
    private boolean draggedAtTop;

    public TextChatListView(Context context) {
        this(context, null);
    }

    public TextChatListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextChatListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_text_chat_list, this, true);
        listView = findViewById(R.id.rv_textchat);
        speakImage = findViewById(R.id.iv_speak_view);
        hasNewText = findViewById(R.id.tv_textchat_has_new);
        loadingBar = findViewById(R.id.pb_textchat_loading);
        hasNewText.setOnClickListener(v -> {
            hidHasNew();
            if (actionListener != null) {
                actionListener.moveToBottomByClick();
            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Remembers whether the drag began at the top. A fling from lower down that
                // reaches the top therefore never loads.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    draggedAtTop = !recyclerView.canScrollVertically(-1);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Loads only if the list is still at the top when it stops, so a drag that
                    // started at the top but scrolled away does not.
                    if (draggedAtTop && !recyclerView.canScrollVertically(-1)) {
                        startRefresh();
                    }
                    // Reset on every stop, so each drag is judged afresh.
                    draggedAtTop = false;
                }
            }
        });
    }

    private void startRefresh() {
        // Without a listener, no spinner is shown and the flag stays clear, so a later pull can
        // still load.
        if (refreshing || actionListener == null) {
            return;
        }
        refreshing = true;
        loadingBar.setVisibility(View.VISIBLE);
        actionListener.onLoadMore();
    }

    /** The older page has arrived (or there is none). */
    public void OnRefrashComplete() {
        refreshing = false;
        loadingBar.setVisibility(View.GONE);
    }

    public RecyclerView getListView() {
        return listView;
    }

    public ImageView getSpeehImage() {
        return speakImage;
    }

    public void showHasNew() {
        hasNewText.setVisibility(View.VISIBLE);
    }

    public void hidHasNew() {
        hasNewText.setVisibility(View.GONE);
    }

    /**
     * The same listener also receives taps on the "new messages" hint.
     */
    public void setOnRefrashListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public interface OnActionListener {
        /** Older messages are wanted (pull at the top of the list). */
        void onLoadMore();

        /** The "new messages" hint was tapped. */
        void moveToBottomByClick();

        /** True when the list is taller than its view. */
        boolean canScroll();

        /** The list was laid out again. */
        void onLayoutDraw();
    }
}
