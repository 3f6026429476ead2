/*
 * Shows car brands in a list with an A–Z side index. Tapping a brand opens a sub-panel
 * (CarCollectionView) three quarters of the screen wide, and choosing an entry there calls back
 * into onCarSelected, which saves "mainId#subid#carId" as the user's "my_car" field over the
 * network. registListener loads the brand list and wires up the side bar, item clicks and
 * scrolling. A touch scroll or a back press slides the panel out, and a delayed handler message
 * shows the side bar again once the 120 ms slide has run. mainId is shared between the two steps:
 * a brand click sets it and onCarSelected reads it.
 */
package net.fennora.sytaren.system.carcollection;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.trinea.android.common.util.ViewUtils;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.entity.CarEntity;
import net.fennora.sytaren.common.httpapi.response.EditUserInfoResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.CarUtil;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.CommonTitleView;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.system.model.imodel.impl.EditUserInfoModel;
import net.fennora.sytaren.system.view.custom.SideBar;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public final class SelectCarDialog  extends BaseSystemFragment implements CarCollectionView.CarSelectListener {
    public static final String TAG = "SelectCarDialog";
    /**
     * Length in milliseconds of the slide-out animation, and also the delay before the side bar is
     * shown again, so the bar returns only after the slide has finished.
     */
    private static final int sDuration = 120;
    /**
     * Created when the class loads; getInstance hands back this same object on every call, so the
     * view fields and mainId carry over between uses.
     */
    private static SelectCarDialog INSTANCE = new SelectCarDialog();
    ListView sortListView;//listView控件
    TextView dialog;//车头显示的字母(A/B/C)
    SideBar sideBar;//车尾部字母导航
    private CarBrandAdapter adapter;//车厂list适配器
    private List<CarEntity> mCarbrandList;
    private CommonTitleView vTitleView;
    CarCollectionView mSubCollectionView;
    LinearLayout mSubCarLayout;
    private int lastFirstVisibleItem = -1;


    private Handler mHandler = new SelectCarHandler(this);

    /**
     * Id of the brand last tapped in the list. It starts at 0, so if a car is selected before any
     * brand tap, the saved content begins with "0#".
     */
    private int mainId = 0;

    /**
     * Reaches the fragment through mWeakReferenceInstance. Message 0 makes the side bar visible
     * again, and nothing happens if the reference no longer yields the fragment.
     */
    private static class SelectCarHandler extends WeakReferenceHandler<SelectCarDialog> {

        public SelectCarHandler(SelectCarDialog reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            SelectCarDialog fragment = mWeakReferenceInstance.get();
            if (fragment != null && msg != null && msg.what == 0) {
                fragment.sideBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public static SelectCarDialog getInstance() {
        return INSTANCE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears any pending side-bar message so it cannot run against a view that has been
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.system_car_collection;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vTitleView.onThemeChanged(theme);
    }

    @Override
    protected void getBundleExtras(Bundle bundle) {}

    @Override
    protected void assignViews(View view) {
        sortListView = (ListView) view.findViewById(R.id.car_company_listview);
        dialog = (TextView) view.findViewById(R.id.letter_dialog);
        sideBar = (SideBar) view.findViewById(R.id.sidebar);
        mSubCollectionView = (CarCollectionView) view.findViewById(R.id.sub_car_collection_view);
        mSubCarLayout = (LinearLayout) view.findViewById(R.id.sub_car_collection_layout);

        vTitleView = (CommonTitleView) view.findViewById(R.id.ctv_title);
        vTitleView.setTitleText(R.string.select_car);
        vTitleView.setOnTitleClickListener(new CommonTitleView.OnTitleClickListener() {
            @Override
            public void onClickTitleBack() {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onClickTitleCancel() {

            }

            @Override
            public void onClickTitleDone(boolean isDoingAction) {

            }
        });
    }

    @Override
    protected void initPresenter() {

    }

    @Override
    protected void doAction() {

    }

    @Override
    protected void registListener() {
        sideBar.setTextView(dialog);

        //设置右侧(A-Z)导航栏触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is looked up. A result of -1
                // means no section matches, and the list is left where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    sortListView.setSelection(position);
                }

            }
        });

        //ListView item 单击事件
        sortListView.setOnItemClickListener(new OnItemSingleClickListener() {
            @Override
            public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
                // Sizes the panel to 3/4 of the screen width, e.g. 1080 px gives 1080*3/4 = 810
                // px, the same distance dismissSubCarLayout slides it to the right.
                ViewUtils.setViewWidth(mSubCarLayout, getResources().getDisplayMetrics().widthPixels*3/4);
                CarEntity carBrandModel = (CarEntity) adapter.getItem(position);
                L.d(TAG, "car id:" + carBrandModel.getId());
                // Kept so that onCarSelected can put it first in the saved value.
                mainId = carBrandModel.getId();
                // The side bar stays hidden while the panel is open and is restored by the handler
                // after the panel is dismissed.
                sideBar.setVisibility(View.GONE);
                mSubCarLayout.setVisibility(View.VISIBLE);
                mSubCollectionView.setVisibility(View.VISIBLE);
                mSubCollectionView.setCarSelectListener(SelectCarDialog.this);
                mSubCollectionView.setData(carBrandModel);

            }
        });

        sortListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                L.d(TAG, "list test: " + scrollState);
                // Only a finger-driven scroll closes the panel; fling and idle states leave it
                // open.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    dismissSubCarLayout(mSubCarLayout);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });

        // get data source
        mCarbrandList = CarUtil.getCarBrand(MainApplication.getInstance());
        //设置适配器
        adapter = new CarBrandAdapter(MainApplication.getInstance(), mCarbrandList);
        sortListView.setAdapter(adapter);
    }

    @Override
    public String getSelfTag() {
        return "SelectCarDialog";
    }

    /**
     * Does nothing unless the view is visible, so repeated scroll events or back presses neither
     * restart the slide nor queue extra side-bar messages.
     */
    private void dismissSubCarLayout(View view) {
        if(view.getVisibility() == View.VISIBLE) {
            // Slides along x from 0 to 3/4 of the screen width, the panel's own width, so it moves
            // fully off to the right.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, getResources().getDisplayMetrics().widthPixels*3/4, 0, 0);

            translateAnimation.setDuration(sDuration);
            mSubCarLayout.startAnimation(translateAnimation);
            view.setVisibility(View.GONE);

            // Message 0 brings the side bar back after sDuration, when the slide has run.
            mHandler.sendEmptyMessageDelayed(0, sDuration);
        }
    }

    @Override
    public void onCarSelected(CarEntity carEntity, int subid) {
        L.d(TAG, String.format("carName:%s, carId:%s", carEntity.getCname(), carEntity.getId()));
        mSubCarLayout.setVisibility(View.GONE);
        if (mFragmentActivity != null) {
            mFragmentActivity.onBackPressed();
        }

        // With no open network nothing is sent; only the network error toast is shown.
        if (NetUtils.isOpenNetWork(mContext)) {
            SytarenDialogUtil.show();
            // Fields are joined with '#' in the order brand, subid, car id.
            final String content = mainId+"#"+subid+"#"+carEntity.getId();
            new EditUserInfoModel(mFragmentActivity).getEditUserInfoResponse("my_car", content)
                    .subscribe(
                            new Observer<EditUserInfoResponse>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    SytarenDialogUtil.dismiss();
                                    CToast.show(R.string.system_personal_details_data_update_failure);
                                }

                                @Override
                                public void onComplete() {
                                    SytarenDialogUtil.dismiss();
                                    PersonalInfoChangeManager.get().notifyChange(5);
                                }

                                @Override
                                public void onNext(EditUserInfoResponse response) {

                                }
                            });

        } else {
            CToast.show(R.string.im_network_error);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (mSubCarLayout.getVisibility() == View.VISIBLE) {
            dismissSubCarLayout(mSubCarLayout);
            return true;
        }
        PersonalInfoChangeManager.get().notifyChange(5);
        return false;
    }
}
