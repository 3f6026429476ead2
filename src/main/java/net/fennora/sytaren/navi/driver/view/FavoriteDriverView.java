/*
 * Shows a list of saved addresses, or an empty-state hint in its place when there are none. A host
 * sets an OnActionListener and supplies data through notify or onAddToMap. Row taps and the back
 * button report to that listener directly, and each row's more button opens an update dialog that
 * gets the same listener. The inner adapter binds each address to a row and keeps a selected
 * position that steps forward or back with wraparound. updateBack lets the host close an open
 * dialog before it handles back itself.
 */
package net.fennora.sytaren.navi.driver.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.dialog.FavoriteRenameDialog;
import net.fennora.sytaren.navi.dialog.FavoriteUpdateDialog;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * Implements OnThemeChangedListener only to repaint the background; row text colours are read from
 * the phone theme each time a row is bound.
 */
public class FavoriteDriverView extends FrameLayout implements OnThemeChangedListener {

    private View backView;
    private ListView listView;
    private RelativeLayout emptyHintView;
    private FavoriteAdapter adapter;
    private OnActionListener actionListener;
    /**
     * Both dialogs are kept in fields so updateBack and onEasyConnected can reach whichever is on
     * screen; each show call replaces the previous reference.
     */
    private FavoriteUpdateDialog updateDialog;
    private FavoriteRenameDialog renameDialog;
    /**
     * Kept for inflating rows and for handing to the rename dialog.
     */
    private Context context;

    /**
     * With no listener set yet, a back tap does nothing.
     */
    private OnSingleClickListener backClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) {
                actionListener.onBackClick();
            }
        }
    };

    private OnItemSingleClickListener itemClickListener = new OnItemSingleClickListener() {
        @Override
        public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
            // The instanceof check guards the cast below; the false argument is passed as the
            // isAmap flag.
            Object item = adapter.getItem(position);
            if (item instanceof SearchAddress) {
                if (actionListener != null) {
                    L.e(OnItemSingleClickListener.TAG, "item = " + item.toString());
                    actionListener.onFavoriteItemClick(false, (SearchAddress) item);
                }
            }
        }
    };

    public FavoriteDriverView(Context context) {
        this(context, null);
    }

    public FavoriteDriverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavoriteDriverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // The layout must be attached to this frame before findViews runs, and findViews before
        // setListeners, because the listeners go onto the views that were found.
        inflate(context, R.layout.driver_favorite_view, this);
        findViews();
        setListeners();
    }

    private void findViews(){
        backView = findViewById(R.id.iv_back);
        listView = (ListView) findViewById(R.id.list_view);
        emptyHintView = (RelativeLayout) findViewById(R.id.rl_favorite_null_hint);
    }

    private void setListeners(){
        backView.setOnClickListener(backClickListener);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * The first call creates the adapter and later calls swap the list into the same adapter. A
     * null list gives a count of 0 and shows the hint.
     */
    public void notify(List<SearchAddress> favorites) {
        if (adapter == null) {
            adapter = new FavoriteAdapter(favorites);
            listView.setAdapter(adapter);
        } else {
            adapter.setFavorites(favorites);
            adapter.notifyDataSetChanged();
        }
        // An empty list shows the hint in place of the list; a non-empty one shows the list again.
        if (favorites == null || favorites.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyHintView.setVisibility(View.VISIBLE);
        } else {
            emptyHintView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each non-empty call builds a new adapter. On an empty list any existing adapter stays
     * attached but is hidden behind the hint.
     */
    public void onAddToMap(List<SearchAddress> favorites) {
        if (favorites.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyHintView.setVisibility(View.VISIBLE);
        } else {
            adapter = new FavoriteAdapter(favorites);
            listView.setAdapter(adapter);
            emptyHintView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private class FavoriteAdapter extends BaseAdapter {
        private List<SearchAddress> favorites;
        /**
         * -1 means nothing is selected; getWrcSelectedItem returns null for it.
         */
        private int selectedPosition = -1;

        public FavoriteAdapter(List<SearchAddress> favorites) {
            this.favorites = favorites;
        }

        /**
         * Wraps forward. With 3 items, -1 goes to 0, 1 goes to 2 and 2 goes back to 0. The list
         * then scrolls to the new position and redraws so the selection shows.
         */
        public void wrcSelectedItemPlus(){

            if(selectedPosition>=favorites.size()-1){
                selectedPosition=0;
            }else{
                selectedPosition=selectedPosition+1;
            }

            listView.smoothScrollToPosition(selectedPosition);
            notifyDataSetChanged();
        }

        /**
         * Wraps backward. With 3 items, both -1 and 0 go to 2, and 2 goes to 1.
         */
        public void wrcSelectedItemReduce(){

            if(selectedPosition<=0){
                selectedPosition=favorites.size()-1;
            }else{
                selectedPosition=selectedPosition-1;
            }
            listView.smoothScrollToPosition(selectedPosition);
            notifyDataSetChanged();
        }

        public SearchAddress getWrcSelectedItem(){
            // Returns null for any position outside the current list, for example after the list
            // has shrunk below the stored selection.
            if(selectedPosition<0 || selectedPosition>favorites.size()-1)
                return null;
            return favorites.get(selectedPosition);
        }

        public String getBroadcastText()
        {
            // Uses the original name, not the user's new name.
            return favorites.get(selectedPosition).getName();
        }

        /**
         * Only swaps the reference; the caller must then call notifyDataSetChanged, as notify
         * does.
         */
        public void setFavorites(List<SearchAddress> favorites) {
            this.favorites = favorites;
        }

        @Override
        public int getCount() {
            return favorites == null ? 0 : favorites.size();
        }

        @Override
        public Object getItem(int position) {
            return favorites.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change whenever the list changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View holder pattern: lookups run once per inflated row, and recycled rows reuse them
            // through the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.driver_favorite_list_view_item, parent, false);
                holder = new ViewHolder();
                ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_type);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.districtView = (TextView) convertView.findViewById(R.id.tv_district);
                holder.moreView = (ImageView) convertView.findViewById(R.id.iv_more);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SearchAddress favorite = favorites.get(position);
            // A non-empty new name, set by renaming, takes priority over the original name.
            if (TextUtils.isEmpty(favorite.getNew_name())) {
                holder.nameView.setText(favorite.getName());
            } else {
                holder.nameView.setText(favorite.getNew_name());
            }
            String district = favorite.getDistrict();
            if (TextUtils.isEmpty(district)) {
                // Visibility is set on both branches because a recycled row may still carry the
                // previous row's state.
                holder.districtView.setVisibility(GONE);
            } else {
                // When a different new name is shown as the title, the original name is appended
                // to the district so it stays visible. For example, district "Haidian", name
                // "Station" and new name "Work" give "Haidian-Station".
                if(favorite.getNew_name() == null || favorite.getNew_name().equalsIgnoreCase(favorite.getName())) {
                    holder.districtView.setText(district);
                } else {
                    holder.districtView.setText(district + "-" + favorite.getName());
                }
                holder.districtView.setVisibility(VISIBLE);
            }

            Theme theme = ThemeManager.get().getPhoneTheme();
            // A value of 1 marks a pinned entry, drawn in the focus colour.
            if (favorite.getIsStick() == 1){
                holder.nameView.setTextColor(theme.color(R.color.C_Text_Focus));
            } else {
                holder.nameView.setTextColor(theme.color(R.color.C_Text_Main));
            }
            // The listener is rebuilt on every bind so the captured position matches the row's
            // current data after recycling.
            holder.moreView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    showUpdateDialog(position);
                }
            });
            return convertView;
        }
    }

    /**
     * Creates a fresh dialog on each call and shows it only when both the dialog and the adapter
     * exist.
     */
    private void showUpdateDialog(int position) {
        updateDialog = VirtualDialogFactory.create(FavoriteUpdateDialog.class);
        if (updateDialog != null && adapter != null) {
            updateDialog.setActionListener(actionListener);
            updateDialog.setAddress((SearchAddress) adapter.getItem(position), position);
            updateDialog.show();
        }
    }

    /**
     * Called by the host, not by this view. The rename dialog also needs the context, unlike the
     * update dialog.
     */
    public void showFavoriteRenameDialog(SearchAddress address, int position) {
        renameDialog = VirtualDialogFactory.create(FavoriteRenameDialog.class);
        if (renameDialog != null) {
            renameDialog.setActivity(context);
            renameDialog.setActionListener(actionListener);
            renameDialog.setAddress(address, position);
            renameDialog.show();
        }
    }

    /**
     * Rename is checked first, so if both dialogs are showing, one back press closes only the
     * rename dialog. Returns true when a dialog consumed the press.
     */
    public boolean updateBack() {
        if (renameDialog != null && renameDialog.isShowing()) {
            renameDialog.dismiss();
            return true;
        } else  if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            return true;
        }
        return false;
    }

    public void onRemove() {

    }

    /**
     * The connection state reaches the update dialog only while it is showing.
     */
    public void onEasyConnected(boolean isConnected) {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.onEasyConnected(isConnected);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.C_Main_BG));
    }

    private static class ViewHolder {
        TextView nameView;
        TextView districtView;
        ImageView moreView;
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Within this view only onBackClick and onFavoriteItemClick are called directly; the listener
     * is also passed to both dialogs.
     */
    public interface OnActionListener {
        void onBackClick();
        void onAddClick();
        void onFavoriteStickClick(SearchAddress address, boolean isStick, int position);
        void onFavoriteRenameClick(SearchAddress address, int position);
        void onFavoriteDeleteClick(SearchAddress address);
        void onFavoriteItemClick(boolean isAmap, SearchAddress address);
        void onFavoriteShowRenameView(SearchAddress favorite, int position);
        void onLoadingMore();
        void onLeftUp(boolean longClick);
        void onRightUp(boolean longClick);
        void onCenter(boolean longClick);
        void onLeftDown(boolean longClick);
        void onRightDown(boolean longClick);
        void onBroadcastText(String text);
    }
}
