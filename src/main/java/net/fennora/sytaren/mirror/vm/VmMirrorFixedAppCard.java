/*
 * Shows a VM card whose type, recorded string, name and icon come through init instead of an app
 * entry. onCreate inflates a layout chosen by orientation and wires the block click; init must
 * follow it, because it writes to the views found there. A click goes to the ADB guide or the ROM
 * loading layer when one is needed. Otherwise it shows the initializing toast while the VM is not
 * running, or calls topClick and reports the card's resolved name.
 */
package net.fennora.sytaren.mirror.vm;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.VmLoadingLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.AdbGuideManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OutlineProvider;

/**
 * VM卡片|需手动配置数据
 */
public class VmMirrorFixedAppCard extends IVmMirrorCard {
    private static final String TAG = "VmMirrorFixedAppCard";
    private TextView appNameText;
    private ImageView appIcon;
    private int imageResId;
    private int appNameId;
    /**
     * homeType and recordedString are set only by init, so getCardType and getRecordedString
     * return null before it.
     */
    private IHomeType homeType;
    private String recordedString;

    public VmMirrorFixedAppCard(Context context) {
        super(context);
    }

    @Override
    public IHomeType getCardType() {
        return homeType;
    }

    @Override
    public String getRecordedString() {
        return recordedString;
    }

    public void init(IHomeType type, String recordedString, int appNameId, int imageResId) {
        this.homeType = type;
        this.recordedString = recordedString;
        this.appNameId = appNameId;
        this.imageResId = imageResId;

        L.d(TAG, "init:"
                + " mIHomeType=" + this.homeType
                + " ,mRecordedString=" + this.recordedString
                + " ,mAppNameId=" + this.appNameId
                + " ,mImageResId=" + this.imageResId);

        // appNameId and imageResId are resource ids resolved here; the drawable is loaded against
        // the context's theme.
        appNameText.setText(this.appNameId);
        appIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), this.imageResId, getContext().getTheme()));
    }

    @Override
    public void onClickBlock() {
        super.onClickBlock();

        if (AdbGuideManager.getInstance().getNeedShowAdbGuide()) {
            LayerManager.get().replaceAll(new AdbGuideLayer());
        } else if (VmFlowManager.getInstance().isRomNotDownloaded()) {
            LayerManager.get().replaceAll(new VmLoadingLayer());
        } else {
            if (!VMBridge.getImpl().isRunning()) {
                String tips = MainApplication.getInstance().getString(R.string.vm_initializing);
                MToast.show(tips);
            } else {
                topClick();
                // The analytics label is the resolved name string, so a valid appNameId must have
                // been set by init before any click.
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, this.getResources().getString(appNameId));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (IVmMirrorCard.isLand()) {
            inflate(getContext(), R.layout.vm_mirror_app_card_land, this);
        }else {
            inflate(getContext(), R.layout.vm_mirror_app_card_port, this);
        }
        appIcon = findViewById(R.id.iv_app);
        appNameText = findViewById(R.id.tv_app);
        OutlineProvider.clipRoundRect(appIcon, R.dimen.r_2);
        OutlineProvider.clipRoundRect(appNameText, R.dimen.r_3);
        findViewById(R.id.layout_block).setOnClickListener((OnClickListener) v -> onClickBlock());

        // Runs last because onThemeChanged writes to appNameText, which is found just above.
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        appNameText.setTextColor(theme.color(R.color.c_t1));
    }

    /**
     * Only logs in this class; onClickBlock calls it once the VM is running.
     */
    public void topClick() {
        L.d(TAG, "topClick: base");
    }

}
