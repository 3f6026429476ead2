/*
 * Turns the clipped avatar bitmap into PNG bytes, then Base64 text, and sends it as one "avatar"
 * edit through EditUserInfoModel. The view learns from updateAvatar(true) or updateAvatar(false)
 * whether it worked. Success also tells PersonalInfoChangeManager of change 0.
 */
package net.fennora.sytaren.system.present.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.common.httpapi.response.EditUserInfoResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.imodel.impl.EditUserInfoModel;
import net.fennora.sytaren.system.view.sub_inter.IImageClipView;

/**
 * Uploads the clipped avatar (PNG, Base64) as the user's "avatar".
 */
public class ImageClipPresent {
    private final Context context;
    private final IImageClipView view;

    public ImageClipPresent(Context context, IImageClipView view) {
        this.context = context;
        this.view = view;
    }

    public void requestApi(Bitmap bitmap) {
        // No bitmap means no request; the view is told of the failure at once.
        if (bitmap == null) {
            view.updateAvatar(false);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality of 100; the whole image is encoded in
        // memory.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the text on one line; Base64 makes it about 4/3 of the PNG size, e.g.
        // 30,000 bytes become 40,000 characters.
        String encoded = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        new EditUserInfoModel(context).getEditUserInfoResponse("avatar", encoded).subscribe(new Observer<EditUserInfoResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(EditUserInfoResponse response) {
                PersonalInfoChangeManager.get().notifyChange(0);
                view.updateAvatar(true);
            }

            @Override
            public void onError(Throwable e) {
                // Any error gives the same upload-failed toast, whatever the server said.
                CToast.show(R.string.system_personal_details_upload_fail);
                view.updateAvatar(false);
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
