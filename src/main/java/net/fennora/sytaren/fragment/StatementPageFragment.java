/*
 * Inflates the statement layout and picks its style from the "style" argument, using 1 when there
 * are no arguments or no such key. Style 1 shows the button row and wires both buttons; any other
 * value hides the row. The back image closes only this page in every style and stores nothing.
 */
package net.fennora.sytaren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.utils.SpUtil;

/**
 * The app's statement (user agreement and privacy). Style 1 is the first-run page: agreeing is
 * stored ("statement_agreed") and tells the activity (onStatementPageFinish); disagreeing leaves
 * the app. Style 2 only shows the text.
 */
public class StatementPageFragment extends BaseFragment {
    /**
     * Written true on agreement; nothing here writes false.
     */
    public static final String KEY_AGREED = "statement_agreed";

    @Override
    public String getSelfTag() {
        return "StatementPageFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statement_page, container, false);
        Bundle args = getArguments();
        int style = args == null ? 1 : args.getInt("style", 1);
        TextView agree = view.findViewById(R.id.tv_agree);
        TextView disagree = view.findViewById(R.id.tv_disagree);
        View buttons = view.findViewById(R.id.ll_buttons);
        if (style == 1) {
            buttons.setVisibility(View.VISIBLE);
            agree.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The flag is stored before the page closes and before the host is told, so
                    // the host already finds it set; a host that is not a BaseActivity is not
                    // told.
                    SpUtil.put(mActivity, KEY_AGREED, true);
                    finish();
                    if (mActivity instanceof BaseActivity) {
                        ((BaseActivity) mActivity).onStatementPageFinish();
                    }
                }
            });
            disagree.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Closes the host activity, not only this page.
                    mActivity.finish();
                }
            });
        } else {
            buttons.setVisibility(View.GONE);
        }
        view.findViewById(R.id.img_back).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        return view;
    }
}
