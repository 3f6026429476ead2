/*
 * Shows the device's local music inside a mirrored music UI. It gates loading on a storage
 * permission check, asks a LocalPresenter to load albums and tracks, and shows the result either
 * as a flat track list or as a folder list. The chosen list mode is saved in shared preferences
 * under "SP_MUSIC_LOCAL_LIST_TYPE". onCreate binds the views and registers on EventBus, and
 * onPostCreate creates the adapters and presenter and starts the permission check. The presenter
 * answers through getLocalInfoSuccess or getLocalInfoError. A lazily inflated popup menu and
 * recognised voice phrases drive the same mode switch, rescan and playback actions, and onDestroy
 * unregisters and releases the presenter.
 */
package net.fennora.sytaren.music.ui.mirror.layer;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.base.mirror.OnTitleActionClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.adapter.MirrorLocalAlbumAdapter;
import net.fennora.sytaren.music.adapter.MirrorLocalAudioAdapter;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.presenter.LocalPresenter;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.view.AudioInfoListener;
import net.fennora.sytaren.music.view.ILocal;
import net.fennora.sytaren.music.view.ILocalPresenter;
import net.fennora.sytaren.music.view.LocalItemListener;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DynamicPermissionManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.PermissionUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalMusicLayer extends MusicChildLayer implements ILocal, LocalItemListener, AudioInfoListener {
  /**
   * Argument key: when it is true and the context is an Activity, back finishes the whole Activity
   * instead of letting the layer stack handle it.
   */
  public static final String KEY_BACK_FINISH = "KEY_BACK_FINISH";
  /**
   * Created in onPostCreate and set to null in onDestroy, so callbacks that can arrive before or
   * after that window check it for null.
   */
  private ILocalPresenter presenter;

  private MirrorLocalAlbumAdapter albumAdapter;
  private MirrorLocalAudioAdapter audioAdapter;

  private MirrorCommonEmptyView vEmptyView;
  private MirrorLoadingView vLoadingView;
  private ViewGroup vNoPermission;
  /**
   * Only one of the two lists is shown at a time: lv_local holds albums (folders) and
   * lv_local_all_file holds every track.
   */
  private ListView lv_local, lv_local_all_file;
  private ViewStub vMenuStub;
  /**
   * Stays null until showMenu first inflates vMenuStub, which is why hideMenu,
   * refreshMenuViewTheme and the voice handlers test it before use.
   */
  private View vMenuView;
  private TextView tvPermissionDesc, tvSetting;
  /**
   * Set by onActivityResume and run at most once, on the next successful load in
   * getLocalInfoSuccess, then cleared. A load error leaves it pending.
   */
  private Runnable mWaitResumeRunnable;

  private LayerStandardTitleView vTitleView;

  @Override
  public int getLayoutId() {
    return R.layout.fragment_music_local_mirror;
  }

  @Override
  public String TAG() {
    return "LocalMusicLayer";
  }

  @Override
  public void onCreate(View view) {
    super.onCreate(view);
    // EventBus throws if an already registered subscriber registers again, so the check keeps a
    // repeated onCreate safe.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    // initView must come first because initParams writes into tvPermissionDesc, which initView
    // looks up.
    initView(view);
    initParams();
  }

  private void initParams() {
    Context context = getContext();
    String permissionDesc;
    // An Activity host gets the plain wording and any other context gets the mirror wording.
    // Within each, API 33 (TIRAMISU) and later select the separate storage message.
    if (context instanceof Activity) {
      permissionDesc = context.getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? R.string.view_need_storage_13_permission : R.string.view_need_storage_permission);
    } else {
      permissionDesc = context.getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? R.string.view_need_storage_13_permission_mirror : R.string.view_need_storage_permission_mirror);
    }
    tvPermissionDesc.setText(permissionDesc);
  }

  @Override
  public boolean onBackPressed() {
    Context context = getContext();
    if (context instanceof Activity) {
      Bundle bundle = getArguments();
      // A missing bundle or a false flag falls through to the default back handling of the parent
      // layer.
      if (bundle != null && bundle.getBoolean(KEY_BACK_FINISH)) {
        ((Activity) context).finish();
        return true;
      }
    }
    return super.onBackPressed();
  }

  @Override
  public String[] getBizTypes() {
    return new String[]{"localmusic_home"};
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(String events) {
    // Both events can change which track is marked, so the track list is redrawn and scrolled to
    // the playing track's current position.
    if (EventConstants.DOWNLOAD_COMPLETE.VALUE.equals(events) || EventConstants.MUSIC_START_PLAYING.VALUE.equals(events)) {
      if (audioAdapter != null) {
        audioAdapter.notifyDataSetChanged();
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
          lv_local_all_file.setSelection(musicPlaying.getCurrentPosition());
        }
      }
    }
  }

  public void initView(View view) {
    vTitleView = view.findViewById(R.id.title_view);
    vEmptyView = view.findViewById(R.id.empty_view);
    vLoadingView = view.findViewById(R.id.loading_view);
    vNoPermission = view.findViewById(R.id.ll_no_permission);
    tvSetting = view.findViewById(R.id.tv_setting);
    // The shared click listener is a field initialised at construction, so it is already non-null
    // when initView runs.
    tvSetting.setOnClickListener(mSingleClickListener);

    lv_local = view.findViewById(R.id.lv_local);
    lv_local_all_file = view.findViewById(R.id.lv_local_all_file);

    tvPermissionDesc = view.findViewById(R.id.tv_permission_desc);
    vTitleView.setOnTitleActionClickListener(mMoreClickListener);
    if (Config.isSdk()) {
      vTitleView.setTitleOpenDebugLayer(true);
    }
    vMenuStub = view.findViewById(R.id.view_stub_menu);
  }

  private OnTitleActionClickListener mMoreClickListener = view -> moreSetting(view);

  /**
   * Dispatches purely by view id, so the menu rows, the shadow, the back views and the settings
   * button can all share this one instance.
   */
  private OnSingleClickListener mSingleClickListener = new OnSingleClickListener(100) {
    @Override
    public void onSingleClick(View v) {
      if (v.getId() == R.id.ll_scan) {
        hideMenu();
        // The global loading overlay shown here is dismissed by getLocalInfoSuccess or
        // getLocalInfoError when the presenter's reload answers.
        MirrorLoadingUtils.show(LocalMusicLayer.this.getContext());
        presenter.againGetLocalAudioAlbum(LocalMusicLayer.this.getContext());
      } else if (v.getId() == R.id.v_menu_shadow) {
        hideMenu();
        resetClickTime();
      } else if (v.getId() == R.id.ll_file_list) {
        hideMenu();
        showFiles();
      } else if (v.getId() == R.id.ll_folder_list) {
        hideMenu();
        showFolders();
      } else if (v.getId() == R.id.rl_back) {
        LayerManager.get().pressMirrorBack();
      } else if (v.getId() == R.id.tv_setting) {
        PermissionUtils.skipSetting(LocalMusicLayer.this.getContext());
      } else if (v.getId() == R.id.img_back) {
        LayerManager.get().pressMirrorBack();
      }
    }
  };

  private void hideMenu() {
    if (vMenuView != null) {
      vMenuView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onPostCreate() {
    super.onPostCreate();
    // The adapters exist only from here on. onResume and the presenter callbacks rely on this
    // having run before them.
    albumAdapter = new MirrorLocalAlbumAdapter(getContext());
    albumAdapter.setListener(this);
    lv_local.setAdapter(albumAdapter);
    audioAdapter = new MirrorLocalAudioAdapter(getContext());
    audioAdapter.setAudioInfoListener(this);
    lv_local_all_file.setAdapter(audioAdapter);
    presenter = new LocalPresenter();
    presenter.init(getContext(), this);

    // Loading waits for runOnEasyConnect and then for the check with code 16. Only a grant
    // initialises the audio list and calls initSuccess, and a denial changes no view here.
    OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(() -> {
      PermissionCheck.startCheckPermission(16, hasPermission -> {
        if (hasPermission) {
          MusicUtils.checkInitLocalAudioList();
          initSuccess();
          DynamicPermissionManager.getManager().notifyPermissionGrant(16);
        }
      });
    });
  }

  @Override
  public void initSuccess() {
    // The permission is checked again here because onActivityResume also calls this method without
    // going through the check above. Without permission, the title action is hidden and the
    // settings panel shown. With permission, the loading view is shown and albums are requested.
    if (!PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(16))) {
      vTitleView.setActionVisibility(View.GONE);
      vNoPermission.setVisibility(View.VISIBLE);
    } else {
      vTitleView.setActionVisibility(View.VISIBLE);
      vNoPermission.setVisibility(View.GONE);
      vLoadingView.setVisibility(View.VISIBLE);
      if (presenter != null) {
        presenter.getLocalAudioAlbum();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Returning to the screen redraws the track list so its playing marks match any change made
    // while it was hidden.
    if (lv_local_all_file.getVisibility() == View.VISIBLE) {
      audioAdapter.notifyDataSetChanged();
    }
    // Nothing is done unless the no-permission panel was showing and the permission is now
    // granted.
    if (vNoPermission.getVisibility() != View.VISIBLE || !PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(16))) {
      return;
    }
    if (presenter != null) {
      // permission was granted while away, reload
      presenter.init(getContext(), LocalMusicLayer.this);
    }
  }

  /**
   * Acts only while the no-permission panel is visible. If the permission is still missing,
   * initSuccess keeps the panel and the runnable waits for a later successful load.
   */
  public void onActivityResume(Runnable runnable) {
    if (vNoPermission.getVisibility() == View.VISIBLE) {
      mWaitResumeRunnable = runnable;
      initSuccess();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    if (presenter != null) {
      presenter.destroy();
      presenter = null;
    }
  }

  @Override
  public void getLocalInfoSuccess(List<AudioAlbum> result, List<AudioInfo> infos) {
    vEmptyView.setVisibility(View.GONE);
    vLoadingView.setVisibility(View.GONE);
    MirrorLoadingUtils.dismiss();
    if (mWaitResumeRunnable != null) {
      mWaitResumeRunnable.run();
      mWaitResumeRunnable = null;
    }
    String string = SpUtil.getString(getContext(), "SP_MUSIC_LOCAL_LIST_TYPE", "SP_MUSIC_LOCAL_LIST_TYPE_FILES");
    if (string.equalsIgnoreCase("SP_MUSIC_LOCAL_LIST_TYPE_FILES")) {
      lv_local_all_file.setVisibility(View.VISIBLE);
      lv_local.setVisibility(View.GONE);
    } else {
      lv_local_all_file.setVisibility(View.GONE);
      lv_local.setVisibility(View.VISIBLE);
    }
    audioAdapter.setData(infos);
    albumAdapter.setData(result);
  }

  @Override
  public void getLocalInfoError(int errorWhere, String error) {
    vLoadingView.setVisibility(View.GONE);
    MirrorLoadingUtils.dismiss();
    albumAdapter.setData(null);
    albumAdapter.notifyDataSetChanged();
    audioAdapter.setData(null);
    audioAdapter.notifyDataSetChanged();
    if (presenter != null) {
      presenter.updateMusicPlayingFragment();
    }
    vEmptyView.setContent(R.string.local_no_data, 3);
    lv_local_all_file.setVisibility(View.GONE);
    lv_local.setVisibility(View.GONE);
  }

  @Override
  public void itemClick(AudioAlbum audioAlbum, int position) {
    showMusicList(audioAlbum);
  }

  @Override
  public void itemSelect(int position, AudioInfo audioInfo) {
    // A null presenter means the layer is destroyed or not yet set up, so the tap is ignored.
    if (presenter == null) {
      return;
    }
    // A synthetic album named "play_all" with source "local" is passed with the adapter's full
    // track list and the tapped position, so playback starts at that track and continues through
    // the list.
    AudioAlbum audioAlbum = new AudioAlbum();
    audioAlbum.setName("play_all");
    audioAlbum.setSource("local");
    presenter.playAudio(audioAlbum, audioAdapter.getData(), position);
  }

  @Override
  public void albumClick(AudioAlbum audioAlbum, int position) {
    showMusicList(audioAlbum);
  }

  @Override
  public void albumChecked(boolean checked, int position) {
  }

  @Override
  public void albumLongClick(AudioAlbum audioAlbum, int position) {
  }

  @Override
  public void playSuccess(int index) {
    // The played index is passed as "position" to the newly added playing layer.
    Bundle bundle = new Bundle();
    bundle.putInt("position", index);
    getLayerManager().add(new MusicPlayingLayer(), bundle);
  }

  @Override
  public List<AudioInfo> getAlbumInfosByAlbum(String album) {
    return presenter != null ? presenter.getAudioInfos(album) : null;
  }

  @Override
  public void playAlbum(AudioAlbum audioAlbum) {
    if (presenter != null) {
      presenter.playAlbum(audioAlbum);
    }
  }

  @Override
  public void playAll() {
    // Emptiness is judged by the album list, not the track list. Without a presenter or albums, a
    // toast is shown and nothing plays.
    if (presenter == null || albumAdapter.getData() == null || albumAdapter.getData().isEmpty()) {
      MToast.show(getContext(), R.string.empty_music_list);
      return;
    }
    presenter.playAllAlbum();
  }

  @Override
  public List<String> getMvwWords() {
    // Phrases handed to the voice wake-up layer. The last two are the ones EXIT_MUSIC matches in
    // mvwSuccess.
    return Arrays.asList(new String[]{"开始播放", "播放全部", "打开播放页面", "退出音乐", "关闭音乐"});
  }

  @Override
  public String getStatFriendlyName() {
    return TAG();
  }

  @Override
  public void moreSetting(View v) {
    // The menu is offered only with the storage permission. Otherwise a toast names the
    // permission, choosing the API 33 wording on newer systems.
    if (PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(16))) {
      showMenu();
    } else {
      MToast.show(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? R.string.please_open_rw_storage_permission_on_phone_13 : R.string.please_open_rw_storage_permission_on_phone);
    }
  }

  /**
   * Does nothing before the menu is first inflated. showMenu calls it each time the menu opens, so
   * a theme change made while the menu did not exist still reaches it.
   */
  private void refreshMenuViewTheme(Theme theme) {
    if (vMenuView != null) {
      View llMenu = vMenuView.findViewById(R.id.ll_menu);
      View llFileList = vMenuView.findViewById(R.id.ll_file_list);
      ImageView ivMusicList = vMenuView.findViewById(R.id.iv_music_list);
      TextView tvMusicList = vMenuView.findViewById(R.id.tv_music_list);

      View llFolderList = vMenuView.findViewById(R.id.ll_folder_list);
      ImageView ivMusicFolder = vMenuView.findViewById(R.id.iv_music_folder);
      TextView tvMusicFolder = vMenuView.findViewById(R.id.tv_music_folder);

      View llScan = vMenuView.findViewById(R.id.ll_scan);
      ImageView ivScan = vMenuView.findViewById(R.id.iv_scan);
      TextView tvFolderScan = vMenuView.findViewById(R.id.tv_folder_scan);

      llMenu.setBackground(theme.drawable(getContext(), R.drawable.theme_ll_menu));

      llFileList.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_list_item_bg2));
      ivMusicList.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_pop_ic_list));
      tvMusicList.setTextColor(theme.colorStateList(R.color.theme_color_local_music_menu));

      llFolderList.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_list_item_bg2));
      ivMusicFolder.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_pop_ic_folder));
      tvMusicFolder.setTextColor(theme.colorStateList(R.color.theme_color_local_music_menu));

      llScan.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_list_item_bg2));
      ivScan.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_pop_ic_refresh));
      tvFolderScan.setTextColor(theme.colorStateList(R.color.theme_color_local_music_menu));
    }
  }

  private void showFiles() {
    lv_local.setVisibility(View.GONE);
    // Visibility is decided by the album data even though the track list is shown, and the mode is
    // saved either way so the next load opens in it.
    if (presenter == null || albumAdapter.getData() == null || albumAdapter.getData().isEmpty()) {
      lv_local_all_file.setVisibility(View.GONE);
    } else {
      lv_local_all_file.setVisibility(View.VISIBLE);
    }
    SpUtil.put(getContext(), "SP_MUSIC_LOCAL_LIST_TYPE", "SP_MUSIC_LOCAL_LIST_TYPE_FILES");
  }

  private void showFolders() {
    lv_local_all_file.setVisibility(View.GONE);
    // Mirrors showFiles: the folder list is shown only when there is album data, and the folder
    // mode is saved regardless.
    if (presenter == null || albumAdapter.getData() == null || albumAdapter.getData().isEmpty()) {
      lv_local.setVisibility(View.GONE);
    } else {
      lv_local.setVisibility(View.VISIBLE);
    }
    SpUtil.put(getContext(), "SP_MUSIC_LOCAL_LIST_TYPE", "SP_MUSIC_LOCAL_LIST_TYPE_FOLDERS");
  }

  private void showMenu() {
    // A ViewStub can be inflated only once because it removes itself from the hierarchy, so the
    // inflated view is kept and reused.
    if (vMenuView == null) {
      vMenuView = vMenuStub.inflate();
    }
    if (vMenuView != null) {
      View vMenuShadow = vMenuView.findViewById(R.id.v_menu_shadow);
      View llFileList = vMenuView.findViewById(R.id.ll_file_list);
      View llFolderList = vMenuView.findViewById(R.id.ll_folder_list);
      View llScan = vMenuView.findViewById(R.id.ll_scan);
      // Under this Config flag the scan row is hidden, but it still gets the listener below.
      if(Config.isFord()){
        llScan.setVisibility(View.GONE);
      }
      vMenuShadow.setOnClickListener(mSingleClickListener);
      llFileList.setOnClickListener(mSingleClickListener);
      llFolderList.setOnClickListener(mSingleClickListener);
      llScan.setOnClickListener(mSingleClickListener);
      // Marks the row of the saved mode as selected. Any other stored value leaves both rows'
      // selection as it was.
      String string = SpUtil.getString(getContext(), "SP_MUSIC_LOCAL_LIST_TYPE", "SP_MUSIC_LOCAL_LIST_TYPE_FILES");
      if (string.equalsIgnoreCase("SP_MUSIC_LOCAL_LIST_TYPE_FILES")) {
        llFileList.setSelected(true);
        llFolderList.setSelected(false);
      } else if (string.equalsIgnoreCase("SP_MUSIC_LOCAL_LIST_TYPE_FOLDERS")) {
        llFileList.setSelected(false);
        llFolderList.setSelected(true);
      }
      refreshMenuViewTheme(ThemeManager.get().getTheme(getContext()));
      vMenuView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Opens the track list of one album, passing the album and the controller name "local".
   */
  private void showMusicList(AudioAlbum audioAlbum) {
    Bundle bundle = new Bundle();
    bundle.putParcelable("audioalbum", audioAlbum);
    bundle.putString("controllerName", "local");
    getFragmentLayerManager().add(new LocalMusicListLayer(), bundle);
  }

  /**
   * All patterns are used with matches(), so the whole recognised text must match, not just
   * contain the phrase.
   */
  protected static final Pattern POP_SOURCE = Pattern.compile("(选择来源)|(三个点)|(三点)");
  protected static final Pattern POP_ITEM_SONG_LISG = Pattern.compile("(歌曲列表)");
  protected static final Pattern POP_ITEM_FOLDER = Pattern.compile("(文件夹)");
  protected static final Pattern POP_ITEM_SCAN = Pattern.compile("(扫描歌曲)");
  protected static final Pattern GO_SETTING = Pattern.compile("(去设置)");
  private static final Pattern EXIT_MUSIC = Pattern.compile("(退出|关闭)音乐");

  @Override
  public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
    L.e(TAG(), "text === " + text);
    if (TextUtils.isEmpty(text)) return false;
    // Exit is checked first: if original playback is active, it is paused ("qplay" tracks through
    // QQMusicApi, others through the player), then back is performed.
    if (EXIT_MUSIC.matcher(text).matches()) {
      MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
      if (playing != null && MusicPlayerStatusManager.isOriginalPlaying()) {
        if ("qplay".equals(playing.getCurrentMusicType())) {
          QQMusicApi.getInstance(getContext()).pause("ASR");
        } else {
          playing.playPause("ASR");
        }
      }
      // Posting runs the back action on the view's thread after this handler has returned true.
      vTitleView.post(() -> vTitleView.performBack());
      return true;
    } else if (PATTERN_PLAY_ALL.matcher(text).matches() || PATTERN_BEGIN_PLAY.matcher(text).matches()) {
      playAll();
      return true;
    } else if (POP_SOURCE.matcher(text).matches()) {
      vTitleView.post(() -> vTitleView.performAction());
      return true;
    } else if (POP_ITEM_SONG_LISG.matcher(text).matches()) {
      // Menu-row commands act only while the menu is open, but they still return true, so the
      // phrase is consumed either way.
      if (vMenuView != null && vMenuView.getVisibility() == View.VISIBLE) {
        CBThreadPoolExecutor.runOnMainThread(() -> mSingleClickListener.onSingleClick(vMenuView.findViewById(R.id.ll_file_list)));
      }
      return true;
    } else if (POP_ITEM_FOLDER.matcher(text).matches()) {
      if (vMenuView != null && vMenuView.getVisibility() == View.VISIBLE) {
        CBThreadPoolExecutor.runOnMainThread(() -> mSingleClickListener.onSingleClick(vMenuView.findViewById(R.id.ll_folder_list)));
      }
      return true;
    } else if (POP_ITEM_SCAN.matcher(text).matches()) {
      if (vMenuView != null && vMenuView.getVisibility() == View.VISIBLE) {
        CBThreadPoolExecutor.runOnMainThread(() -> mSingleClickListener.onSingleClick(vMenuView.findViewById(R.id.ll_scan)));
      }
      return true;
    } else if (GO_SETTING.matcher(text).matches()) {
      // The settings button is clicked only when the permission is missing, because that is when
      // it is shown.
      if (!PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(16))) {
        tvSetting.post(() -> tvSetting.performClick());
      }
      return true;
    }
    // Any unmatched text is passed to the parent's handling.
    return super.mvwSuccess(text, interceptor);
  }

  @Override
  public void onThemeChanged(Theme theme) {
    // Views from initView are themed directly, while the adapters are null-checked because a theme
    // change can arrive before onPostCreate creates them.
    super.onThemeChanged(theme);

    vEmptyView.onThemeChanged(theme);
    vLoadingView.onThemeChanged(theme);
    tvPermissionDesc.setTextColor(theme.color(R.color.c_t5));
    tvSetting.setTextColor(theme.color(R.color.c_t3));
    tvSetting.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_setting_music));

    if (audioAdapter != null) {
      audioAdapter.notifyDataSetChanged();
    }
    if (albumAdapter != null) {
      albumAdapter.notifyDataSetChanged();
    }
    refreshMenuViewTheme(theme);
  }

}
