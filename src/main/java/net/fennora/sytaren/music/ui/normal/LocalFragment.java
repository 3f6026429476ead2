/*
 * Shows the device's local audio either as one flat list of tracks or grouped into albums,
 * switching between the two from a pop-up menu and saving the choice in shared preferences. After
 * the base class builds the layout, lazyLoadInfo starts a storage-permission check, and a granted
 * result creates the presenter. initSuccess then asks the presenter for albums and tracks, which
 * come back through getLocalInfoSuccess or getLocalInfoError to refill albumList and audioList,
 * the lists behind the two adapters. Taps on tracks or albums either hand playback to the
 * presenter or open MusicListFragment through ActivityBridge. EventBus string events redraw the
 * track list.
 */
package net.fennora.sytaren.music.ui.normal;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.adapter.LocalAdapter;
import net.fennora.sytaren.music.adapter.MusicListAdapter;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.presenter.LocalPresenter;
import net.fennora.sytaren.music.view.AudioInfoListener;
import net.fennora.sytaren.music.view.ILocal;
import net.fennora.sytaren.music.view.ILocalPresenter;
import net.fennora.sytaren.music.view.LocalItemListener;
import net.fennora.sytaren.music.widget.PlayBall;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.PermissionUtils;
import net.fennora.sytaren.utils.ScreenUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @desc ：本地音频列表
 */
public final class LocalFragment extends MusicBaseFragment implements ILocal, LocalItemListener, AudioInfoListener {

    /**
     * Shown by getLocalInfoError and hidden by getLocalInfoSuccess, even when the returned lists
     * are empty.
     */
    private TextView tvNoData;

    private LinearLayout ll_local_title;
    private ImageView vBack;
    private RelativeLayout rl_back;

    private PlayBall vPlayBall;
    /**
     * Visible while storage permission is missing; onResume re-runs initSuccess while it is
     * showing, so returning from the settings screen checks the permission again.
     */
    private ViewGroup vNoPermission;

    private TextView vTitle;
    private View vLine;

    private RelativeLayout rl_root;
    /**
     * Album (folder) view backed by adapter and albumList; showFiles and showFolders keep exactly
     * one of the two lists visible.
     */
    private ListView lv_local;
    /**
     * Flat track view backed by adapter_all_file and audioList.
     */
    private ListView lv_local_all_file;
    /**
     * Full-area layer shown behind the pop-up menu; a tap on it closes the menu.
     */
    private RelativeLayout rl_menu_block;
    private LinearLayout ll_menu;
    private LinearLayout ll_file_list, ll_folder_list, ll_scan;
    private RelativeLayout rl_error;
    private ImageView img_player_list_more;
    private ImageView vTriangle;
    private ImageView vMusicList;
    private ImageView vMusicFolder;
    private TextView vMusicListText;
    private TextView vMusicFolderText;
    private LocalAdapter adapter;
    private MusicListAdapter adapter_all_file;
    /**
     * Null until storage permission is granted, and set back to null in onDestroyView, so every
     * use below checks it first.
     */
    private ILocalPresenter presenter;
    /**
     * Handed to the adapters once in initView and later refilled in place with clear and addAll,
     * so the adapters keep seeing the same list objects.
     */
    private List<AudioAlbum> albumList = new ArrayList<>();
    private List<AudioInfo> audioList = new ArrayList<>();

    @Override
    public int getRangeView() {
        return R.layout.fragment_music_local;
    }

    /**
     * Builds a pressed and a normal background for one row of the three-row menu. Position 0
     * rounds the top corners, 1 rounds none, and any other value rounds the bottom corners, each
     * with a 4dp radius. RoundRectShape takes four x/y pairs starting at top-left and going
     * clockwise, so the first four values are the two top corners.
     */
    private Drawable getItemDrawable(int viewPosition) {
        Drawable itemDrawable;
        StateListDrawable listDrawable = new StateListDrawable();
        int i = ScreenUtils.dp2px(getContext(), 4);
        float[] outerRadii = new float[]{i, i, i, i, 0, 0, 0, 0};
        float[] normalRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        float[] downRadii = new float[]{0, 0, 0, 0, i, i, i, i};
        RoundRectShape shape;
        if (viewPosition == 0) {
            shape = new RoundRectShape(outerRadii, null, null);
        } else if (viewPosition == 1) {
            shape = new RoundRectShape(normalRadii, null, null);
        } else {
            shape = new RoundRectShape(downRadii, null, null);
        }
        itemDrawable = new ShapeDrawable(shape);
        ((ShapeDrawable) itemDrawable).getPaint().setColor(ContextCompat.getColor(getContext(), R.color.C_Pop_Bg));
        ((ShapeDrawable) itemDrawable).getPaint().setStyle(Paint.Style.FILL);
        // A negative state id matches when the view is not pressed, so this entry gives the
        // C_Pop_Bg fill.
        listDrawable.addState(new int[]{-android.R.attr.state_pressed}, itemDrawable);
        // A second ShapeDrawable with its own Paint carries the pressed colour; only the
        // unchanging shape is shared.
        itemDrawable = new ShapeDrawable(shape);
        ((ShapeDrawable) itemDrawable).getPaint().setColor(ContextCompat.getColor(getContext(), R.color.C_Pop_Bg_Down));
        ((ShapeDrawable) itemDrawable).getPaint().setStyle(Paint.Style.FILL);
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, itemDrawable);
        return listDrawable;
    }

    /**
     * Binds each adapter to its shared list, and both ListViews share one scroll listener. The
     * method ends with _onResume so the play ball and the track list are refreshed as soon as the
     * views exist.
     */
    @Override
    public void initView(View root) {
        vTitle = root.findViewById(R.id.tv_player_list_title);
        vLine = root.findViewById(R.id.view_divide);
        rl_root = root.findViewById(R.id.rl_root);
        lv_local = root.findViewById(R.id.lv_local);
        lv_local_all_file = root.findViewById(R.id.lv_local_all_file);
        tvNoData = root.findViewById(R.id.tv_no_data);
        tvNoData.setText(R.string.local_no_data);
        ll_local_title = root.findViewById(R.id.ll_local_title);
        rl_back = root.findViewById(R.id.rl_back);
        rl_back.setOnClickListener(mSingleClickListener);
        vBack = root.findViewById(R.id.img_back);
        ll_local_title.setVisibility(View.VISIBLE);
        rl_menu_block = root.findViewById(R.id.rl_menu_block);
        rl_menu_block.setOnClickListener(mSingleClickListener);
        ll_menu = root.findViewById(R.id.ll_menu);
        ll_menu.setOnClickListener(mSingleClickListener);
        ll_file_list = root.findViewById(R.id.ll_file_list);
        ll_file_list.setBackground(getItemDrawable(0));
        ll_file_list.setOnClickListener(mSingleClickListener);
        ll_folder_list = root.findViewById(R.id.ll_folder_list);
        ll_folder_list.setBackground(getItemDrawable(1));
        ll_folder_list.setOnClickListener(mSingleClickListener);
        ll_scan = root.findViewById(R.id.ll_scan);
        ll_scan.setBackground(getItemDrawable(2));
        ll_scan.setOnClickListener(mSingleClickListener);
        rl_error = root.findViewById(R.id.rl_error);
        rl_error.setVisibility(View.GONE);
        adapter = new LocalAdapter(context, albumList, true);
        adapter.setListener(this);
        lv_local.setAdapter(adapter);
        adapter_all_file = new MusicListAdapter(context, audioList, true);
        adapter_all_file.setAudioInfoListener(this);
        lv_local_all_file.setAdapter(adapter_all_file);
        img_player_list_more = root.findViewById(R.id.img_player_list_more);
        img_player_list_more.setOnClickListener(mSingleClickListener);
        vTriangle = root.findViewById(R.id.v_triangle);
        vPlayBall = root.findViewById(R.id.play_ball);
        vNoPermission = root.findViewById(R.id.ll_no_permission);
        root.findViewById(R.id.tv_setting).setOnClickListener(mSingleClickListener);
        vMusicList = root.findViewById(R.id.iv_music_list);
        vMusicFolder = root.findViewById(R.id.iv_music_folder);
        vMusicListText = root.findViewById(R.id.tv_music_list);
        vMusicFolderText = root.findViewById(R.id.tv_music_folder);
        lv_local_all_file.setOnScrollListener(mOnListViewScrollChangedListener);
        lv_local.setOnScrollListener(mOnListViewScrollChangedListener);
        _onResume();
    }


    /**
     * One listener serves every clickable view in the page and dispatches on the view id.
     */
    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener(100) {
        @Override
        public void onSingleClick(View view) {
            if (view.getId() == R.id.ll_scan) {
                if (context != null && presenter != null) {
                    // The loading dialog appears only when a presenter exists, matching the guard
                    // below that decides whether a rescan runs.
                    showLoadingDialog(context.getResources().getString(R.string.music_local_scanning), rl_root);
                }
                // presenter is only created once storage permission is granted. The scan row can be
                // tapped before that, so the scan is skipped then.
                if (presenter != null) {
                    presenter.againGetLocalAudioAlbum(getContext());
                }
                hideMenu();
            } else if (view.getId() == R.id.rl_menu_block) {
                hideMenu();
                resetClickTime();
            } else if (view.getId() == R.id.ll_file_list) {
                showFiles();
                hideMenu();
            } else if (view.getId() == R.id.ll_folder_list) {
                showFolders();
                hideMenu();
            } else if (view.getId() == R.id.img_player_list_more) {
                showMenu(view);
                resetClickTime();
            } else if (view.getId() == R.id.rl_back) {
                mActivity.onBackPressed();
            } else if (view.getId() == R.id.tv_setting) {
                // tv_setting sits in the no-permission panel; after the user comes back from
                // settings, onResume runs initSuccess again.
                PermissionUtils.skipSetting(mActivity);
            }
        }
    };

    /**
     * Switches to the flat track list, highlights its tab with the theme's focus colour and stores
     * the mode, which initSuccess reads back on the next load.
     */
    private void showFiles() {
        lv_local_all_file.setVisibility(View.VISIBLE);
        lv_local.setVisibility(View.GONE);

        final Theme theme = ThemeManager.get().getPhoneTheme();
        vMusicList.setSelected(true);
        vMusicListText.setTextColor(theme.color(R.color.C_Text_Focus));
        vMusicFolder.setSelected(false);
        vMusicFolderText.setTextColor(theme.color(R.color.C_Text_Main));

        if (context != null) {
            SpUtil.put(context, "SP_MUSIC_LOCAL_LIST_TYPE", "SP_MUSIC_LOCAL_LIST_TYPE_FILES");
        }
    }

    /**
     * Mirror of showFiles for the album list; it stores the FOLDERS value under the same key.
     */
    private void showFolders() {
        lv_local_all_file.setVisibility(View.GONE);
        lv_local.setVisibility(View.VISIBLE);

        final Theme theme = ThemeManager.get().getPhoneTheme();
        vMusicList.setSelected(false);
        vMusicListText.setTextColor(theme.color(R.color.C_Text_Main));
        vMusicFolder.setSelected(true);
        vMusicFolderText.setTextColor(theme.color(R.color.C_Text_Focus));

        if (context != null) {
            SpUtil.put(context, "SP_MUSIC_LOCAL_LIST_TYPE", "SP_MUSIC_LOCAL_LIST_TYPE_FOLDERS");
        }
    }

    /**
     * Centres the triangle under the tapped view so that it overlaps the view's bottom edge by
     * 6dp. The menu's right edge is then put 8dp right of the triangle's right edge. Example at
     * 2px per dp: view x=600 and width 40 give centre 620; a 20px triangle sits at x=610; a 200px
     * menu gets x = 610 - 180 + 16 = 446, so its right edge is at 646.
     */
    private void showMenu(View view) {
        rl_menu_block.setVisibility(View.VISIBLE);
        ll_menu.setVisibility(View.VISIBLE);
        vTriangle.setVisibility(View.VISIBLE);
        vTriangle.setX(view.getX() + view.getWidth() / 2.f - vTriangle.getWidth() / 2.f);
        // For img_play_more the title bar height is added as well; for an id not listed here the
        // triangle keeps whatever Y it had before.
        if (view.getId() == R.id.img_play_more) {
            vTriangle.setY(view.getY() + ll_local_title.getHeight() + view.getHeight() - ScreenUtils.dp2px(getContext(), 6));
        } else if (view.getId() == R.id.img_player_list_more) {
            vTriangle.setY(view.getY() + view.getHeight() - ScreenUtils.dp2px(getContext(), 6));
        }
        ll_menu.setX(vTriangle.getX() - (ll_menu.getWidth() - vTriangle.getWidth()) + ScreenUtils.dp2px(getContext(), 8));
        ll_menu.setY(vTriangle.getY() + vTriangle.getHeight());
    }

    /**
     * Returns true only when it actually hid the menu, that is when the block was not already
     * INVISIBLE. The null check covers calls made before initView, such as from
     * setUserVisibleHint.
     */
    public boolean hideMenu() {
        if (rl_menu_block != null && rl_menu_block.getVisibility() != View.INVISIBLE) {
            rl_menu_block.setVisibility(View.INVISIBLE);
            ll_menu.setVisibility(View.INVISIBLE);
            vTriangle.setVisibility(View.INVISIBLE);

            return true;
        }
        return false;
    }

    /**
     * Called only from the permission callback in lazyLoadInfo, once access is granted.
     */
    private void initFragment() {
        presenter = new LocalPresenter();
        presenter.init(context, this);
    }


    /**
     * The prompt text depends on the SDK level (Android 13 and later get their own string), and
     * the request uses code 10019 and permission set 16. A granted result creates the presenter
     * and a denied one runs initSuccess to show the no-permission panel. initSuccess is also
     * called straight away without waiting for the callback, and at that point presenter may still
     * be null.
     */
    @Override
    public void lazyLoadInfo() {
        final PermissionCheck.PermissionsCache cache = new PermissionCheck.PermissionsCache(getContext().getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? R.string.please_open_rw_storage_permission_13 : R.string.please_open_rw_storage_permission),
                10019, PermissionCheck.getRequestPermissions(16), hasPermission -> {
            if (hasPermission) {
                initFragment();
            } else {
                initSuccess();
            }
        });
        PermissionCheck.startCheckPermissionRunnable(getActivity(), cache);

        initSuccess();
    }

    /**
     * Without permission it shows the panel and returns early, leaving the list mode alone. With
     * permission it hides the panel, shows the loader and requests albums when a presenter exists,
     * then restores the saved mode. An unknown stored value matches neither branch, so list
     * visibility stays as the layout set it.
     */
    @Override
    public void initSuccess() {
        if (!PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(16))) {
            vNoPermission.setVisibility(View.VISIBLE);
            return;
        } else {
            vNoPermission.setVisibility(View.GONE);
            showLoadingDialog(rl_root);
            if (presenter != null) {
                presenter.getLocalAudioAlbum();
            }
        }
        // The default FILES means a first launch opens the flat track list.
        String type = SpUtil.getString(context, "SP_MUSIC_LOCAL_LIST_TYPE",
                "SP_MUSIC_LOCAL_LIST_TYPE_FILES");
        if (type.equalsIgnoreCase("SP_MUSIC_LOCAL_LIST_TYPE_FILES")) {
            showFiles();
        } else if (type.equalsIgnoreCase("SP_MUSIC_LOCAL_LIST_TYPE_FOLDERS")) {
            showFolders();
        }
    }

    /**
     * Never consumes the back press.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Ignores the album argument and plays the whole flat list from the tapped row, wrapped in a
     * synthetic album named play_all with source local. Tapping the third row, for example, starts
     * playback of audioList at index 2.
     */
    @Override
    public void itemSelect(int position, AudioInfo album) {
        if (presenter != null) {
            AudioAlbum allAlbum = new AudioAlbum();
            allAlbum.setName("play_all");
            allAlbum.setSource("local");
            presenter.playAudio(allAlbum, audioList, position);
        }
    }

    /**
     * Opens the now-playing page and passes the started index under the key position.
     */
    @Override
    public void playSuccess(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        MusicPlayingFragment fragment = new MusicPlayingFragment();
        ActivityBridge.getImpl().addFragment(fragment, bundle);
    }

    /**
     * Dismisses the loader and replaces both lists in place, then tells each adapter to redraw.
     */
    @Override
    public void getLocalInfoSuccess(List<AudioAlbum> dataList, List<AudioInfo> audioInfos) {
        dismissLoadingDialog(rl_root);
        albumList.clear();
        albumList.addAll(dataList);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        audioList.clear();
        audioList.addAll(audioInfos);
        if (adapter_all_file != null) {
            adapter_all_file.notifyDataSetChanged();
        }
        tvNoData.setVisibility(View.GONE);
    }

    /**
     * Empties both lists and asks the presenter to update the now-playing page, then shows the
     * no-data text.
     */
    @Override
    public void getLocalInfoError(int errCode, String errMsg) {
        dismissLoadingDialog(rl_root);
        albumList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        audioList.clear();
        if (adapter_all_file != null) {
            adapter_all_file.notifyDataSetChanged();
        }
        if (presenter != null) {
            presenter.updateMusicPlayingFragment();
        }
        tvNoData.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when there is no presenter, so callers must handle null.
     */
    @Override
    public List<AudioInfo> getAlbumInfosByAlbum(String uniqueKey) {
        if (presenter != null) {
            return presenter.getAudioInfos(uniqueKey);
        }
        return null;
    }

    @Override
    public void itemClick(AudioAlbum album, int position) {
        showMusicList(album);
    }

    @Override
    public void albumClick(AudioAlbum album, int position) {
        showMusicList(album);
    }

    @Override
    public void albumLongClick(AudioAlbum album, int position) {

    }

    /**
     * Called from an adapter row; it anchors the same pop-up menu to that row's view.
     */
    @Override
    public void moreSetting(View view) {
        showMenu(view);
    }

    @Override
    public void playAlbum(AudioAlbum album) {
        if (presenter != null) {
            presenter.playAlbum(album);
        }
    }

    @Override
    public void albumChecked(boolean checked, int pos) {
    }

    /**
     * Does nothing while no albums have loaded.
     */
    @Override
    public void playAll() {
        if (presenter != null && albumList.size() > 0) {
            presenter.playAllAlbum();
        }
    }


    /**
     * Opens the track list of one album, passed as a Parcelable under audioalbum with
     * controllerName set to local.
     */
    private void showMusicList(AudioAlbum album) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("audioalbum", album);
        bundle.putString("controllerName", "local");
        ActivityBridge.getImpl().addFragment(new MusicListFragment(), bundle);
    }

    /**
     * Shows the more button only after the visible list has scrolled past its first row.
     */
    private AbsListView.OnScrollListener mOnListViewScrollChangedListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int i) {

        }

        @Override
        public void onScroll(AbsListView view, int i, int i1, int i2) {
            View c = view.getChildAt(0);
            // Both lists share this listener, so events from the hidden list, or from a list with
            // no children, are ignored and cannot change the button.
            if (view.getVisibility() != View.VISIBLE || c == null) return;
            int firstVisiblePosition = view.getFirstVisiblePosition();
            int top = -c.getTop();
            // Estimates the scroll offset by taking every row to be as tall as the first visible
            // one. Example: rows 100px tall, first visible index 2 and child top -30 give 230,
            // which is more than 100, so the button shows; index 0 with top -50 gives 50, so the
            // button is hidden.
            int position = firstVisiblePosition * c.getHeight() + top;
            if (position > c.getHeight()) {
                img_player_list_more.setVisibility(View.VISIBLE);
            } else {
                img_player_list_more.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Re-checks the play ball visibility and redraws the track list without reloading data.
     */
    @Override
    public void _onResume() {
        super._onResume();
        vPlayBall.checkVisibility();
        if (adapter_all_file != null) {
            adapter_all_file.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (vNoPermission != null && vNoPermission.getVisibility() == View.VISIBLE) {
            initSuccess();
        }
    }

    /**
     * 下载完成或开始播放时刷新文件列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String key) {
        // Any other string is ignored; a match only redraws the existing audioList, for example to
        // update its playing or downloaded state.
        if (EventConstants.DOWNLOAD_COMPLETE.VALUE.equals(key) ||
                EventConstants.MUSIC_START_PLAYING.VALUE.equals(key)) {
            if (adapter_all_file != null) {
                adapter_all_file.notifyDataSetChanged();
            }
        }
    }

    @Override
    public String getSelfTag() {
        return "LocalFragment";
    }

    /**
     * Registers once per instance; the isRegistered check prevents a second registration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Unregisters in onDestroy, matching onCreate rather than the view lifecycle, which is why the
     * event handler checks adapter_all_file for null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Releases the presenter together with the view; the null checks elsewhere depend on it being
     * cleared here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    /**
     * Closes the menu whenever the page is hidden; the super call handles lazy view creation when
     * the page is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            hideMenu();
            return;
        }
    }

    /**
     * Re-tints the views from the new theme; it uses the views without null checks, so it expects
     * initView to have run.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        rl_root.setBackgroundColor(theme.color(R.color.C_Main_BG));

        vTitle.setTextColor(theme.color(R.color.C_Text_Main));
        vLine.setBackgroundColor(theme.color(R.color.C_List_Line));
        Drawable divider = theme.drawable(getContext(), R.drawable.shape_list_item_divider_phone);
        lv_local.setDivider(divider);
        lv_local_all_file.setDivider(divider);

        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }
}
