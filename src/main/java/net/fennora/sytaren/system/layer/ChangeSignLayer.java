/*
 * Screen for editing the personal signature: onCreate loads the stored "sign" preference into the
 * edit field and creates an EditUserInfoModel, and the save button sends the text through that
 * model, subscribed with an RxJava Observer. On a reply the returned signature is stored back
 * under "sign", listeners are notified, an OK result is set and the layer is left. On an error
 * only a toast is shown and the screen stays.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.httpapi.response.EditUserInfoResponse;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.imodel.impl.EditUserInfoModel;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

//修改签名
public class ChangeSignLayer extends BaseLayer {

    private TextView mTvTitle;
    private RelativeLayout mRlLeft;
    private ImageView vBack;
    private Button mBtnSave;
    private EditText mEtNickName;
    private String sign;
    private EditUserInfoModel model;

    public ChangeSignLayer() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_change_sign;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        // With no stored value the field starts empty.
        sign = SpUtil.getString(getContext(), "sign", "");
        vBack = (ImageView) view.findViewById(R.id.iv_left);
        mRlLeft = (RelativeLayout) view.findViewById(R.id.rl_left);
        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mTvTitle.setText(R.string.change_sign);
        mEtNickName = (EditText) view.findViewById(R.id.et_nick_name);
        mBtnSave = (Button) view.findViewById(R.id.btn_save);
        mEtNickName.setText(sign);
        mBtnSave.setOnClickListener(mSingleClickListener);
        mRlLeft.setOnClickListener(mSingleClickListener);
        model = new EditUserInfoModel(getContext());
    }

    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_left) {
                LayerManager.get().pressMirrorBack();
            } else if (id == R.id.btn_save) {
                // Without a network no request is made and the screen stays open.
                if (!NetUtils.isOpenNetWork(getContext())) {
                    MToast.show(R.string.stander_network_avoid);
                    return;
                }
                // The text is sent as typed, with no trimming, under the field name
                // "personal_sign".
                String newSifna = mEtNickName.getText().toString();

                // onSubscribe and onComplete do nothing, so only onNext and onError change the
                // screen.
                model.getEditUserInfoResponse("personal_sign", newSifna).subscribe(new Observer<EditUserInfoResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        MToast.show(R.string.unknown_error_try);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(EditUserInfoResponse response) {
                        // Notifies with code 14, then stores the signature from the server reply
                        // rather than the typed text, so the next onCreate shows the server's
                        // value.
                        PersonalInfoChangeManager.get().notifyChange(14);
                        SpUtil.put(getContext(), "sign", response.getUser_info().getPersonalized_signature());
                        setResult(Activity.RESULT_OK);
                        LayerManager.get().pressMirrorBack();

                    }
                });
            }
        }
    };

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);

        GeneralUtil.setEditTextCursorDrawable(mEtNickName, theme.drawable(getContext(), R.drawable.theme_edittext_cursor));

    }

    @Override
    public String TAG() {
        return TAG;
    }

    public static final String TAG = "ChangeSignLayer";
}
