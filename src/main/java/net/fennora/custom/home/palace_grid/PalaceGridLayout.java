/*
 * Container that inflates the grid layout, finds its pager and creates one PalaceGridHolder bound
 * to that pager for the life of the view. getHolder returns that same holder on every call, and
 * setViewPagerPositon forwards a page index to the pager.
 */
package net.fennora.custom.home.palace_grid;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.custom.home.R;

public class PalaceGridLayout extends ConstraintLayout {

    final PalaceGridPager vPager;
    private final PalaceGridHolder mHolder;

    public PalaceGridLayout(@NonNull Context context) {
        this(context, null);
    }

    public PalaceGridLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PalaceGridLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_palace_grid, this);
        vPager = findViewById(R.id.draggable_grid);
        mHolder = new PalaceGridHolder(vPager);
    }

    public final PalaceGridHolder getHolder() {
        return mHolder;
    }

    public void setViewPagerPositon(int position) {
        vPager.setCurrentItem(position);
    }
}
