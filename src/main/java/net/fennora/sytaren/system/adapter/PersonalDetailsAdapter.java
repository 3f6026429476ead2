/*
 * Builds the rows of a personal-details settings list: a run of detail rows drawn by
 * FragmentSystemPersonalDetailsItemHolder, then a destroy-account row and a logout row as the last
 * two. The row count depends on the activity's connection mode and two Config flags.
 * getItemViewType reads the count that getItemCount last stored, so getItemCount must run first.
 * Clicks and payload updates turn a row position back into a fixed item index before passing it to
 * IPersonalDetailsView.onClickListViewItem or to the item holder, so the remaining rows keep the
 * same indices when others are removed.
 */
package net.fennora.sytaren.system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.holder.FragmentSystemPersonalDetailsItemHolder;
import net.fennora.sytaren.system.view.sub_inter.IPersonalDetailsView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Config;

public class PersonalDetailsAdapter extends RecyclerView.Adapter<PersonalDetailsAdapter.ViewHolder> {
    private Context mContext;
    private IPersonalDetailsView view;
    /**
     * View-type codes; getItemViewType returns only these three.
     */
    private int TYPE_ITEM = 1;
    private int TYPE_FOOT = 2;
    private int TYPE_DESTROY = 3;
    /**
     * Shared with getItemViewType; holds the count from the latest getItemCount call, and is 10
     * before the first call.
     */
    private int mItemCount = 10;

    public PersonalDetailsAdapter(Context context , IPersonalDetailsView view) {
        mContext = context;
        this.view = view;
    }

    @Override
    public int getItemCount() {
        // Worked counts: there are 10 rows by default and 8 when the activity reports this
        // connected mode. The first Config flag removes 2 more rows and the second removes 3, so
        // 10 rows with the second flag gives 7.
        if (((BaseActivity) mContext).notVirtualMapModeConnected()) {
            mItemCount = 8;
        } else {
            mItemCount = 10;
        }
        if (Config.isFord()) {
            mItemCount = mItemCount - 2;
        }
        if (Config.isMotoOrEasyRide()) {
            mItemCount = mItemCount - 3;
        }
        return mItemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is logout and the one before it is destroy-account; with 7 rows these are
        // positions 6 and 5, and positions 0 to 4 are detail rows.
        if (position == mItemCount - 1) {
            return TYPE_FOOT;
        } else if (position == mItemCount - 2) {
            return TYPE_DESTROY;
        } else {
            return TYPE_ITEM;
        }
    }

    @NonNull
    @Override
    public PersonalDetailsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (TYPE_ITEM == viewType) {
            FragmentSystemPersonalDetailsItemHolder itemHolder = new FragmentSystemPersonalDetailsItemHolder(mContext);
            ViewHolder viewHolder = new ViewHolder(itemHolder);
            return viewHolder;
        } else if (TYPE_FOOT == viewType) {
            View footView = LayoutInflater.from(mContext).inflate(R.layout.system_logout, parent, false);
            ViewHolder viewHolder = new ViewHolder(footView);
            return viewHolder;
        } else if (TYPE_DESTROY == viewType) {
            View destroyView = LayoutInflater.from(mContext).inflate(R.layout.system_destroy_account, parent, false);
            ViewHolder viewHolder = new ViewHolder(destroyView);
            return viewHolder;
        }
        // Fallback for any other type code, which getItemViewType does not produce; it is an empty
        // View.
        View defaultView = new View(mContext);
        ViewHolder viewHolder = new ViewHolder(defaultView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PersonalDetailsAdapter.ViewHolder holder, int position) {
        Theme theme = ThemeManager.get().getPhoneTheme();
        // Detail rows get their raw position and the current phone theme; unlike the payload path,
        // no remapping is applied here.
        if (getItemViewType(position) == TYPE_ITEM) {
            if (holder.itemView instanceof FragmentSystemPersonalDetailsItemHolder) {
                ((FragmentSystemPersonalDetailsItemHolder) holder.itemView).setPosition(position);
                ((FragmentSystemPersonalDetailsItemHolder) holder.itemView).setTheme(theme);
            }
        } else if (getItemViewType(position) == TYPE_FOOT) {
            holder.itemView.findViewById(R.id.btn_login_out).setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // The fixed indices 9 here and 8 below are the logout and destroy positions in
                    // the full 10-row list, so the view gets the same indices whatever rows are
                    // hidden.
                    PersonalDetailsAdapter.this.view.onClickListViewItem(9);
                }
            });
            // clItem is looked up by R.id.cl_item, so the logout and destroy layouts need that id
            // or this call fails on a null clItem.
            holder.clItem.setBackgroundColor(theme.color(R.color.C_Main_BG));
        } else if (getItemViewType(position) == TYPE_DESTROY) {
            holder.itemView.findViewById(R.id.btn_destroy_account).setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    PersonalDetailsAdapter.this.view.onClickListViewItem(8);
                }
            });
            holder.clItem.setBackgroundColor(theme.color(R.color.C_Main_BG));
        }
        // The click listener from initListener reads this tag back as the row position, so every
        // bind must set it.
        holder.itemView.setTag(position);
    }

    @Override
    public void onBindViewHolder(@NonNull PersonalDetailsAdapter.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind; otherwise only detail rows are updated in
        // place through setChangePosition.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        }else {
            if (getItemViewType(position) == TYPE_ITEM) {
                if (holder.itemView instanceof FragmentSystemPersonalDetailsItemHolder) {
                    int changePosition = position;
                    // Rows past position 2 shift past the removed items: with the second flag, row
                    // 3 becomes item 6.
                    if (Config.isFord() && changePosition > 2) {
                        changePosition += 2;
                    }
                    if (Config.isMotoOrEasyRide() && changePosition > 2) {
                        changePosition += 3;
                    }

                    ((FragmentSystemPersonalDetailsItemHolder) holder.itemView).setChangePosition(changePosition, payloads);
                }
            }
            holder.itemView.setTag(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id follows the slot, not the content.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Registered on every holder, including logout and destroy rows, but the listener acts
            // only on detail rows.
            initListener(this);
            clItem = itemView.findViewById(R.id.cl_item);
        }
        public ConstraintLayout clItem;
    }

    private void initListener(ViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // Relies on the tag set in onBindViewHolder for this holder's current
                    // position.
                    int position = (int) viewHolder.itemView.getTag();
                    if (getItemViewType(position) == TYPE_ITEM) {
                        if (Config.isFord() && position > 2) {
                            position += 2;
                        }
                        // The Moto/EasyRide threshold here is 2, as in the payload path, so both
                        // paths map a row to the same item.
                        if (Config.isMotoOrEasyRide() && position > 2) {
                            position += 3;
                        }
                        // Uses the same remapping as the payload path, so a click reports the
                        // item's index in the full list.
                        PersonalDetailsAdapter.this.view.onClickListViewItem(position);
                    }
                }
            });
        }
    }

}
