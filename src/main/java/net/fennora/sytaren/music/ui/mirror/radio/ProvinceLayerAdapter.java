/*
 * Fills a grid from a fixed JSON array held in a string, one cell per entry, and reports taps to
 * an optional listener. On each bind the entry's code and name are read. The code picks a bundled
 * drawable named icon_ followed by the code, and it is passed to the listener together with the
 * name. The name plus a unit string becomes the cell title. The string is parsed anew in
 * getItemCount and in every bind, and a parse failure yields zero items or an unfilled cell.
 */
package net.fennora.sytaren.music.ui.mirror.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.ScreenUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceLayerAdapter extends RecyclerView.Adapter<ProvinceLayerAdapter.ViewHolder> {
    private RequestOptions options;
    /**
     * Optional and set through setListener. Taps are ignored while it is null.
     */
    public OnItemClickListener mListener;
    /**
     * Each entry holds an id, a code and a name. Only code and name are read, and the order of the
     * array sets the cell positions.
     */
    private String provinceCode = "" +
            "[{\"id\":1,\"code\":110000,\"name\":\"北京\"},{\"id\":2,\"code\":120000,\"name\":\"天津\"}," +
            "{\"id\":5,\"code\":130000,\"name\":\"河北\"},{\"id\":6,\"code\":140000,\"name\":\"山西\"}," +
            "{\"id\":32,\"code\":150000,\"name\":\"内蒙古\"},{\"id\":8,\"code\":210000,\"name\":\"辽宁\"}," +
            "{\"id\":9,\"code\":220000,\"name\":\"吉林\"},{\"id\":10,\"code\":230000,\"name\":\"黑龙江\"}," +
            "{\"id\":3,\"code\":310000,\"name\":\"上海\"},{\"id\":11,\"code\":320000,\"name\":\"江苏\"}," +
            "{\"id\":12,\"code\":330000,\"name\":\"浙江\"},{\"id\":13,\"code\":340000,\"name\":\"安徽\"}," +
            "{\"id\":14,\"code\":350000,\"name\":\"福建\"},{\"id\":15,\"code\":360000,\"name\":\"江西\"}," +
            "{\"id\":16,\"code\":370000,\"name\":\"山东\"},{\"id\":17,\"code\":410000,\"name\":\"河南\"}," +
            "{\"id\":18,\"code\":420000,\"name\":\"湖北\"},{\"id\":19,\"code\":430000,\"name\":\"湖南\"}," +
            "{\"id\":20,\"code\":440000,\"name\":\"广东\"},{\"id\":28,\"code\":450000,\"name\":\"广西\"}," +
            "{\"id\":24,\"code\":460000,\"name\":\"海南\"},{\"id\":4,\"code\":500000,\"name\":\"重庆\"}," +
            "{\"id\":22,\"code\":510000,\"name\":\"四川\"},{\"id\":23,\"code\":520000,\"name\":\"贵州\"}," +
            "{\"id\":25,\"code\":530000,\"name\":\"云南\"},{\"id\":29,\"code\":540000,\"name\":\"西藏\"}," +
            "{\"id\":27,\"code\":610000,\"name\":\"陕西\"},{\"id\":21,\"code\":620000,\"name\":\"甘肃\"}," +
            "{\"id\":26,\"code\":630000,\"name\":\"青海\"},{\"id\":30,\"code\":640000,\"name\":\"宁夏\"}," +
            "{\"id\":31,\"code\":650000,\"name\":\"新疆\"}]";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (OrientationManager.get().isLand(parent.getContext())) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_grid_layout_mirror_land, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_grid_layout_mirror_port, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        if (options == null){
            // Created once, from the context of the first bound cell, and then reused. This form
            // applies only the rounded-corner transform.
            options = RequestOptions.bitmapTransform(new RoundedCorners(ScreenUtils.dp2px(context, 12)));
        }
        try {
            // Parses the whole string again and takes the entry at this position. The position
            // stays in range because getItemCount returns the length of the same array.
            JSONObject jsonObject = new JSONArray(provinceCode).getJSONObject(position);
            String name = String.valueOf(jsonObject.get("name"));
            // String.valueOf turns the numeric code into text; for example, 110000 becomes
            // "110000".
            String code = String.valueOf(jsonObject.get("code"));

            // The drawable is found by name at runtime; for example, code 110000 looks up
            // icon_110000 in the app's package. getIdentifier returns 0 when no drawable has that
            // name.
            String iconKey = "icon_" + code;
            int resId = context.getResources().getIdentifier(iconKey, "drawable", context.getPackageName());
            Glide.with(context).load(resId).apply(options).into(holder.mImageView);
            // The title is the name followed by the unit_radio string.
            holder.mTitle.setText(name + context.getString(R.string.unit_radio));

            // The cell and the title both report the same code and name. The null check runs at
            // tap time, so a listener set after binding still receives the tap.
            holder.itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (mListener != null){
                        mListener.click(code, name);
                    }
                }
            });

            holder.mTitle.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (mListener != null){
                        mListener.click(code, name);
                    }
                }
            });

        } catch (JSONException e) {
            // On a parse error only the trace is printed. The cover, title text and click
            // listeners stay as they were, which may be from a recycled item.
            e.printStackTrace();
        }

        // The colour and the shade are set outside the try, so they are applied even when parsing
        // failed.
        holder.mTitle.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t12));
        holder.mShape.setImageDrawable(ThemeManager.get().getTheme().drawable(holder.itemView.getContext(), R.drawable.theme_shape_cover_shade));
    }

    @Override
    public int getItemCount() {
        // The string is parsed on every call, and a JSONException gives 0 items.
        try {
            JSONArray jsonArray = new JSONArray(provinceCode);
            return jsonArray.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;
        private TextView mTitle;
        private ImageView mShape;

        ViewHolder(View view) {
            super(view);

            mImageView = view.findViewById(R.id.iv_cover);
            mTitle = view.findViewById(R.id.tv_title);
            // This holder keeps the shade overlay and fills it in onBindViewHolder.
            mShape = view.findViewById(R.id.iv_shape);
        }
    }

    public interface OnItemClickListener{
        /**
         * Receives the entry's code as text, along with its name.
         */
        void click(String code, String name);
    }

    public void setListener(OnItemClickListener listener) {
        this.mListener = listener;
    }
}
