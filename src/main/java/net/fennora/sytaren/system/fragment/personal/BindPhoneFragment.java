/*
 * Lets the user bind a phone number: clicks on "get" and "next" go to the BindPhonePersent built
 * in initPresenter, and that presenter reads the trimmed inputs back through getPhoneNum and
 * getVertifyCode. The presenter also drives the get button's label and enabled state through
 * setCountDown, setBtnGetCanClick and setBtnGetNotClick. The presenter is destroyed together with
 * the view.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.system.present.impl.BindPhonePersent;
import net.fennora.sytaren.system.view.sub_inter.IBindPhoneView;

/**
 * Binds a phone number to the account: number, SMS code, then "next".
 */
public class BindPhoneFragment extends BaseSystemFragment implements IBindPhoneView {
    private EditText mEtPhone;
    private EditText mEtCode;
    private Button mBtnGet;
    private Button mBtnNext;
    private TextView mTvTitle;
    private View mRlLeft;
    /**
     * Set only in initPresenter, and used without a null check by the click listener and
     * onDestroyView, so initPresenter must have run before any click or view teardown.
     */
    private BindPhonePersent mPresent;

    public static BindPhoneFragment newInstance() {
        return new BindPhoneFragment();
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.fragment_system_personal_bind_phone;
    }

    @Override
    protected void initPresenter() {
        mPresent = new BindPhonePersent(mFragmentActivity, this);
    }

    @Override
    protected void assignViews(View view) {
        mRlLeft = view.findViewById(R.id.rl_left);
        mTvTitle = view.findViewById(R.id.tv_title);
        mEtPhone = view.findViewById(R.id.et_phone);
        mEtCode = view.findViewById(R.id.et_verification_code);
        mBtnGet = view.findViewById(R.id.btn_get);
        mBtnNext = view.findViewById(R.id.btn_next);
    }

    @Override
    protected void registListener() {
        // One listener serves all three views and picks the action by view id; a click from any
        // other id does nothing.
        OnSingleClickListener listener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                int id = v.getId();
                if (id == R.id.rl_left) {
                    onClickTopLeftButton();
                } else if (id == R.id.btn_get) {
                    mPresent.clickGetIdentifyCode();
                } else if (id == R.id.btn_next) {
                    mPresent.clickNext();
                }
            }
        };
        mRlLeft.setOnClickListener(listener);
        mBtnGet.setOnClickListener(listener);
        mBtnNext.setOnClickListener(listener);
    }

    @Override
    protected void doAction() {
        setTopTitle();
    }

    @Override
    public void setTopTitle() {
        mTvTitle.setText(R.string.system_personal_details_bind_phone);
    }

    @Override
    public String getPhoneNum() {
        // Trimmed so that leading or trailing spaces never reach the presenter; a blank field
        // yields an empty string.
        return mEtPhone.getText().toString().trim();
    }

    @Override
    public String getVertifyCode() {
        return mEtCode.getText().toString().trim();
    }

    @Override
    public void setCountDown(String countDown) {
        // Overwrites the button label with whatever text the presenter sends.
        mBtnGet.setText(countDown);
    }

    @Override
    public void setBtnGetCanClick() {
        mBtnGet.setEnabled(true);
    }

    @Override
    public void setBtnGetNotClick() {
        mBtnGet.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released after the view goes away, because the presenter holds this fragment as its
        // view.
        mPresent.destroy();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String getSelfTag() {
        return "BindPhoneFragment";
    }
}
