/*
 * Screen for editing the nickname: onCreate fills the edit field and wires the back area and save
 * button to one click listener. Saving is handed to ChangeNicknamePresent, which receives the
 * field name and trimmed text from getFieldName and getNickname and answers through the
 * IChangeNicknameView methods. onSaveSuccess stores the result under the "nick_name" preference
 * key and sets an OK result.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.present.impl.ChangeNicknamePresent;
import net.fennora.sytaren.system.view.sub_inter.IChangeNicknameView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 修改昵称
 **/
public final class ChangeNicknameLayer extends BaseLayer implements IChangeNicknameView {
    public static final String TAG = "ChangeNicknameLayer";

    protected TextView mTvTitle;
    protected RelativeLayout mRlLeft;
    protected ImageView vBack;
    protected Button mBtnSave;
    protected EditText mEtNickName;

    protected ChangeNicknamePresent mPresent;
    protected static ChangeNicknameLayer INSTANCE;
    protected String mNickname;

    /**
     * Only read in onCreate, and there a "nick_name" argument replaces it; the stored preference
     * value then replaces both in the edit field.
     */
    public void setNickname(String nickName) {
        mNickname = nickName;
    }

    public ChangeNicknameLayer() {

    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mNickname = arguments.getString("nick_name");
        }

        vBack = (ImageView) view.findViewById(R.id.iv_left);
        mRlLeft = (RelativeLayout) view.findViewById(R.id.rl_left);
        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mTvTitle.setText(R.string.system_personal_details_change_nickname);
        mEtNickName = (EditText) view.findViewById(R.id.et_nick_name);
        mBtnSave = (Button) view.findViewById(R.id.btn_save);
        // This text is overwritten at the end of onCreate by the stored "nick_name" value, so the
        // field finally shows the stored value, or empty text when nothing is stored.
        mEtNickName.setText(mNickname);
        // The presenter is created before the save button gets its listener, so mPresent is set by
        // the time a save tap arrives.
        mPresent = new ChangeNicknamePresent(getContext(), this);
        mBtnSave.setOnClickListener(mSingleClickListener);
        mRlLeft.setOnClickListener(mSingleClickListener);
        String nickName = SpUtil.getString(getContext(), "nick_name","");
         mEtNickName.setText(nickName);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_system_personal_details_change_nickname;
    }

    @Override
    public void setTopTitle() {
    }

    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_left) {
                onClickTopLeftButton();
            } else if (id == R.id.btn_save) {
                // Passes the "nick_name" field name and the trimmed text; an all-blank entry
                // reaches the presenter as an empty string.
                mPresent.clickBtnSave(getFieldName(),getNickname());
            }
        }
    };


    @Override
    public void onClickTopLeftButton() {
        LayerManager.get().pressMirrorBack();

    }

    @Override
    public String getFieldName() {
        return "nick_name";
    }

    @Override
    public String getNickname() {
        return mEtNickName.getText().toString().trim();
    }

    @Override
    public void onSaveSuccess(String nickname, String meg) {
        // Saves under the key that AccountManagermentLayer reads for its nickname line; the method
        // sets the result but does not leave the layer itself.
        SpUtil.put(getContext(),"nick_name",nickname);
        setResult(Activity.RESULT_OK);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);

        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
        mEtNickName.setTextColor(theme.color(R.color.C_Text_Main));
        GeneralUtil.setEditTextCursorDrawable(mEtNickName,theme.drawable(getContext(),R.drawable.theme_edittext_cursor));



    }
}
