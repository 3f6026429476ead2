package net.fennora.sytaren.system.view.presenter;

import android.content.Context;

import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.inter.InCommonUseView;

/**
 * The common-information block on the car screen; contacts are picked on the phone.
 */
public class InCommUseLayerPresenter extends InCommUsePresenter {

    public InCommUseLayerPresenter(Context context, InCommonUseView view) {
        super(context, view);
    }

    /**
     * Tells the user to choose on the phone, then opens the same contact picker as editVip(index).
     */
    public void editVip(int index, Object current) {
        MToast.show(R.string.please_select_on_phone);
        editVip(index);
    }
}
