/*
 * Drives a room's text chat screen: it inflates the chat list, input box and title bar, wires
 * their listeners, and passes user actions (sending text, taking or picking a picture, deleting
 * history, loading older messages, tapping the microphone) to a TextChatPresent. The presenter
 * answers through the TextChatView callbacks such as notifyContent, updateList and sendMsg, which
 * edit the messages list that the adapter renders. Scroll state is kept in atBottom and
 * needScrollToBottom; moveToBottom and canScroll read and reset it, and a main-looper handler
 * debounces scroll requests. onCreateView has to run before these callbacks, because it builds the
 * adapter, the presenter and the input method manager they use.
 */
package net.fennora.sytaren.navi.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.StandardNoTitleDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Permission;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.dialog.AddPictureDialog;
import net.fennora.sytaren.navi.driver.TextChatPresent;
import net.fennora.sytaren.navi.driver.adapter.TextChatAdapter;
import net.fennora.sytaren.navi.driver.view.TextChatListView;
import net.fennora.sytaren.navi.driver.view.TextChatView;
import net.fennora.sytaren.navi.driver.view.common.TextChatNotificationView;
import net.fennora.sytaren.navi.helper.TextChatHelper;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.utils.TextChatUtils;
import net.fennora.sytaren.navi.view.TextChatTittleBar;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.BitmapCompressUtils;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class TextChatFragment extends BaseFragment implements TextChatListView.OnActionListener, TextChatView, AddPictureDialog.OnActionListener {
    /**
     * Codes for the handler's what field; callers outside the fragment pass them to sendMsg, so
     * they are public.
     */
    public static final int MSG_TOAST_INFO = 1;
    public static final int MSG_SHOW_PROGRESS = 3;
    public static final int MSG_HIDE_PROGRESS = 4;
    public static final int MSG_IMG_LOADED = 5;
    public static final int MSG_MOVE_TO_BOTTOM = 6;
    private static final String TAG = "TextChatFrament";
    public static String filePath;
    private File tempPhotoFile;
    private TextChatTittleBar titleBar;
    private TextChatListView chatListView;
    private RelativeLayout titleBackLayout;
    private ImageView sendButton;
    private EditText inputEditText;
    private RecyclerView recyclerView;
    private TextChatAdapter adapter;
    private TextChatPresent presenter;
    private ImageView speakButton;
    private TextChatNotificationView speakingNotificationView;
    private TextChatNotificationView onlineNotificationView;
    private InputMethodManager inputMethodManager;
    private LinearLayoutManager layoutManager;
    private View rootView;
    private StandardNoTitleDialog deleteDialog;
    private AddPictureDialog addPictureDialog;
    private ImageView deleteAllButton;
    private List<ITalkieMessage> messages = new ArrayList<>();
    private Set<IUser> members;//群或则频道成员
    /**
     * Upper bound on the input length as counted by measureLength, where a character above 0xff
     * costs 2, so about 160 such characters or 320 Latin ones fit.
     */
    private int maxLength = 320;
    /**
     * Starts true so the first moveToBottom in onCreateView takes the scroll branch, which never
     * touches the presenter that is not yet created.
     */
    private boolean atBottom = true;//聊天是否在底部
    /**
     * Set by the list form of notifyContent when messages were appended, and consumed once by
     * onLayoutDraw after the next layout pass.
     */
    private boolean needScrollToBottom = false;

    private String from = "";//当前界面从哪儿进入

    /**
     * Holds the fragment weakly and runs on the main looper, so sendMsg may be called from any
     * thread and a pending message cannot keep a destroyed fragment alive.
     */
    static class TextChatFragmentHandler extends WeakReferenceHandler<TextChatFragment> {

        public TextChatFragmentHandler(TextChatFragment instance) {
            super(instance, Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // May be null once the fragment is collected; the toast and scroll branches check it,
            // while the progress branches do not need the fragment.
            TextChatFragment fragment = mWeakReferenceInstance.get();
            switch (msg.what) {
                case MSG_TOAST_INFO:
                    if (fragment != null) {
                        CToast.show((String) msg.obj);
                    }
                    break;
                case MSG_SHOW_PROGRESS:
                    // A non-String payload shows nothing; any old progress dialog is dismissed
                    // first so only one is up at a time.
                    if (msg.obj instanceof String) {
                        SytarenDialogUtil.dismiss();
                        SytarenDialogUtil.show((String) msg.obj);
                    }
                    break;
                case MSG_HIDE_PROGRESS:
                    SytarenDialogUtil.dismiss();
                    // fall through
                case MSG_IMG_LOADED:
                    // Dropping any queued scroll before posting a new one collapses a burst of
                    // hide-progress or image-loaded events into a single scroll 80 ms after the
                    // last.
                    removeMessages(MSG_MOVE_TO_BOTTOM);
                    sendEmptyMessageDelayed(MSG_MOVE_TO_BOTTOM, 80);
                    break;
                case MSG_MOVE_TO_BOTTOM:
                    if (fragment != null) {
                        fragment.moveToBottom();
                    }
                    break;
            }
        }

    }

    private OnSingleClickListener titleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // The back branch always calls release, even when the activity is not a BaseActivity
            // and no back navigation happens.
            if (v.getId() == R.id.rl_title_back) {
                if (mActivity instanceof BaseActivity) {
                    mActivity.onBackPressed();
                }
                release();
            } else if (v.getId() == R.id.iv_textchat_delete_all) {
                // An empty list only gets a toast; a dialog that is already open blocks a second
                // one, and deleteConfirmListener clears the reference once it is confirmed.
                if (adapter != null && adapter.getItemCount() == 0) {
                    handler.obtainMessage(MSG_TOAST_INFO, mActivity.getString(R.string.empty_content)).sendToTarget();
                    return;
                }
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    return;
                }
                deleteDialog = VirtualDialogFactory.create(StandardNoTitleDialog.class);
                if (deleteDialog == null) return;
                if (mActivity != null) {
                    deleteDialog.setContent(mActivity.getString(R.string.text_chat_sure_del));
                }
                deleteDialog.setActionListener(deleteConfirmListener);
                deleteDialog.show();
            }
        }
    };
    /**
     * Built with 1500, unlike the title listener, and shared by the send button, the microphone
     * button and the input box, which are told apart by view id.
     */
    private OnSingleClickListener sendClickListener = new OnSingleClickListener(1500) {

        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.iv_send) { //发送按钮
                String content = inputEditText.getText().toString();
                // Empty input turns the send button into the picture entry: it opens the
                // add-picture dialog and disables the button until the dialog is cancelled or an
                // activity or permission result re-enables it.
                if (TextUtils.isEmpty(content)) {
                    hideKeyboard();
                    showAddPictureDialog();
                    sendButton.setEnabled(false);
                    return;
                }
                if (NetUtils.isOpenNetWork(mActivity)) {
                    if (checkSilenced()) {
                        return;
                    }
                    // The trimmed text is only used to reject input made of spaces and newlines;
                    // the untrimmed content is what is sent. For example "  \n " is rejected,
                    // while " hi " is sent as typed.
                    String trimmedContent = getTrimmedContent(TextChatFragment.this);
                    if (TextUtils.isEmpty(trimmedContent)) {
                        handler.obtainMessage(MSG_TOAST_INFO, mActivity.getString(R.string.send_empty_content)).sendToTarget();
                        return;
                    }
                    // The box is cleared before the message is handed to the presenter, so text is
                    // not kept on screen if sending fails afterwards.
                    inputEditText.setText(R.string.nullstring);
                    ITalkieMessage talkieMessage = TextChatUtils.getITalkieMessageAccordingContent(content);
                    presenter.sendTextChatContent(talkieMessage);
                } else {
                    handler.obtainMessage(MSG_TOAST_INFO, mActivity.getString(R.string.im_network_error)).sendToTarget();
                }
            } else if (v.getId() == R.id.iv_speak_view) {
                if (presenter != null) {
                    hideKeyboard();
                    presenter.onDriverMicrophoneClick(Page.MAP_TEXTCHAT);
                }
            } else if (v.getId() == R.id.et_textchat_content) {
                showKeyboard(TextChatFragment.this);
            }
        }
    };

    private void openCamera() {
        if (checkSilenced()) {
            return;
        }
        // Taking a photo is refused while the screen is off or locked, with the same check as the
        // gallery path in onDownClick.
        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
            MToast.show(R.string.not_support_operation_unlock_screen);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("android.intent.extra.screenOrientation", 0);
        // The file name is the current time in milliseconds, and tempPhotoFile holds it until
        // onActivityResult reads it for request code 1001.
        tempPhotoFile = new File(FileStorageManager.getTempDir(), System.currentTimeMillis() + ".jpg");
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", tempPhotoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(tempPhotoFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 1001);
    }

    private Handler handler = new TextChatFragmentHandler(this);

    /**
     * Layout changes while the keyboard is shown are ignored, so resizing for the keyboard does
     * not trigger the bottom scroll of onLayoutDraw.
     */
    private View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        if (KeyboardStatus.isKeyboardShow()) {
            return;
        }
        onLayoutDraw();
    };

    /**
     * Tapping a speaking or online notification opens that user's info; a null user or one without
     * an id is ignored.
     */
    private TextChatNotificationView.OnActionListener notificationListener = user -> {
        if (user == null || TextUtils.isEmpty(user.getId())) {
            return;
        }
        showUserDialog(user.getId());
    };

    private StandardDialog.OnActionListener deleteConfirmListener = new StandardDialog.OnActionListener() {
        @Override
        public void onEnterClick() {
            // Nothing is deleted when there is no current room, but deleteDialog is still reset so
            // the next tap can build a new dialog.
            IRoom room = ImDispatcher.get().getCurrentRoom();
            if (room != null) {
                String roomId = room.getId();
                String userId = room.getSelf().getId();
                presenter.deleteAll(roomId, userId);
                // After the server-side delete, the local list and the adapter's picture data are
                // emptied and the bottom state is reset so the empty list neither anchors to the
                // end nor shows the new-message indicator.
                messages.clear();
                adapter.clearPic();
                adapter.notifyDataSetChanged();
                presenter.moveTobottom();
                atBottom = true;
                if (layoutManager != null) {
                    layoutManager.setStackFromEnd(false);
                }
                chatListView.hidHasNew();
            }
            deleteDialog = null;
        }
    };

    static void showKeyboard(TextChatFragment textChatFragment) {
        InputMethodManager imm = textChatFragment.inputMethodManager;
        if (imm != null) {
            // The keyboard is requested only when the manager is not already both accepting text
            // and active for this window.
            if (!(imm.isAcceptingText() && imm.isActive())) {
                imm.showSoftInput(textChatFragment.inputEditText, 0);
            }
        }
    }//显示键盘

    private Pattern newlinePattern = Pattern.compile("\\n+");
    private Pattern whitespacePattern = Pattern.compile("\\s+");

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // start + count is the end of the changed range; it is 0 only when the text became
            // empty, e.g. setText to an empty string gives 0 + 0, so the button shows the picture
            // icon, while typing a first letter gives 0 + 1 and the send icon.
            if (start + count > 0) {
                sendButton.setImageResource(R.drawable.channel_send_selector);
            } else {
                sendButton.setImageResource(R.drawable.channel_pic_selector);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private InputFilter[] lengthFilters = new InputFilter[]{
            (source, start, end, dest, dstart, dend) -> {
                if (measureLength(dest.toString()) + measureLength(source.toString()) >= maxLength) {
                    return "";
                }
                return null;
            }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the done action hides the keyboard; returning false lets the default handling
            // still run.
            if (actionId == EditorInfo.IME_ACTION_DONE && inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle data = getArguments();
        if (data != null) {
            // The caller's "from" value decides the soft input mode here and whether release
            // restores it and removes the layout listener.
            from = data.getString("from");
        }

        // Other callers get ADJUST_RESIZE so the list shrinks above the keyboard; release switches
        // back to ADJUST_PAN under the same condition.
        if (TextUtils.isEmpty(from) || !("ImChannelDetailFragment".equals(from) || "ImMapDriver".equals(from))) {
            if (mActivity instanceof BaseActivity) {
                mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
        rootView = inflater.inflate(R.layout.driver_text_chat, null);
        IRoom room = ImDispatcher.get().getCurrentRoom();
        String userId = Accounts.getUserId(mActivity);
        if (room != null) {
            // Group rooms fetch the user's own info in the room, private rooms fetch the member
            // list from offset 0 up to the room's max size; both show a progress dialog first,
            // which a later MSG_HIDE_PROGRESS dismisses.
            if (!room.isPrivateType() && !TextUtils.isEmpty(userId)) {
                sendMsg(MSG_SHOW_PROGRESS, "");
                try {
                    // A NumberFormatException from this call is logged and the screen still opens.
                    ImDispatcher.get().userInfo(userId, room.getId());
                } catch (NumberFormatException e) {
                    L.e(TAG, e);
                }
            } else if (room.isPrivateType() && !TextUtils.isEmpty(userId)) {
                sendMsg(MSG_SHOW_PROGRESS, "");
                ImDispatcher.get().roomUserList(room.getId(), room.getMaxSize(), 0);
            }
        }
        titleBar = rootView.findViewById(R.id.tctb_textchat);
        deleteAllButton = titleBar.getDeleteImage();
        chatListView = rootView.findViewById(R.id.lv_textchat);
        titleBackLayout = titleBar.findViewById(R.id.rl_title_back);
        sendButton = chatListView.findViewById(R.id.iv_send);
        inputEditText = chatListView.findViewById(R.id.et_textchat_content);
        recyclerView = chatListView.getListView();
        speakButton = chatListView.getSpeehImage();
        speakingNotificationView = rootView.findViewById(R.id.speaking_notification_view);
        onlineNotificationView = rootView.findViewById(R.id.online_notification_view);


        //群或则频道名称
        IRoom currentRoom = ImDispatcher.get().getCurrentRoom();

        if (currentRoom != null) {
            titleBar.addRoomInfo(currentRoom);
        }

        // The list is emptied before the adapter is attached, so a reused fragment starts with no
        // messages until the presenter delivers them.
        messages.clear();

        if (ImDispatcher.get().getCurrentRoom() == null) {
            onBackPressed();
        }

        adapter = new TextChatAdapter(messages, mActivity, this);
        layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        // The list, the adapter and the layout manager share the messages instance, so later edits
        // to it need only adapter notifications.
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // With an empty adapter this does no scrolling; it runs before the presenter exists, which
        // the initial atBottom value keeps safe.
        moveToBottom();
        setListeners();
        presenter = new TextChatPresent(mActivity,this);
        presenter.init();
        initInput();
        // The cast assumes the host is a BaseActivity; the result sets whether sending and typing
        // are allowed.
        onEasyConnect(((BaseActivity) mActivity).notVirtualMapModeConnected());
        return rootView;
    }

    private void setListeners() {
        titleBackLayout.setOnClickListener(titleClickListener);
        sendButton.setOnClickListener(sendClickListener);
        speakButton.setOnClickListener(sendClickListener);
        // A long press on the microphone goes to a separate presenter call and consumes the event,
        // so the short-click handler does not also fire.
        speakButton.setOnLongClickListener(v -> {
            if (presenter != null) {
                presenter.onDriverMicrophoneLongClick(Page.MAP_TEXTCHAT);
            }
            return true;
        });
        inputEditText.addTextChangedListener(textWatcher);
        inputEditText.setFilters(lengthFilters);
        chatListView.setOnRefrashListener(this);
        if (deleteAllButton != null) {
            deleteAllButton.setOnClickListener(titleClickListener);
        }
        onlineNotificationView.setActionListener(notificationListener);
        speakingNotificationView.setActionListener(notificationListener);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (isAdded() && null != mActivity) {
                    // Each item gets the same top gap from the y72 dimension; it is skipped when
                    // the fragment is detached, where reading resources could fail.
                    outRect.top = (int) mActivity.getResources().getDimension(R.dimen.y72);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // atBottom is only updated when scrolling stops, so a fling in progress does not
                // flip it back and forth.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    // Reaching the end clears the new-message indicator and tells the presenter;
                    // stopping anywhere else makes incoming messages show the indicator instead of
                    // scrolling.
                    if (isSlideToBottom(recyclerView)) {
                        atBottom = true;
                        if (chatListView != null) {
                            chatListView.hidHasNew();
                        }
                        if (presenter != null) {
                            presenter.moveTobottom();
                        }
                    } else {
                        atBottom = false;
                    }
                    L.d(TAG, "toBottom = " + atBottom);
                }
            }
        });
        recyclerView.addOnLayoutChangeListener(layoutChangeListener);
    }

    private void initInput() {
        if (mActivity != null) {
            inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        inputEditText.setOnClickListener(sendClickListener);
        inputEditText.setOnEditorActionListener(editorActionListener);

        // Touching the list hides the keyboard; returning false leaves the touch to the list for
        // scrolling.
        recyclerView.setOnTouchListener((v, event) -> {
            hideKeyboard();
            return false;
        });
    }//初始化输入法

    /**
     * Undoes what onCreateView and setListeners changed for the keyboard and ends the presenter;
     * it runs from the back button and again from onDestroy.
     */
    private void release() {
        hideKeyboard();
        if (TextUtils.isEmpty(from) || !("ImChannelDetailFragment".equals(from) || "ImMapDriver".equals(from))) {
            if (mActivity instanceof BaseActivity) {
                mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
            recyclerView.removeOnLayoutChangeListener(layoutChangeListener);
        }
        presenter.onDestroy();
    }

    private void hideKeyboard() {
        // isAcceptingText avoids asking to hide a keyboard that is not taking input.
        if (inputMethodManager != null && inputMethodManager.isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }
    }

    /**
     * Shows the silenced toast itself, so callers only need to return when it gives true; with no
     * current room or no self user it allows the action.
     */
    private boolean checkSilenced() {
        IRoom curRoom = ImDispatcher.get().getCurrentRoom();
        if (curRoom != null) {
            IUser self = curRoom.getSelf();
            if (self != null && self.isSilenced()) {
                CToast.show(R.string.had_been_silenced);
                return true;
            }
        }
        return false;
    }

    @Override
    public BaseFragment getFragment() {
        return this;
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onEasyConnect(boolean isEasyConnect) {
        super.onEasyConnect(isEasyConnect);
        if (sendButton != null) {
            sendButton.setEnabled(!isEasyConnect);
        }
        if (inputEditText != null) {
            inputEditText.setEnabled(!isEasyConnect);
        }
        if (isEasyConnect) {
            if (addPictureDialog != null && addPictureDialog.isShowing()) {
                addPictureDialog.dismiss();
                addPictureDialog = null;
            }
        }
    }

    @Override
    public void updateList(ITalkieMessage message) {
        if (adapter != null) {
            // The adapter is told about possible pictures before the list is changed, matching the
            // order in notifyContent.
            adapter.addPic(message);
        }
        TextChatUtils.updateList(messages, message);
        // The list is re-sorted and moved to the bottom only when the updated message did not end
        // up last. An update that is already last needs no reordering, only a redraw.
        if (!messages.get(messages.size() - 1).getUuid().toString().equals(message.getUuid().toString())) {
            // Locks on the fragment, as appendMessage and the list form of notifyContent do, so
            // sorting does not interleave with another batch edit from those paths.
            synchronized (this) {
                Collections.sort(messages);
                if (adapter == null) {
                    adapter = new TextChatAdapter(messages, mActivity, this);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                moveToBottom();
            }
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateListData(String uuid, int progress) {
        // Walks from newest to oldest and updates every message with the given uuid; only the
        // model changes, no adapter notification is made here.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ITalkieMessage message = messages.get(i);
            if (message.getUuid().equals(uuid)) {
                message.setProgress(progress);
            }
        }
    }

    @Override
    public void notifyContent(ITalkieMessage message) {
        if (adapter != null) {
            adapter.addPic(message);
        }
        // Members are reloaded from the helper on each message so the message's data is filled
        // against the current membership.
        members = TextChatHelper.getInstance(mActivity).getMembers();
        TextChatUtils.updateTextChatData(message, members);
        appendMessage(message);
    }

    /**
     * The method lock covers only posting the runnable; the add and notifications run later on the
     * UI thread, where the adapter must be changed.
     */
    private synchronized void appendMessage(ITalkieMessage message) {
        mActivity.runOnUiThread(() -> {
            messages.add(message);
            if (adapter != null) {
                // The new row is inserted at the end, then rebound once more so its content draws
                // with the final size.
                adapter.notifyItemInserted(messages.size() - 1);
                adapter.notifyItemRangeChanged(messages.size() - 1, 1);
            }
            moveToBottom();
        });
    }

    @Override
    public void retryContent(ITalkieMessage message, String oldId) {
        // The lookup relies on the message's equality to find the entry already in the list; only
        // its progress and timestamp are copied over.
        int index = messages.indexOf(message);
        ITalkieMessage oldMessage = messages.get(index);
        if (oldMessage != null) {
            oldMessage.setProgress(message.getProgress());
            oldMessage.setTimestamp(message.getTimestamp());
        }
    }

    @Override
    public void retry(ITalkieMessage message) {
        // The helper's stored copy is dropped before the presenter resends, so the resend is not
        // stored twice.
        TextChatHelper.getInstance(mActivity).removeData(message);
        presenter.retryTextChatContent(message);
    }

    public void moveToBottom() {
        // At the bottom, a new message scrolls into view; otherwise the indicator appears only
        // while the presenter counts unseen messages.
        if (atBottom) {
            if (adapter != null && adapter.getItemCount() > 0 && canScroll()) {
                L.d(TAG, "moveToBottom");
                // canScroll is evaluated only after the emptiness check and also sets
                // stack-from-end, so the scroll target matches the layout mode.
                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        } else {
            if (presenter.getNotSeeCount() > 0) {
                chatListView.showHasNew();
            }
        }
    }

    @Override
    public void moveToBottomByClick() {
        // Tapping the indicator forces bottom mode even if the user had scrolled up.
        atBottom = true;
        moveToBottom();
    }

    /**
     * Besides answering whether the list is taller than its view, this resets the bottom state
     * when it is not and sets stack-from-end when it is.
     */
    @Override
    public boolean canScroll() {
        // With zero or one message there is nothing to scroll: the view returns to top-anchored
        // layout and bottom mode.
        if (messages.size() <= 1) {
            atBottom = true;
            if (null != presenter) {
                presenter.moveTobottom();
            }
            chatListView.hidHasNew();
            layoutManager.setStackFromEnd(false);
            return false;
        }

        // Range is the full content height and extent the visible height; e.g. 1200 px of content
        // in an 800 px view gives true and anchors new rows to the end, while 600 px gives false
        // and the list stays anchored to the top.
        boolean ret = recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
        if (!ret) {
            atBottom = true;
            if (null != presenter) {
                presenter.moveTobottom();
            }
            chatListView.hidHasNew();
            if (null != layoutManager) {
                layoutManager.setStackFromEnd(false);
            }
        } else {
            if (null != layoutManager) {
                layoutManager.setStackFromEnd(true);
            }
        }
        return ret;
    }

    @Override
    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean isHappenByUser) {
        super.onVisibilityChangedToUser(isVisibleToUser, isHappenByUser);
        if (isVisibleToUser && getActivity() instanceof BaseActivity) {
            if (!TextUtils.isEmpty(from) && !"ImMapDriver".equals(from)) {
                "ImChannelDetailFragment".equals(from);
            }
            // Becoming visible again only scrolls if the user was at the bottom, keeping a
            // scrolled-up position intact.
            if (atBottom) {
                moveToBottom();
            }
        }
    }

    static String getTrimmedContent(TextChatFragment textChatFragment) {
        String content = textChatFragment.inputEditText.getText().toString();
        // Every newline and whitespace run is removed, not only the ends; e.g. " a b\n" becomes
        // "ab".
        content = textChatFragment.newlinePattern.matcher(content).replaceAll("");
        content = textChatFragment.whitespacePattern.matcher(content).replaceAll("");
        return content;
    }// 返回去掉换行符跟空格后的内容

    @Override
    public void notifyContent(List<ITalkieMessage> messages, boolean isAppendToList) {
        // Recorded before the empty check, so an empty append batch can still make the next layout
        // pass scroll.
        needScrollToBottom = isAppendToList;
        if (TextChatFragment.this.adapter != null) {
            TextChatFragment.this.adapter.addPic(messages);
        }
        // An empty page while loading older messages means history is exhausted, so the toast
        // appears only for that case; the refresh spinner is stopped either way.
        if (messages == null || messages.isEmpty()) {
            if (!isAppendToList) {
                handler.obtainMessage(MSG_TOAST_INFO, mActivity.getResources().getString(R.string.not_any_more)).sendToTarget();
            }
            chatListView.OnRefrashComplete();
            return;
        }
        synchronized (this) {
            TextChatFragment.this.messages.addAll(messages);
            // Batches arrive in any order, so the whole list is re-sorted after adding them rather
            // than inserting in place.
            Collections.sort(TextChatFragment.this.messages);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Only appended batches scroll; older pages keep the current position so the user sees
            // where they pulled from.
            if (isAppendToList) {
                moveToBottom();
            }
        }
        chatListView.OnRefrashComplete();
    }//通知文字内容更新


    @Override
    public void sendMsg(int what, String s) {
        handler.obtainMessage(what, s).sendToTarget();
    }//发送handler消息

    @Override
    public void showUserDialog(String userId) {
        SytarenDialogUtil.show();
        hideKeyboard();
        presenter.showUserInfo(userId);
    }

    /**
     * Characters above 0xff count as 2 and others as 1; e.g. "ab" plus one CJK character measures
     * 4.
     */
    private double measureLength(String content) {
        double length = 0;
        for (int i = 0; i < content.length(); i++) {
            int c = content.charAt(i);
            if (c > 0xff) {
                length += 2;
            } else {
                length += 1;
            }
        }
        return length;
    }


    //下拉刷新
    @Override
    public void onLoadMore() {
        // The first message in the list gives the time to load from; an empty list loads from now.
        int itemCount = adapter != null ? adapter.getItemCount() : 0;
        if (itemCount > 0 && messages.size() > 0) {
            ITalkieMessage talkieMessage = messages.get(0);
            long startTime = talkieMessage != null ? talkieMessage.getTimestamp() : System.currentTimeMillis();
            presenter.onLoadMore(startTime);
        } else {
            presenter.onLoadMore(System.currentTimeMillis());
        }
    }

    @Override
    public void onLayoutDraw() {
        // The flag is cleared after one use, so only the first layout after an appended batch
        // schedules the debounced scroll.
        if (needScrollToBottom && atBottom) {
            handler.sendEmptyMessage(MSG_IMG_LOADED);
            needScrollToBottom = false;
        }
    }

    @Override
    public void onImageLoaded() {
        // Scrolling after an image loads is done only while the presenter still counts images not
        // yet loaded and the user is at the bottom; presenter.onLoadImage then updates that count.
        if (null != presenter && presenter.getNotLoadImage() > 0 && atBottom) {
            TextChatFragment.this.handler.sendEmptyMessage(MSG_IMG_LOADED);
            presenter.onLoadImage();
        }
    }

    @Override
    public void onUpClick() {
        // With the camera permission already granted the camera opens at once; otherwise the
        // permission request is made, and a denial just re-enables the send button that the
        // empty-send path disabled.
        if (PermissionCheck.checkPermissionGrant(Manifest.permission.CAMERA)) {
            openCamera();
        } else {
            PermissionCheck.startCheckPermissionRunnable(mActivity,
                    new PermissionCheck.PermissionsCache(mActivity.getString(R.string.please_open_camera_permission), new String[]{Manifest.permission.CAMERA}, new PermissionCheck.RequestResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                openCamera();
                            } else {
                                // The button stays disabled while screen projection is connected.
                                sendButton.setEnabled(!MediaProjectService.getInstance().isProjectionConnected());
                            }
                        }
                    }));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 10005 is handled here; a grant result of 0 is
        // PackageManager.PERMISSION_GRANTED, and the send button is re-enabled whatever the
        // result.
        if (requestCode == 10005) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                openCamera();
            }
            sendButton.setEnabled(!MediaProjectService.getInstance().isProjectionConnected());
        }
    }

    @Override
    public void onDownClick() {
        if (checkSilenced()) {
            return;
        }
        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
            MToast.show(R.string.not_support_operation_unlock_screen);
            return;
        }
        // Opens the system image picker; the chosen Uri comes back in onActivityResult under
        // request code 1002.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1002);
    }

    @Override
    public void dismissDialog() {
        SytarenDialogUtil.dismiss();
    }

    @Override
    public void onUpdateRoomName(String text) {
        if (titleBar != null) {
            titleBar.setRoomName(text);
        }
    }

    @Override
    public void onUpdateRoomMember(String text) {
        if (titleBar != null) {
            titleBar.setRoomPeople(text);
        }
    }

    @Override
    public void onUpdateRoomMessage(ImMessage msg) {
        // The branch is chosen by the type's ordinal: ordinals 0 and 1 go to the speaking view, 4
        // to the online reminder, and other types are ignored.
        switch (msg.getType().ordinal()) {
            case 0:
            case 1:
                if (speakingNotificationView != null) {
                    speakingNotificationView.onUpdateRoomMessage(msg);
                }
                break;
            case 4:
                IRoom room = ImDispatcher.get().getCurrentRoom();
                Permission permission = null;
                if (room != null) {
                    permission = room.getPermission();
                }
                // Online reminders need a current room whose permission allows them; group rooms
                // hand the message to the presenter, private rooms show it in the online
                // notification view.
                if (null != room && null != permission && permission.allowOnlineReminder()) {
                    if (!room.isPrivateType()) {
                        presenter.anchorOnline(msg);
                    } else {
                        if (onlineNotificationView != null) {
                            onlineNotificationView.onUpdateRoomMessage(msg);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onPlayImStart(String id) {
        // Playback of a message from a user the dispatcher does not know as speaking shows no
        // notification.
        IUser user = ImDispatcher.get().getSpeakingUser(id);
        if (user != null) {
            ImMessage msg = new ImMessage(ImMessage.Type.MEMBER_SPEAKING, user);
            onUpdateRoomMessage(msg);
        }
    }

    @Override
    public void onPlayImEnd() {
        // The end notification carries no user, so any shown speaker is replaced whatever the id
        // was.
        ImMessage msg = new ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH);
        onUpdateRoomMessage(msg);
    }

    @Override
    public void onDestroy() {
        // The notification views are released before release() ends the presenter and before the
        // fragment's own teardown in super.onDestroy.
        if (speakingNotificationView != null) {
            speakingNotificationView.onRemove();
        }
        if (onlineNotificationView != null) {
            onlineNotificationView.onRemove();
        }
        release();
        super.onDestroy();
        if (getActivity() instanceof BaseActivity) {
            if (!TextUtils.isEmpty(from) && !"ImMapDriver".equals(from)) {
                "ImChannelDetailFragment".equals(from);
            }
        }
    }

    /**
     * Also true when there is no adapter or layout manager, and for an empty list, where the last
     * visible position and the last index are both -1.
     */
    public boolean isSlideToBottom(RecyclerView recyclerView) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (adapter == null || linearLayoutManager == null) {
            return true;
        }
        if (linearLayoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
            return true;
        }
        return false;
    }

    private void showAddPictureDialog() {
        // An already open dialog is closed and replaced, so only one add-picture dialog exists at
        // a time.
        if (addPictureDialog != null && addPictureDialog.isShowing()) {
            addPictureDialog.dismiss();
            addPictureDialog = null;
        }
        addPictureDialog = VirtualDialogFactory.create(AddPictureDialog.class);
        if (addPictureDialog == null) return;
        addPictureDialog.setActionListener(this);
        // Cancelling restores the send button that the empty-send path disabled, unless screen
        // projection is connected.
        addPictureDialog.setOnCancelListener(() -> {
            sendButton.setEnabled(!MediaProjectService.getInstance().isProjectionConnected());
        });
        addPictureDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity re-enables the send button, and 50 ms later all rows are rebound
        // so views refreshed while the other activity was on top draw again.
        sendButton.setEnabled(!MediaProjectService.getInstance().isProjectionConnected());
        handler.postDelayed(() -> adapter.notifyItemRangeChanged(0, messages.size()), 50);
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK && data != null) {
            Uri resultUri = data.getData();
            // A picker result without a Uri gives the compress-failure toast and nothing is sent.
            if (resultUri == null) {
                handler.obtainMessage(MSG_TOAST_INFO, getString(R.string.compress_fail)).sendToTarget();
                return;
            }
            if (mActivity != null) {
                presenter.compressSelectPicture(resultUri);
            }
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // Without result data the camera wrote to the EXTRA_OUTPUT Uri, so the file from
            // openCamera is used.
            if (data == null) {
                presenter.dealWithPicture(tempPhotoFile);
            } else {
                SytarenDialogUtil.show("图片压缩中...");
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    presenter.dealWithPicture(tempPhotoFile);
                } else {
                    if (mActivity != null) {
                        // Some camera apps return only a small Bitmap under "data"; it is saved to
                        // a new file and that file is sent, and any other extras fall back to the
                        // file from openCamera.
                        Object data1 = bundle.get("data");
                        if (data1 instanceof Bitmap) {
                            File file = BitmapCompressUtils.saveImageFile(mActivity, (Bitmap) data1);
                            if (file != null) {
                                L.p(TAG, "file:" + file.getAbsolutePath());
                            }
                            presenter.dealWithPicture(file);
                        } else {
                            presenter.dealWithPicture(tempPhotoFile);
                        }
                    }
                }
            }
        }
    }
}
