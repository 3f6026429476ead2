/*
 * Checks one profile field edit and sends it through EditUserInfoModel. Empty text or a missing
 * network stops it with a toast before any request is made. On success the view gets the saved
 * value, PersonalInfoChangeManager is told of change 1, and the page closes. On error a toast
 * shows the server message or a generic failure.
 */
package net.fennora.sytaren.system.present.impl;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.common.httpapi.response.EditUserInfoResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.imodel.impl.EditUserInfoModel;
import net.fennora.sytaren.system.view.sub_inter.IChangeNicknameView;
import net.fennora.sytaren.utils.NetUtils;

/**
 * Saves the edited profile text on the account server, then leaves the page.
 */
public class ChangeNicknamePresent {
    private final Context context;
    private final IChangeNicknameView view;

    public ChangeNicknamePresent(Context context, IChangeNicknameView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * fieldName is passed through untouched, so any text field can be saved here, but every empty
     * value gets the nickname-empty toast.
     */
    public void clickBtnSave(String fieldName, String value) {
        if (TextUtils.isEmpty(value)) {
            CToast.show(R.string.system_personal_details_nick_empty);
            return;
        }
        if (!NetUtils.isOpenNetWork(context)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        new EditUserInfoModel(context).getEditUserInfoResponse(fieldName, value).subscribe(new Observer<EditUserInfoResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(EditUserInfoResponse response) {
                view.onSaveSuccess(value, fieldName);
                PersonalInfoChangeManager.get().notifyChange(1);
                view.onClickTopLeftButton();
            }

            @Override
            public void onError(Throwable e) {
                // An error whose message is null or empty falls back to the generic save-failed
                // string.
                String message = e.getMessage();
                if (TextUtils.isEmpty(message)) {
                    CToast.show(R.string.system_personal_details_save_fail);
                } else {
                    CToast.show(message);
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
