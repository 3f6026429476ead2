/*
 * Shows a spinner of five fixed scale ratios, preselects the one DebugManager currently holds, and
 * writes any later selection straight back to DebugManager. One list serves as both the adapter's
 * data and the lookup between position and ratio, so the two stay in step.
 */
package net.fennora.sytaren.system.view.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Arrays;
import java.util.List;

import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.L;

public class DebugRVScaleRatioItem extends ConstraintLayout {

    private static final String TAG = "DebugRVScaleRatioItem";
    private final Spinner vRvScaleRatioSpinner;

    public DebugRVScaleRatioItem(@NonNull Context context) {
        this(context, null);
    }

    public DebugRVScaleRatioItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugRVScaleRatioItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.debug_rv_sacle_ratio_item, this);
        vRvScaleRatioSpinner = findViewById(net.fennora.sytaren.system.R.id.spinner_rv_scale_ratio);
        initSpinner();
    }

    private void initSpinner() {
        List<Float> scaleRatio = Arrays.asList(1.0f, 1.5f, 2.0f, 2.5f, 3.0f);
        vRvScaleRatioSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, scaleRatio));
        float currentRatio = DebugManager.get().getRvScaleRatio();
        try {
            // indexOf compares with Float.equals, so it finds only a stored value exactly equal to
            // one of the five entries; anything else gives -1, and any exception from setSelection
            // is only logged, so construction continues.
            vRvScaleRatioSpinner.setSelection(scaleRatio.indexOf(currentRatio), true);
        } catch (Exception e) {
            L.e(TAG, e);
        }
        vRvScaleRatioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter shows, so position 3, for example,
                // saves 2.5.
                float ratio = scaleRatio.get(position);
                DebugManager.get().setRvScaleRatio(ratio);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
