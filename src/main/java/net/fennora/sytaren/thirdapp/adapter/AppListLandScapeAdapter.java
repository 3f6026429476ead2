/*
 * Lists apps with a checkbox each that records whether the app opens in landscape (value 2) or
 * not. The adapter keeps the list it was given, so onPackageRemove() also removes the entry from
 * the caller's list object. Tapping a checkbox flips the AppInfo's orientation value, passes the
 * new value to LandScapeHolder, and requests a rebind with payload 0. The payload overload of
 * onBindViewHolder turns that payload into a checkbox-only refresh, so the name and icon are not
 * reloaded.
 */
package net.fennora.sytaren.thirdapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.thirdapp.R;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.LandScapeHolder;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.AppIconLoadListener;

public class AppListLandScapeAdapter extends RecyclerView.Adapter<AppListLandScapeAdapter.LandScapeViewHolder> {
    private Context context;
    private List<AppInfo> appInfos;

    public AppListLandScapeAdapter(Context context, List<AppInfo> srcList) {
        this.context = context;
        this.appInfos = srcList;
    }

    @Override
    public int getItemCount() {
        return appInfos.size();
    }

    public void onPackageRemove(AppInfo appInfo) {
        // Scans from the end and stops at the first package-name match, so at most one entry is
        // removed. The range notice rebinds the rows after the gap: with 5 items, removing index 1
        // leaves 4, and notifyItemRangeChanged(1, 3) covers new indices 1 to 3.
        for (int i = appInfos.size() - 1; i >= 0; i--) {
            AppInfo info = appInfos.get(i);
            if (info != null) {
                if (info.getPackage_name() != null && info.getPackage_name().equals(appInfo.getPackage_name())) {
                    appInfos.remove(i);
                    notifyItemRemoved(i);
                    notifyItemRangeChanged(i, appInfos.size() - i);
                    break;
                }
            }
        }
    }

    @NonNull
    @Override
    public LandScapeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_list_new_landscpe_item, parent, false);
        return new LandScapeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LandScapeViewHolder holder, int position) {
        holder.bindItem(position);
    }


    @Override
    public void onBindViewHolder(@NonNull LandScapeViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Only payload 0 is acted on; any other non-empty payload leaves the row as it is. An
        // empty payload list goes to super, which performs the full bindItem() path.
        if (payloads.size() > 0) {
            Object suffix = payloads.get(0);
            if (suffix instanceof Integer && ((Integer) suffix) == 0) {
                if (appInfos.get(position) != null) {
                    holder.updateCheckState(appInfos.get(position));
                }
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    class LandScapeViewHolder extends RecyclerView.ViewHolder{
        private ImageView iconView;
        private CheckBox checkBox;
        private TextView nameView;


        LandScapeViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.iv_app_icon);
            this.checkBox = itemView.findViewById(R.id.cb_landscape);
            this.nameView = itemView.findViewById(R.id.tv_app_name);

            setClickListeners();
        }

        private void setClickListeners(){
            checkBox.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION occurs when the row has been removed or its position is pending
                    // layout, so there is no entry to toggle.
                    if (position == RecyclerView.NO_POSITION) return;
                    AppInfo appInfo = appInfos.get(position);
                    // 2 becomes 1, and any other value (1, 0, …) becomes 2.
                    appInfo.setIs_landscape_srceen(appInfo.getIs_landscape_srceen() == 2 ? 1 : 2);
                    LandScapeHolder.getInstance().updateAppLandScape(appInfo, appInfo.getIs_landscape_srceen());
                    // Payload 0 routes the rebind to updateCheckState() only.
                    getOuterAdapter().notifyItemChanged(getAdapterPosition(), 0);
                }
            });
        }

        void bindItem(int position ){
            AppInfo appInfo = appInfos.get(position);
            if (appInfo == null) return;
            nameView.setText(appInfo.getName());
            // The icon arrives through the cache's listener, which sets the bitmap on this
            // holder's image view.
            AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(context, appInfo.getPackage_name(), new AppIconLoadListener() {
                @Override
                public void onAppIconLoad(Bitmap iconBitmap) {
                    iconView.setImageBitmap(iconBitmap);
                }
            }, false, null);
            updateCheckState(appInfo);
        }

        /**
         * Both branches set the state explicitly because holders are recycled and may still show
         * another app's check.
         */
        void updateCheckState(AppInfo appInfo) {
            // 2 表示横屏
            if(appInfo.getIs_landscape_srceen() == 2){
                checkBox.setChecked(true);
            }else{
                checkBox.setChecked(false);
            }
        }

        final AppListLandScapeAdapter getOuterAdapter(){
            return AppListLandScapeAdapter.this;
        }
    }

}
