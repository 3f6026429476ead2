/*
 * Shows a drag-to-reorder list of fixed cards, with a one-time guide overlay, and pushes the new
 * order to PageSetting when the layer is destroyed. One list instance, entityList, is handed to
 * the presenter, the adapter and the touch-helper callback, so they all work on the same data. A
 * copy is taken right after the presenter is built. onDestroy compares the two and writes the
 * order only if they differ. While the guide is showing, the title back action is blocked;
 * clicking an item hides the guide and saves that in SpUtil, so it does not return. The only voice
 * phrase handled is the inherited BACK pattern.
 */
package net.fennora.sytaren.system.layer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.adapter.MirrorFixCardSortAdapter;
import net.fennora.sytaren.system.adapter.SimpleItemTouchHelperCallback;
import net.fennora.sytaren.system.inter.OnListMoveListener;
import net.fennora.sytaren.system.model.FixEntity;
import net.fennora.sytaren.system.present.impl.FixCardPresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PageSetting;
import net.fennora.sytaren.utils.SpUtil;

public class FixCardLayer extends SettingBaseLayer implements OnListMoveListener, IVoiceController {
    private RecyclerView rcvFix;
    private MirrorFixCardSortAdapter adapter;
    /**
     * Shared, not copied: the presenter, the adapter and SimpleItemTouchHelperCallback all hold
     * this same instance. Any reorder they make is exactly what onDestroy compares against
     * cloneList.
     */
    private List<FixEntity> entityList = new ArrayList<>();
    /**
     * Snapshot of entityList taken in initPresenter. List.equals compares elements pairwise in
     * order, so moving even one card makes the lists unequal and triggers the write-back.
     */
    private List<FixEntity> cloneList = new ArrayList<>();
    private LayerStandardTitleView vTitleView;
    private FixCardPresenter presenter;
    private LinearLayoutManager manager;
    private View vHintBg;
    private TextView vHintContent;
    private TextView vDown;
    private TextView vUp;
    private View vHintShadow;
    private View vHintItem;
    private ImageView vFingerGuide;
    /**
     * True while the guide overlay is visible. Both the title back listener and the disabled back
     * button depend on it, and hideGuide is the only place that clears it.
     */
    private boolean guideShowing;

    @Override
    public int getLayoutId() {
        return R.layout.layer_fix_card;
    }

    @Override
    public void onCreate(final View contentView) {
        super.onCreate(contentView);
        // Order matters here. initPresenter needs no views, but initRecycler needs the presenter's
        // type list and the entityList it has filled. checkShowGuide touches views that initView
        // looks up.
        initView(contentView);
        initPresenter();
        initRecycler();
        checkShowGuide();
    }

    private void initPresenter() {
        presenter = new FixCardPresenter(getContext(), entityList);
        // The copy is taken immediately after construction so it records the order as first shown,
        // before any drag can change entityList.
        cloneList.addAll(entityList);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vHintBg.setBackgroundColor(theme.color(R.color.c_c));
        vHintContent.setTextColor(theme.color(R.color.c_t13));
        vDown.setTextColor(theme.color(R.color.c_t13));
        vUp.setTextColor(theme.color(R.color.c_t13));
        vHintShadow.setBackgroundColor(theme.color(R.color.c_s));
        vHintItem.setBackgroundColor(theme.color(R.color.c_navy_bg));
        // adapter is only assigned in initRecycler. Once it exists, every row is rebound so the
        // visible items are redrawn after the theme changes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void initView(View contentView) {
        rcvFix = (RecyclerView) contentView.findViewById(R.id.rcv_fix);
        vTitleView = (LayerStandardTitleView) contentView.findViewById(R.id.title_view);
        vHintBg = contentView.findViewById(R.id.v_hint_bg);
        vHintContent = contentView.findViewById(R.id.tv_hint_content);
        vDown = contentView.findViewById(R.id.tv_down);
        vUp = contentView.findViewById(R.id.tv_up);
        vHintShadow = contentView.findViewById(R.id.v_hint_shadow);
        vHintItem = contentView.findViewById(R.id.v_hint_item);
        vFingerGuide = (ImageView) contentView.findViewById(R.id.iv_finger_guide);
        vTitleView.setOnTitleBackClickListener(() -> {
            // A second guard on top of setBackEnabled(false): even if the click reaches the
            // listener while the guide is up, nothing happens.
            if (guideShowing) {
                return;
            }
            LayerManager.get().pressMirrorBack();
        });

    }

    private void initRecycler() {
        manager = new LinearLayoutManager(getContext());
        rcvFix.setLayoutManager(manager);
        // With splitting off, the RecyclerView sends a touch sequence to only one child at a time,
        // so two rows cannot be dragged at once.
        rcvFix.setMotionEventSplittingEnabled(false);
        RecyclerView.ItemAnimator itemAnimator = rcvFix.getItemAnimator();
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        adapter = new MirrorFixCardSortAdapter(getContext(), this, entityList, presenter.getTypeList());
        // The item count is read once here. The callback gets the size at setup time, not a live
        // value.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter, entityList.size());
        new ItemTouchHelper(callback).attachToRecyclerView(rcvFix);
        // Any item click dismisses the guide. hideGuide returns at once if the guide is already
        // hidden.
        adapter.setClickRunnable(this::hideGuide);
        rcvFix.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is shut down first. After that, only the list comparison decides whether
        // PageSetting is updated.
        presenter.onDestroy();
        if (!cloneList.equals(entityList)) {
            // The new position order comes from presenter.getTypeList(). notifyReset(1) is sent
            // after updatePosition, so listeners see the updated order.
            PageSetting.getInstance().updatePosition(presenter.getTypeList());
            L.d(TAG(), "reset card =" + PageSetting.getHomeArray());
            PageSetting.getInstance().notifyReset(1);
        }
    }


    @Override
    public void toStart() {
        manager.scrollToPosition(0);
    }

    @Override
    public void toEnd() {
        manager.scrollToPosition(entityList.size() - 1);
    }

    @Override
    public void moveToVisible(int position) {
        // Position 0 and any index outside the list are ignored. For example, with 5 entries,
        // position 3 scrolls but positions 0 and 5 return without scrolling. toStart covers the
        // top.
        if (position <= 0 || position >= entityList.size()) {
            return;
        }
        manager.scrollToPosition(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public String[] getBizTypes() {
        return new String[] { "usercenter_fixcard" };
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        L.e(TAG(), "text = " + text);
        // Only text that fully matches the inherited BACK pattern is acted on. Any other text
        // returns false.
        if(BACK.matcher(text).matches()){
            LayerManager.get().pressMirrorBack();
            return true;
        }
        return false;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    private void checkShowGuide() {
        // The default of true means the guide appears on the first visit, until hideGuide stores
        // false.
        guideShowing = SpUtil.getBoolean(getContext(), "KEY_FIX_CARD_GUIDE", true);
        if (guideShowing) {
            vHintShadow.setVisibility(View.VISIBLE);
            vHintItem.setVisibility(View.VISIBLE);
            vFingerGuide.setVisibility(View.VISIBLE);
            // The back button stays disabled until hideGuide turns it back on.
            vTitleView.setBackEnabled(false);
        } else {
            hideGuide();
        }
    }

    private void hideGuide() {
        if (guideShowing) {
            vHintShadow.setVisibility(View.GONE);
            vHintItem.setVisibility(View.GONE);
            vFingerGuide.setVisibility(View.GONE);
            guideShowing = false;
            vTitleView.setBackEnabled(true);
            // The stored false keeps checkShowGuide from showing the guide on later visits.
            SpUtil.put(getContext(), "KEY_FIX_CARD_GUIDE", false);
        }
    }

    @Override
    public String TAG() {
        return "FixCardLayer";
    }

    @Override
    public List<String> getMvwWords() {
        return null;
    }
}
