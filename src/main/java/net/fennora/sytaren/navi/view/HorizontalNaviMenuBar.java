/*
 * Shows a horizontal, scrollable row of menu entries, each with an icon, a name and a divider,
 * backed by a list this view owns. Callers pass entries to setMenuBarItems, which copies them into
 * that list and tells the inner adapter to rebind. The adapter reads the same list to count and
 * fill rows, and each row holder sizes its clickable area from the list's length when the holder
 * is created.
 */
package net.fennora.sytaren.navi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.view.entity.MenuBarItem;
import net.fennora.sytaren.utils.ScreenUtils;

public class HorizontalNaviMenuBar extends RecyclerView {
    /**
     * Anonymous adapter reading menuBarItems directly, so any change to that list must be followed
     * by a notify call.
     */
    Adapter<ViewHolder> adapter =new Adapter<ViewHolder>() {

        @Override
        public int getItemCount() {
            return menuBarItems.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder ,final int position) {
            MenuBarItem item = menuBarItems.get(position);
            holder.iconView.setImageResource(item.getDrawable());
            holder.nameView.setText(item.getName());
            // Only the last entry hides its divider; INVISIBLE rather than GONE keeps that row's
            // layout the same as the others.
            if(position == menuBarItems.size()-1){
                holder.dividerView.setVisibility(INVISIBLE);
            }else{
                holder.dividerView.setVisibility(VISIBLE);
            }

            holder.funLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Returning true marks a long press as handled, so it does not also count as a click.
            holder.funLayout.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false applies the row layout's parameters
            // without adding the view twice.
            View contentView = LayoutInflater.from(context).inflate(R.layout.item_menu_navi,parent,false);
            return new ViewHolder(contentView);
        }
    };
    /**
     * Used for inflation and screen width after the constructor returns.
     */
    Context context;
    List<MenuBarItem> menuBarItems;

    public HorizontalNaviMenuBar(Context context) {
        super(context);
        init(context);
    }

    public HorizontalNaviMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalNaviMenuBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        menuBarItems =  new ArrayList<>();

        // A default LinearLayoutManager is vertical, so the orientation must be switched before it
        // is installed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
        setAdapter(adapter);
    }

    /**
     * Setting the same adapter again makes the list lay out its rows afresh, but only while the
     * app is in front.
     */
    public void onOrientationChanged(int orientation) {
        if (CheckFrontAppUtils.isAppRunningOnTop()){
            setAdapter(adapter);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        ImageView iconView;
        TextView nameView;
        RelativeLayout funLayout;
        View dividerView;

        public ViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        /**
         * Width is fixed here at holder creation; with a 1080 px screen and 4 entries each row is
         * 270 px. The adapter only creates holders when the list has at least one entry, so the
         * division never sees zero.
         */
        private void bindViews(View contentView) {
            iconView = (ImageView) contentView.findViewById(R.id.iv_icon);
            nameView = (TextView) contentView.findViewById(R.id.tv_name);
            dividerView = contentView.findViewById(R.id.v_divider);
            funLayout = (RelativeLayout) contentView.findViewById(R.id.rl_fun);
            // each item gets an equal share of the screen width
            funLayout.getLayoutParams().width = ScreenUtils.getScreenWidth(context)/ menuBarItems.size();
        }
    }

    /**
     * Copies the entries rather than keeping the caller's list, so later changes by the caller do
     * not reach the adapter.
     */
    public void setMenuBarItems(List<MenuBarItem> items) {
        this.menuBarItems.clear();
        this.menuBarItems.addAll(items);
        adapter.notifyDataSetChanged();
    }
}
