/*
 * Edits the user's nickname. The starting text comes from the "change_name" argument or from
 * setNickname and is put into the field by doAction. The save button passes the trimmed text, with
 * the field name "nick_name", to ChangeNicknamePresent. newInstance hands out one shared instance
 * until its view is destroyed, and the text field is disabled while onEasyConnect reports a
 * connection.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.system.present.impl.ChangeNicknamePresent;
import net.fennora.sytaren.system.view.sub_inter.IChangeNicknameView;
import net.fennora.sytaren.theme.Theme;

public final class ChangeNickname extends BaseSystemFragment implements IChangeNicknameView {
    protected String mNickname;
    protected EditText mEtNickName;
    protected Button mBtnSave;
    protected ChangeNicknamePresent mPresent;
    protected RelativeLayout mRlLeft;
    protected TextView mTvTitle;
    protected ImageView vBack;

    /**
     * Shared instance returned by newInstance; it is cleared in onDestroyView so the next request
     * builds a new fragment.
     */
    protected static ChangeNickname INSTANCE;
    public static ChangeNickname newInstance() {
        return newInstance(null);
    }
    /**
     * Arguments are applied only when a new instance is created; while an instance exists, the
     * given bundle is ignored and the existing instance is returned. newInstance() is the same
     * call with null arguments.
     */
    public static ChangeNickname newInstance(Bundle tArgs) {
        if(INSTANCE == null) {
            INSTANCE = new ChangeNickname();
            if(tArgs != null) INSTANCE.setArguments(tArgs);
        }

        return INSTANCE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(INSTANCE != null) INSTANCE = null;
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.fragment_system_personal_details_change_nickname;
    }

    /**
     * Only reaches the screen if set before doAction copies mNickname into the field.
     */
    public void setNickname(String tNickname) {
        mNickname = tNickname;
    }

    @Override
    protected void getBundleExtras(Bundle bundle) {
        if (bundle != null) {
            mNickname = bundle.getString("change_name");
        }
    }

    @Override
    protected void initPresenter() {
        mPresent = new ChangeNicknamePresent(mFragmentActivity, this);
    }

    @Override
    protected void assignViews(View view) {
        vBack = (ImageView) view.findViewById(R.id.iv_left);
        mRlLeft = (RelativeLayout) view.findViewById(R.id.rl_left);
        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mEtNickName = (EditText) view.findViewById(R.id.et_nick_name);
        mBtnSave = (Button) view.findViewById(R.id.btn_save);
        // Sets the field's enabled state from the activity's current connection state as soon as
        // the views exist, rather than waiting for a later onEasyConnect call.
        onEasyConnect(((BaseActivity) mActivity).notVirtualMapModeConnected());
    }

    public void hideKeyboard() {

    }

    @Override
    protected void registListener() {
        mBtnSave.setOnClickListener(mSingleClickListener);
        mRlLeft.setOnClickListener(mSingleClickListener);
    }

    @Override
    protected void doAction() {
        setTopTitle();
        mEtNickName.setText(mNickname);
    }

    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // One listener serves both views and dispatches on the view id; a click on any other
            // view does nothing.
            int id = v.getId();
            if (R.id.rl_left == id) {
                hideKeyboard();
                onClickTopLeftButton();
            } else if (R.id.btn_save == id) {
                hideKeyboard();
                mPresent.clickBtnSave(getFieldName(), getNickname());
            }
        }
    };

    @Override
    public void onClickTopLeftButton() {
        if (mFragmentActivity != null) {
            mFragmentActivity.onBackPressed();
        }
    }

    @Override
    public void setTopTitle() {
        mTvTitle.setText(mStringBean.system_personal_details_change_nickname);
    }

    @Override
    public String getNickname() {
        // Surrounding whitespace is removed, so an input of only spaces is sent as an empty
        // string.
        return mEtNickName.getText().toString().trim();
    }

    @Override
    public String getFieldName() {
        return "nick_name";
    }

    @Override
    public String getSelfTag() {
        return "ChangeNickname";
    }

    @Override
    public void onSaveSuccess(String fieldName, String fieldData) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onEasyConnect(boolean toConnected) {
        super.onEasyConnect(toConnected);
        // The null check covers a call made before assignViews has found the field.
        if (mEtNickName != null) {
            mEtNickName.setEnabled(!toConnected);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Uses views found in assignViews, so it must run after them.
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
        mEtNickName.setTextColor(theme.color(R.color.C_Text_Main));
    }
}
