/*
 * Builds a scrolling vertical list from a brand's nested CarEntity children: each series title is
 * followed by its clickable models. setData clears and rebuilds every row on each call. A click on
 * a model reports that model and its series id to the listener set at that moment.
 */
package net.fennora.sytaren.system.carcollection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fennora.sytaren.common.entity.CarEntity;
import net.fennora.sytaren.system.R;

/**
 * The series of one car brand, each with its models; tapping a model selects it.
 */
public class CarCollectionView extends ScrollView {

    public interface CarSelectListener {
        /**
         * @param subid the id of the model's series
         */
        void onCarSelected(CarEntity carEntity, int subid);
    }

    private final LinearLayout container;
    private CarSelectListener carSelectListener;

    public CarCollectionView(Context context) {
        this(context, null);
    }

    public CarCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
    }

    public void setCarSelectListener(CarSelectListener listener) {
        this.carSelectListener = listener;
    }

    public void setData(CarEntity brand) {
        container.removeAllViews();
        // A null brand, or one with no series, leaves the view empty, because the old rows were
        // already removed.
        if (brand == null || brand.getSubs() == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (CarEntity series : brand.getSubs()) {
            TextView seriesView = (TextView) inflater.inflate(R.layout.item_car_series, container, false);
            seriesView.setText(series.getCname());
            container.addView(seriesView);
            // A series without models still shows its title.
            if (series.getSubs() == null) continue;
            for (CarEntity model : series.getSubs()) {
                TextView modelView = (TextView) inflater.inflate(R.layout.item_car_model, container, false);
                modelView.setText(model.getCname());
                // The lambda captures this row's model and series, so each tap reports its own
                // pair. The listener is read at tap time, so setting it after setData still works.
                modelView.setOnClickListener((View v) -> {
                    if (carSelectListener != null) {
                        carSelectListener.onCarSelected(model, series.getId());
                    }
                });
                container.addView(modelView);
            }
        }
    }
}
