/*
 * Shows the phone's common-destination screen and relays its taps and long presses to one
 * OnActionListener. onLoadHistory rebuilds the history list from scratch on every call. Each row
 * dispatches on the entry's type: types 0 and 1 count as keywords, and anything else counts as a
 * place with a navigation button. The theme and the projection state are applied on request:
 * onThemeChanged stores the theme for rows inflated later, and onPxcConnectChanged must be called
 * again whenever the projection state changes.
 */
package net.fennora.sytaren.navi.driver.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.theme.Theme;

/**
 * Common destinations on the phone map: home and work (a tap goes there, a long press sets
 * them), favourites, nearby, voice, and the search history (keywords are searched again, places
 * shown or navigated to; each entry can be deleted).
 */
public class NeutralDestinationDriverView extends FrameLayout {
    /**
     * Null until setActionListener. Every handler checks it and does nothing while it is unset.
     */
    private OnActionListener actionListener;
    private final LinearLayout historyContainer;
    private final TextView emptyText;
    private final View voiceButton;
    /**
     * Null until the first onThemeChanged. Rows built before then keep the layout's default
     * colours.
     */
    private Theme theme;

    /**
     * The views are looked up right after inflation, so the final fields are set before any
     * listener can run.
     */
    public NeutralDestinationDriverView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.driver_neutral_destination_view, this, true);
        historyContainer = findViewById(R.id.ll_destination_history);
        emptyText = findViewById(R.id.tv_destination_history_empty);
        voiceButton = findViewById(R.id.iv_destination_voice);
        OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener == null) return;
                int id = v.getId();
                if (id == R.id.iv_destination_back) {
                    actionListener.onBackClick();
                } else if (id == R.id.tv_destination_home) {
                    actionListener.onHomeClick(false);
                } else if (id == R.id.tv_destination_company) {
                    actionListener.onCompanyClick(false);
                } else if (id == R.id.tv_destination_favorite) {
                    actionListener.onFavoriteClick(false);
                } else if (id == R.id.tv_destination_nearby) {
                    actionListener.onNearbyClick(false);
                } else if (id == R.id.iv_destination_voice) {
                    actionListener.onVoiceClick();
                }
            }
        };
        int[] ids = {R.id.iv_destination_back, R.id.tv_destination_home, R.id.tv_destination_company,
                R.id.tv_destination_favorite, R.id.tv_destination_nearby, R.id.iv_destination_voice};
        for (int id : ids) {
            // No null check here, so every id in the array must exist in the inflated layout or
            // construction fails with a NullPointerException.
            findViewById(id).setOnClickListener(clickListener);
        }
        // Returning true consumes the long press so the normal click for home does not also fire.
        // The same holds for company below.
        findViewById(R.id.tv_destination_home).setOnLongClickListener(v -> {
            if (actionListener != null) actionListener.onHomeLongClick(false);
            return true;
        });
        findViewById(R.id.tv_destination_company).setOnLongClickListener(v -> {
            if (actionListener != null) actionListener.onCompanyLongClick(false);
            return true;
        });
        // Sets the voice button's enabled state once at construction, from the projection state at
        // that moment.
        onPxcConnectChanged();
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Removes all old rows first, so calling it again with a shorter list leaves no stale entries.
     * A null or empty list shows only the empty text.
     */
    public void onLoadHistory(List<SearchAddress> history) {
        historyContainer.removeAllViews();
        boolean empty = history == null || history.isEmpty();
        emptyText.setVisibility(empty ? VISIBLE : GONE);
        if (empty) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (SearchAddress item : history) {
            View row = inflater.inflate(R.layout.driver_destination_history_item, historyContainer, false);
            TextView nameText = row.findViewById(R.id.tv_name);
            TextView districtText = row.findViewById(R.id.tv_district);
            ImageView navigationImage = row.findViewById(R.id.iv_navigation);
            ImageView deleteImage = row.findViewById(R.id.iv_delete);
            // For example, an entry of type 2, as SearchResultDriverModel writes, is a place: its
            // tap shows the place and its navigation button is visible. An entry of type 0 or 1 is
            // searched again on tap and has no navigation button.
            boolean keyword = item.getType() == 0 || item.getType() == 1;
            nameText.setText(item.getName());
            districtText.setText(item.getDistrict());
            // The district line is hidden when null or empty, so a keyword row shows just its
            // name.
            districtText.setVisibility(TextUtils.isEmpty(item.getDistrict()) ? GONE : VISIBLE);
            navigationImage.setVisibility(keyword ? GONE : VISIBLE);
            // Rows inflated before any theme is set keep the layout's default colours.
            if (theme != null) {
                nameText.setTextColor(theme.color(R.color.C_Text_Main));
                districtText.setTextColor(theme.color(R.color.C_Text_Scend));
            }
            // Each listener captures its own item and keyword flag, so a row always reports the
            // entry it was built for.
            row.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener == null) return;
                    if (keyword) {
                        actionListener.onKeywordItemClick(item);
                    } else {
                        actionListener.onPoiItemClick(item);
                    }
                }
            });
            navigationImage.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) actionListener.onItemNavigationClick(item);
                }
            });
            // Only notifies the listener. The row stays on screen until onLoadHistory runs again
            // with the updated list.
            deleteImage.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) actionListener.onHistoryDeleteClick(item);
                }
            });
            historyContainer.addView(row);
        }
    }

    /** Voice input uses the phone's microphone UI, so it is off while the car shows the phone. */
    public void onPxcConnectChanged() {
        // Reads the projection state from the shared service each time it is called.
        boolean projecting = MediaProjectService.getInstance().isProjectionConnected();
        voiceButton.setEnabled(!projecting);
        // The dimmed alpha shows the button as unavailable, alongside disabling it.
        voiceButton.setAlpha(projecting ? 0.4f : 1f);
    }

    /**
     * Drops the history rows and the per-row listeners they hold.
     */
    public void onRemove() {
        historyContainer.removeAllViews();
    }

    /**
     * Only the background and the empty text are recoloured now. Existing rows keep their old
     * colours until the next onLoadHistory uses the stored theme.
     */
    public void onThemeChanged(Theme theme) {
        this.theme = theme;
        setBackgroundColor(theme.color(R.color.C_Main_BG));
        emptyText.setTextColor(theme.color(R.color.C_Text_Scend));
    }

    /**
     * This view passes false for every wrc argument it sends.
     */
    public interface OnActionListener {
        void onBackClick();

        void onCompanyClick(boolean wrc);

        void onCompanyLongClick(boolean wrc);

        void onFavoriteClick(boolean wrc);

        void onHistoryDeleteClick(SearchAddress item);

        void onHomeClick(boolean wrc);

        void onHomeLongClick(boolean wrc);

        void onItemNavigationClick(SearchAddress item);

        void onKeywordItemClick(SearchAddress item);

        void onNearbyClick(boolean wrc);

        void onPoiItemClick(SearchAddress item);

        void onVoiceClick();
    }
}
