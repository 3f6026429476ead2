/*
 * Handles the folder list JSON returned by the query started in VirtualScreenRootSplitMirror$20.
 * Only the first parsed folder is used; its title, id and type go into a bundle for
 * QQMusicListLayer or QQMusicFragmentLayer. With subscribe set, the folder is first passed to
 * access$22600 on the mirror. The list is then shown inside an open QQ music layer, or, when a
 * different music layer is on top, by replacing the whole stack. Without subscribe, a non-null
 * first folder always makes the QQ music layer replace the whole stack.
 */
package net.fennora.sytaren.mirror;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicHomeLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicListLayer;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.utils.GsonUtils;

class VirtualScreenRootSplitMirror$21 implements QQMusicApi.DataReceiveListener {
                     final VirtualScreenRootSplitMirror mirror;
                     final boolean subscribe;

                     VirtualScreenRootSplitMirror$21(VirtualScreenRootSplitMirror mirror, boolean subscribe) {
                         this.mirror = mirror;
                         this.subscribe = subscribe;
                     }

                     @Override
                     public void onReceive(boolean isSuccess, String json) {
                         // isSuccess is not read. A null or empty parsed list, or a null first
                         // entry, ends the callback with no change to the UI.
                         List<Data.FolderInfo> list = (List<Data.FolderInfo>) GsonUtils.fromJson(json, (new TypeToken<List<Data.FolderInfo>>() {
                         }).getType());
                         if (list != null && !list.isEmpty()) {
                             Data.FolderInfo infoListBean = list.get(0);
                             if (infoListBean != null) {
                                 if (this.subscribe) {
                                     VirtualScreenRootSplitMirror.access$22600(this.mirror, infoListBean);
                                 }

                                 Bundle bundle = new Bundle();
                                 bundle.putString("title", infoListBean.getMainTitle());
                                 bundle.putString("id", infoListBean.getId());
                                 bundle.putInt("type", infoListBean.getType());
                                 if (this.subscribe) {
                                     // When the QQ music layer is already on top, the list is
                                     // added over its home page or replaces any other inner page.
                                     // The return then skips the stack-wide replace below.
                                     if (LayerManager.get().getTop() instanceof QQMusicFragmentLayer) {
                                         QQMusicFragmentLayer qqMusicFragmentLayer = (QQMusicFragmentLayer) LayerManager.get().getTop();
                                         boolean homeOnTop = qqMusicFragmentLayer.getFragmentLayerManager().getTop() instanceof QQMusicHomeLayer;
                                         LayerManagerImpl fragmentLayerManager = qqMusicFragmentLayer.getFragmentLayerManager();
                                         if (homeOnTop) {
                                             fragmentLayerManager.add(new QQMusicListLayer(), bundle);
                                         } else {
                                             fragmentLayerManager.replace(new QQMusicListLayer(), bundle);
                                         }
                                         return;
                                     }
                                     // With subscribe set, the stack is replaced only when an
                                     // Xmly, playing, local or radio music layer is on top. With
                                     // any other top layer, the display is left as it is.
                                     if (!(LayerManager.get().getTop() instanceof XmlyMusicFragmentLayer)
                                             && !(LayerManager.get().getTop() instanceof MusicPlayingLayer)
                                             && !(LayerManager.get().getTop() instanceof LocalMusicFragmentLayer)
                                             && !(LayerManager.get().getTop() instanceof RadioMusicFragmentLayer)
                                             && !(LayerManager.get().getTop() instanceof MusicPlayingLayer)) {
                                         return;
                                     }
                                 }
                                 // The page key makes the new QQ music layer open on its
                                 // favourites default page.
                                 bundle.putInt(QQMusicFragmentLayer.KEY_PAGE, QQMusicFragmentLayer.DEFAULT_PAGE_FAVOR);
                                 LayerManager.get().replaceAll(new QQMusicFragmentLayer(), bundle);
                             }
                         }

                     }
                 }
