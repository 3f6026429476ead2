/*
 * Shows navigation on a home-screen card in one of three states — default with home and company
 * shortcuts, live guidance with the next turn icon, distance and road name, and a route plan — by
 * toggling ConstraintLayout Groups. NaviCardPresenter drives the states through the INaviCardUI
 * methods. The presenter is created only after every view has been looked up, because create()
 * calls showDefault or showNavi right away. Background, home and company taps go to
 * MirrorNaviCard, the stop tap goes to the presenter, and the lifecycle calls are forwarded to it.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.MirrorNaviCard;
import net.fennora.sytaren.utils.Config;

public class NaviCard extends AbstractHomeCardView implements IHomeCard, INaviCardUI {
    /**
     * A 4x5 colour matrix that maps each of R, G and B to 255 minus itself and leaves alpha
     * unchanged; for example, a white pixel becomes black.
     */
    private static final float[] grayMatrix = {
            -1.0f,    0,    0,    0, 255,
            0,   -1.0f,    0,    0, 255,
            0,    0,   -1.0f,    0, 255,
            0,    0,    0,    1, 0,
    };
    private NaviCardPresenter presenter;
    private View bgView;
    private Group defaultGroup;
    private Group goHomeGroup;
    private ImageView homeIcon;
    private ImageView companyIcon;
    private ImageView stopIcon;
    private Group naviGroup;
    private ImageView nextCrossIcon;
    private TextView nextCrossDistanceText;
    private TextView nextRoadNameText;
    private Group planGroup;

    public NaviCard(Context context) {
        this(context, null);
    }

    public NaviCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NaviCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.card_navi, this);

        defaultGroup = findViewById(R.id.group_default);
        goHomeGroup = findViewById(R.id.group_go_home);
        homeIcon = findViewById(R.id.iv_home);
        companyIcon = findViewById(R.id.iv_company);
        stopIcon = findViewById(R.id.iv_stop);
        naviGroup = findViewById(R.id.group_navi);
        nextCrossIcon = findViewById(R.id.iv_next_cross);
        nextCrossDistanceText = findViewById(R.id.tv_next_cross_distance);
        nextRoadNameText = findViewById(R.id.tv_next_road_name);
        planGroup = findViewById(R.id.group_plan);

        bgView = findViewById(R.id.view_card_bg);
        // The background, home and company listeners share the "naviLock" key and 1200 value; the
        // stop listener uses the no-argument constructor.
        bgView.setOnClickListener(new OnSingleClickListener("naviLock", 1200) {
            @Override
            public void onSingleClick(View v) {
                MirrorNaviCard.performTopClick();
            }
        });
        homeIcon.setOnClickListener(new OnSingleClickListener("naviLock", 1200) {
            @Override
            public void onSingleClick(View v) {
                // Passes 0 for the home shortcut and 1 for company, the same indices the
                // presenter's homeClick and companyClick use.
                MirrorNaviCard.checkPlan(getContext(), 0);
            }
        });
        companyIcon.setOnClickListener(new OnSingleClickListener("naviLock", 1200) {
            @Override
            public void onSingleClick(View v) {
                MirrorNaviCard.checkPlan(getContext(), 1);
            }
        });
        stopIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                presenter.stopClick();
            }
        });

        presenter = new NaviCardPresenter(getContext(), this);
        presenter.create();
        // On devices where Config.isMotoOrEasyRide() is true, the next turn icon is drawn with its
        // colours inverted through grayMatrix.
        if (Config.isMotoOrEasyRide()) {
            nextCrossIcon.setColorFilter(new ColorMatrixColorFilter(grayMatrix));
        }
    }

    @Override
    public IHomeType getIHomeType() {
        return IHomeType.NAVI;
    }

    @Override
    public void onResume() {
        presenter.resume();
    }

    @Override
    public void onRefresh() {

    }

    /**
     * topClick, bottomLeftClick and bottomRightClick simulate taps, so they run the same listeners
     * as touch input.
     */
    @Override
    public void topClick() {
        bgView.performClick();
    }

    @Override
    public void bottomLeftClick() {
        homeIcon.performClick();
    }

    @Override
    public void bottomRightClick() {
        companyIcon.performClick();
    }

    @Override
    public float getViewHeight() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110f, getResources().getDisplayMetrics());
    }

    /**
     * Returns true only when an active navigation was stopped, telling the caller the back press
     * was used.
     */
    public boolean onBackPressed() {
        return presenter.onBackPressed();
    }

    @Override
    public void onDestroy() {
        presenter.destroy();
    }

    /**
     * In the presenter, index 8 selects gas stations and any other value selects car parks.
     */
    public void searchNearby(int index) {
        presenter.searchNearby(index);
    }

    /**
     * Unlike showDefault it has no Config.isMotorGy() guard, and it leaves naviGroup and the
     * guidance texts untouched.
     */
    public void setGyDefault() {
        defaultGroup.setVisibility(VISIBLE);
        goHomeGroup.setVisibility(GONE);
        planGroup.setVisibility(GONE);
        stopIcon.setVisibility(GONE);
    }

    @Override
    public void setNextCrossIcon(Bitmap icon) {
        nextCrossIcon.setImageBitmap(icon);
    }

    @Override
    public void setNextCrossDistance(String distance) {
        nextCrossDistanceText.setText(distance);
    }

    @Override
    public void setNextRoadName(String nextRoadName) {
        nextRoadNameText.setText(nextRoadName);
    }

    @Override
    public void showDefault() {
        if (Config.isMotorGy()) {
            return;
        }
        defaultGroup.setVisibility(VISIBLE);
        goHomeGroup.setVisibility(VISIBLE);
        planGroup.setVisibility(GONE);
        nextCrossIcon.setImageResource(R.drawable.transparent);
        nextCrossDistanceText.setText(R.string.nullstring);
        nextRoadNameText.setText(R.string.nullstring);
        naviGroup.setVisibility(GONE);
        stopIcon.setVisibility(GONE);
    }

    /**
     * The guidance fields are not reset here; the setNext* calls fill them as updates arrive.
     */
    @Override
    public void showNavi() {
        if (Config.isMotorGy()) {
            return;
        }
        naviGroup.setVisibility(VISIBLE);
        stopIcon.setVisibility(VISIBLE);
        defaultGroup.setVisibility(GONE);
        goHomeGroup.setVisibility(GONE);
        planGroup.setVisibility(GONE);
    }

    /**
     * The stop icon is visible in the plan state as well as during guidance.
     */
    @Override
    public void showPlan() {
        if (Config.isMotorGy()) {
            return;
        }

        planGroup.setVisibility(VISIBLE);
        stopIcon.setVisibility(VISIBLE);
        defaultGroup.setVisibility(GONE);
        goHomeGroup.setVisibility(GONE);
        naviGroup.setVisibility(GONE);
    }
}
