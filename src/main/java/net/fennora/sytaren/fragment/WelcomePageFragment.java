/*
 * Shows welcome pages as a ViewPager over the pageImages resource array, with a two-dot indicator.
 * onViewCreated finds the pager and indicators and registers the fragment as page listener.
 * onActivityCreated then attaches a WelcomeAdapter, which inflates one item view per page, shows
 * the try area only on the last page and the skip text on the others. onDestroyView drops the
 * pager and adapter, and onDestroy drops the activity reference.
 */
package net.fennora.sytaren.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;

public final class WelcomePageFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Page count and backgrounds come straight from this array, so the pager has one page per
     * entry and none while the array is empty.
     */
    private int[] pageImages = new int[]{ };
    private ViewPager viewPager;
    private WelcomeAdapter adapter;
    private ImageView firstIndicator;
    private ImageView secondIndicator;

    @Override
    public String getSelfTag() {
        return "WelcomePageFragment";
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new WelcomeAdapter();
        // Guarded in case the view is gone; in the normal lifecycle order onViewCreated has
        // already set the pager.
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_one, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.vp_welcome);
        viewPager.setOnPageChangeListener(this);
        firstIndicator = view.findViewById(R.id.iv_first);
        secondIndicator = view.findViewById(R.id.iv_second);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
        viewPager = null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }


    private class WelcomeAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageImages.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so identity comparison
            // matches a key to its page.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = View.inflate(mActivity, R.layout.fragment_welcome_one_item, null);
            ImageView imageView = view.findViewById(R.id.iv_content_welcome);
            // Indexes pageImages directly, so position must stay below getCount.
            imageView.setBackgroundResource(pageImages[position]);
            TextView skipText= view.findViewById(R.id.tv_skip);
            RelativeLayout tryParent = view.findViewById(R.id.rl_parent_try);
            ImageView tryText = view.findViewById(R.id.tv_try);
            // The last page hides skip and keeps the try area, and every earlier page hides the
            // try area; a single-entry array shows only try.
            if (position == pageImages.length - 1) {
                skipText.setVisibility(View.GONE);
            } else {
                tryParent.setVisibility(View.GONE);
            }
            skipText.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                }
            });
            tryText.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added, since that view is the key.
            container.removeView((View) object);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity = null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // There are only two indicators: page 0 lights the first dot and any later page lights the
        // second, so a third page would still show the second dot.
        if (position == 0) {
            firstIndicator.setImageResource(R.drawable.welcome_indicator_enable);
            secondIndicator.setImageResource(R.drawable.welcome_indicator_disable);
        } else {
            firstIndicator.setImageResource(R.drawable.welcome_indicator_disable);
            secondIndicator.setImageResource(R.drawable.welcome_indicator_enable);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns true when the package manager knows an installed application of that name; an empty
     * name or any lookup exception, such as an unknown package, gives false.
     */
    public boolean checkPackage(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName))
            return false;
        try {
            context.getPackageManager()
                    .getApplicationInfo(pkgName,
                            PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
