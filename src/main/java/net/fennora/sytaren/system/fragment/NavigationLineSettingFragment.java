/*
 * Edits the car plate and stores it as two strings through SpUtil. onCreateView fills both fields
 * from the saved keys and wires the back and save buttons. save checks the input, writes both keys
 * and closes the page.
 */
package net.fennora.sytaren.system.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.SpUtil;

/**
 * The car's number plate on the phone (province abbreviation and number), which route planning
 * uses to avoid restricted roads; kept under KEY_CAR_NUMBER_PROVINCE and KEY_CAR_NUMBER.
 */
public class NavigationLineSettingFragment extends BaseFragment {
    private EditText provinceEdit;
    private EditText numberEdit;

    @Override
    public String getSelfTag() {
        return "NavigationLineSettingFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_line_setting, container, false);
        provinceEdit = view.findViewById(R.id.et_province);
        numberEdit = view.findViewById(R.id.et_car_number);
        // A missing key shows as an empty field, because of the "" default.
        provinceEdit.setText(SpUtil.getString(inflater.getContext(), "KEY_CAR_NUMBER_PROVINCE", ""));
        numberEdit.setText(SpUtil.getString(inflater.getContext(), "KEY_CAR_NUMBER", ""));
        view.findViewById(R.id.iv_back).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        view.findViewById(R.id.btn_save).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                save();
            }
        });
        return view;
    }

    private void save() {
        String province = provinceEdit.getText().toString().trim();
        // Only the number is upper-cased. For example, " a12345 " is saved as "A12345", while the
        // province is only trimmed.
        String number = numberEdit.getText().toString().trim().toUpperCase();
        // If exactly one part is empty, a toast is shown and nothing is saved. If both parts are
        // filled, the plate is saved; if both are empty, two empty strings are saved, which clears
        // it.
        if (TextUtils.isEmpty(province) != TextUtils.isEmpty(number)) {
            CToast.show(R.string.car_number_incomplete);
            return;
        }
        // Both keys are written together, so the stored pair never mixes an old province with a
        // new number.
        SpUtil.put(getContext(), "KEY_CAR_NUMBER_PROVINCE", province);
        SpUtil.put(getContext(), "KEY_CAR_NUMBER", number);
        finish();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
