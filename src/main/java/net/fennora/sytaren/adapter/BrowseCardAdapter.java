/*
 * Shows a list of browse cards, each an icon in a themed oval with a label, and turns a tap on a
 * card into opening that card's URL in a web view layer. Binding reads colors from the current
 * theme every time, so a card uses the theme in force when it is bound. The click handler stores
 * the URL in the shared web view manager and pushes a WebViewLayer with the URL in its bundle. It
 * then notifies registered listeners, records the action and sends a command through the PXC
 * service.
 */
package net.fennora.sytaren.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.WebviewContainManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.inter.OnWebViewLifeCycleListener;
import net.fennora.sytaren.layer.WebViewLayer;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;

public class BrowseCardAdapter extends RecyclerView.Adapter<BrowseCardAdapter.BrowseCardHolder> {

    /**
     * Backing list read by the count, by binding and by the click handler; setDatas swaps it for
     * the list passed to the constructor.
     */
    private List<BrowseCard> items;

    public BrowseCardAdapter(List<BrowseCard> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BrowseCardHolder holder, int position) {
        BrowseCard browseCard = items.get(position);
        holder.icon.setImageBitmap(browseCard.resIcon);
        holder.text.setText(browseCard.resText);
        holder.text.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t12));
        // A fresh oval drawable is built on each bind and filled with the theme's background
        // color, so no drawable is shared between rows.
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(ThemeManager.get().getTheme().color(R.color.c_b6));
        iconBg.setShape(GradientDrawable.OVAL);
        holder.iconBg.setBackground(iconBg);
    }

    @Override
    public BrowseCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_browse_card, parent, false);
        return new BrowseCardHolder(view);
    }

    public void setDatas(List<BrowseCard> items) {
        this.items = items;
    }

    protected class BrowseCardHolder extends RecyclerView.ViewHolder {
        ViewGroup iconBg;
        ImageView icon;
        TextView text;

        BrowseCardHolder(View itemView) {
            super(itemView);
            iconBg = itemView.findViewById(R.id.cl_icon_bg);
            icon = itemView.findViewById(R.id.iv_icon);
            text = itemView.findViewById(R.id.tv_text);
            itemView.setOnClickListener(view -> {
                // The card is looked up when the click happens, from the holder's current adapter
                // position, so a recycled holder opens the card it shows now.
                BrowseCard browseCard = items.get(getBindingAdapterPosition());
                Bundle bundle = new Bundle();
                WebviewContainManager.getInstance().setUrl(browseCard.url);
                bundle.putString("url", browseCard.url);
                LayerManager.get().add(new WebViewLayer(), bundle);
                // Lifecycle listeners hear about the click only when a card click listener is
                // registered; otherwise both notifications are skipped.
                if (WebviewContainManager.getInstance().getOnCardClickListener() != null) {
                    for (OnWebViewLifeCycleListener listener : WebviewContainManager.getInstance().getOnWebViewLifeCycleListener()) {
                        listener.onCardClick();
                    }
                    WebviewContainManager.getInstance().getOnCardClickListener().onClickBrowseCard(false);
                }
                MobclickAgent.onAction(NewMotion.BROWSE_OPEN_APP, browseCard.url);
                // Sends the fixed reason text together with whether original playback is running,
                // as MusicPlayerStatusManager reports it.
                PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().sendAcquireBtA2dpCommand("start browse web", MusicPlayerStatusManager.isOriginalPlaying());
            });
        }
    }

    public static class BrowseCard {
        public String resText;
        public Bitmap resIcon;
        public String url;
    }
}
