/*
 * A floating settings panel for the stored home and company places. If a place is unset, tapping
 * it opens a search view; if it is set, a delete icon removes it after a confirm dialog. The
 * constructor registers disposeCallBack with StoragePoiManager and fills the panel, and onRemoved
 * unregisters it. Tap handlers are attached in onAdded. A delete is confirmed, then run by
 * StoragePoiManager, which reports the result back through disposeCallBack. A successful result
 * calls setData again, so the name is cleared and the delete icon hidden.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.inter.OnMapSettingViewStatusListener;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.StoragePoiManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

/**
 * 常用设置
 */
public class CommonSettingView extends BaseFloatChildView {
    private static final String TAG = "CommonSettingView";

    /**
     * Row, label and delete-icon views for the two places. They are looked up in initView and must
     * be set before setData first runs from the constructor.
     */
    private View vHomeItem;
    private View vCompanyItem;
    private TextView vHomeName;
    private TextView vCompanyName;
    private ImageView vHomeDelete;
    private ImageView vCompanyDelete;

    public CommonSettingView(Context context) {
        this(context, null);
    }

    public CommonSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Registered for the panel's whole lifetime, so delete results arriving after the dialog
        // closes still refresh the panel. onRemoved undoes this.
        StoragePoiManager.get().registerCallBack(disposeCallBack);
        setData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_common_setting;
    }

    @Override
    protected void initView(Context context) {
        vHomeItem = this.findViewById(R.id.v_home_setting);
        vCompanyItem = this.findViewById(R.id.v_company_setting);
        vHomeName = this.findViewById(R.id.tv_home);
        vCompanyName = this.findViewById(R.id.tv_company);
        vHomeDelete = this.findViewById(R.id.iv_home_delete);
        vCompanyDelete = this.findViewById(R.id.iv_company_delete);

        View vBack = this.findViewById(R.id.iv_back);
        vBack.setOnClickListener(v -> {
            presenter.removeView(this);
        });
    }

    /**
     * Reads both places fresh from StoragePoiManager on every call. An unset place shows an empty
     * name and a GONE delete icon; a set place shows its name and a VISIBLE icon.
     */
    private void setData() {
        StoragePoiInfo homePoi = StoragePoiManager.get().getHomePoi(getContext());
        StoragePoiInfo companyPoi = StoragePoiManager.get().getCompanyPoi(getContext());
        vHomeName.setText(homePoi == null ? "" : homePoi.getName());
        vCompanyName.setText(companyPoi == null ? "" : companyPoi.getName());

        vHomeDelete.setVisibility(homePoi != null ? VISIBLE : GONE);
        vCompanyDelete.setVisibility(companyPoi != null ? VISIBLE : GONE);
    }

    @Override
    public void onAdded(Bundle bundle) {
        super.onAdded(bundle);
        vHomeItem.setOnClickListener(mItemClickListener);
        vCompanyItem.setOnClickListener(mItemClickListener);
        vHomeDelete.setOnClickListener(mDeleteClickListener);
        vCompanyDelete.setOnClickListener(mDeleteClickListener);
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        StoragePoiManager.get().unregisterCallBack(disposeCallBack);
    }

    private OnMapSettingViewStatusListener mapSettingViewStatusListener;

    /**
     * A place row only does something while that place is unset. For example, tapping the home row
     * with no home stored opens SearchTipsView with search type 1, while company uses type 2. Both
     * pass this view's TAG as the origin. Once a place is stored, tapping its row does nothing.
     */
    private final View.OnClickListener mItemClickListener = (v) -> {
        L.d(TAG, "v = " + v);
        if (v.getId() == R.id.v_home_setting) {
            //home setting

            StoragePoiInfo homePoi = StoragePoiManager.get().getHomePoi(getContext());

            if (homePoi == null) {
                Bundle bundle = new Bundle();
                bundle.putInt("bundle_key_search_type", 1);
                bundle.putBoolean("bundle_from_setting", true);
                bundle.putString("bundle_where_to_setting", TAG);
                presenter.addView(new SearchTipsView(getContext()), bundle);
            }

            return;
        }

        if (v.getId() == R.id.v_company_setting) {

            //company setting

            StoragePoiInfo companyPoi = StoragePoiManager.get().getCompanyPoi(getContext());

            if (companyPoi == null) {
                Bundle bundle = new Bundle();
                bundle.putInt("bundle_key_search_type", 2);
                bundle.putBoolean("bundle_from_setting", true);
                bundle.putString("bundle_where_to_setting", TAG);
                presenter.addView(new SearchTipsView(getContext()), bundle);
                return;
            }
        }
    };

    /**
     * Each delete only runs from the dialog's confirm action. The panel is not refreshed here; it
     * updates when StoragePoiManager reports success through disposeCallBack.
     */
    private final View.OnClickListener mDeleteClickListener = (v) -> {
        if (v.getId() == R.id.iv_home_delete) {
            DialogUtils.INSTANCE.showConfirmDialog(null, getContext().getString(R.string.comfirm_delete), null, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    StoragePoiManager.get().deleteHomePoi(getContext());
                    return null;
                }
            });

            return;
        }

        if (v.getId() == R.id.iv_company_delete) {
            DialogUtils.INSTANCE.showConfirmDialog(null, getContext().getString(R.string.comfirm_delete), null, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    StoragePoiManager.get().deleteCompanyPoi(getContext());
                    return null;
                }
            });
        }
    };

    /**
     * Only successful deletes trigger a refresh. A failed delete leaves the shown name and icon as
     * they were, and history changes are ignored.
     */
    private final StoragePoiManager.DisposeCallBack disposeCallBack = new StoragePoiManager.DisposeCallBack() {
        @Override
        public void deleteHomeResult(boolean success) {
            if (success) {
                setData();
            }
        }

        @Override
        public void deleteCompanyResult(boolean success) {
            if (success) {
                setData();
            }
        }

        @Override
        public void onHistoryListChange() {
        }
    };

    @Override
    public String selfTag() {
        return TAG;
    }

    public void setMapSettingViewStatusListener(OnMapSettingViewStatusListener mapSettingViewStatusListener) {
        this.mapSettingViewStatusListener = mapSettingViewStatusListener;
    }
}
