/*
 * Supplies a RecyclerView with one item per Forecasts entry and sizes each item as a fraction of
 * the parent's width. setWeatherForecast swaps in a new list and forces a full rebind.
 * onCreateViewHolder records the parent width, and onBindViewHolder divides it by four in
 * landscape with mirror screen type 1, and by three otherwise. Binding then hands the forecast to
 * the holder and applies the current theme.
 */
package net.fennora.sytaren.navi.layer.adapter;

import android.app.Application;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.weather.entity.Forecasts;

public class MirroWeatherAdapter extends RecyclerView.Adapter<MirroWeatherItemHolder> {

    private List<Forecasts> forecasts;
    private List<MirroWeatherItemHolder> holders = new ArrayList<>();
    private int parentWidth;

    public MirroWeatherAdapter() {
        Application app = MainApplication.getInstance();
        OrientationManager.get().isLand(app);
        OrientationManager.get().getMirrorScreenType();
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both report zero items, so onBindViewHolder is never asked
        // to read from a null list.
        return forecasts == null || forecasts.isEmpty() ? 0 : forecasts.size();
    }

    public void setParentWidth(int parentWidth) {
        this.parentWidth = parentWidth;
    }

    public void setWeatherForecast(List<Forecasts> forecasts) {
        this.forecasts = forecasts;
        holders.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final MirroWeatherItemHolder holder, int position) {
        int width = parentWidth;
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (OrientationManager.get().isLand(holder.itemView.getContext())
                && OrientationManager.get().getMirrorScreenType() == 1) {
            // Example: with a parent 900 px wide, landscape with type 1 gives 225 px per item and
            // the other case gives 300 px, so four or three items span the row.
            lp.width = (int) (width * 1.0 / 4.0);
        } else {
            lp.width = (int) (width * 1.0 / 3.0);
        }
        holder.setModelAndPosition(forecasts.get(position), position);
        holder.onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public MirroWeatherItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MirroWeatherItemHolder holder = MirroWeatherItemHolder.createHolder(parent, R.layout.mirror_weather_port_item);
        // Replaces any value passed to setParentWidth each time a holder is created, so later
        // binds use the parent's width as it was at that moment.
        parentWidth = parent.getWidth();
        return holder;
    }
}
