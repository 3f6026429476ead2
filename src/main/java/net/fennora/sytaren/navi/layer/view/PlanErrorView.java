/*
 * Shows why route planning could not proceed, either as an icon with a message or as a message
 * with an action button. Codes -5, -6, -7 and ERROR_TYPE_MOTO_BIND_INFO use the button form.
 * setErrorType stores the code and switches the layout, and the two click handlers read that
 * stored code later to choose a callback, so the handlers act on whatever setErrorType last set.
 * The icon image depends on whether NetUtils reports an open network, and it is chosen again on
 * each theme change.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class PlanErrorView extends ConstraintLayout implements OnThemeChangedListener {

    /**
     * Of these constants, only ERROR_TYPE_MOTO_BIND_INFO is matched in this class; the negative
     * codes are compared as raw numbers.
     */
    public static final int ERROR_TYPE_IN_PLANING = 1;
    public static final int ERROR_TYPE_NO_NET = 2;
    public static final int ERROR_TYPE_PLAN_FAILURE = 3;
    public static final int ERROR_TYPE_MOTO_BIND_INFO = 4;

    private ImageView errorIcon;
    private TextView errorText;
    private TextView motoErrorText;
    private TextView motoActionText;

    public interface OnActionListener {
        void rePlan();

        void onMotoLogin();

        void onManualConfirmBind();

        void onMotoStartConnect();
    }

    private OnActionListener listener;

    /**
     * Holds 0 until setErrorType is first called, and 0 falls into the icon-and-text form, whose
     * icon click replans.
     */
    private int errorType;

    /**
     * The shorter constructors chain down to the three-argument one, passing null attrs and
     * defStyleAttr 0. That constructor inflates the layout before finding views, because findViews
     * needs the inflated children.
     */
    public PlanErrorView(Context context) {
        this(context, null);
    }

    public PlanErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlanErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_plan_error, this);
        findViews();
        setClickListeners();
    }

    private void setClickListeners() {
        errorIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Code -9 only logs, so tapping the icon never replans. For any other code, a
                // replan is requested only when none is already running; for example, code 3 while
                // planning shows a toast instead of calling rePlan.
                if(errorType == -9) {
                    L.d("PlanErrorView", "ERROR_CODE_MOTO_ACTIVE_COUNT_NO_REMAIN");
                }else {
                    if (!NaviDataManager.get().isPlaning()) {
                        if (listener != null) listener.rePlan();
                    } else {
                        MToast.show(getContext().getString(R.string.speech_is_route_planing));
                    }
                }
            }
        });

        motoActionText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // -5 asks for login, -6 starts connecting, 4 replans and -7 confirms the bind
                // manually. Any other code does nothing, though setErrorType hides this button for
                // those codes anyway.
                if (errorType == -5) {
                    if (listener != null) listener.onMotoLogin();
                } else if (errorType == -6){
                    if (listener != null) listener.onMotoStartConnect();
                } else if (errorType == ERROR_TYPE_MOTO_BIND_INFO) {
                    if (listener != null) listener.rePlan();
                } else if (errorType == -7) {
                    if (listener != null) listener.onManualConfirmBind();
                }
            }
        });
    }

    private void findViews() {
        errorIcon = findViewById(R.id.icon_plan_error);
        errorText = findViewById(R.id.tv_plan_error);
        motoErrorText = findViewById(R.id.tv_plan_moto_error);
        motoActionText = findViewById(R.id.tv_plan_moto_action);
    }

    /**
     * errorStr goes to motoErrorText in the button form and to errorText in the icon form.
     * Visibility is set in every branch, so switching between forms needs no separate reset.
     */
    public void setErrorType(int errorType, String errorStr) {
        Theme theme = ThemeManager.get().getTheme();
        this.errorType = errorType;
        switch (errorType) {
            // Codes -5, -6 and ERROR_TYPE_MOTO_BIND_INFO keep the earlier action text; only -7
            // sets its label.
            case -5:
            case -6:
            case ERROR_TYPE_MOTO_BIND_INFO:
                errorIcon.setVisibility(GONE);
                errorText.setVisibility(GONE);
                motoErrorText.setVisibility(VISIBLE);
                motoActionText.setVisibility(VISIBLE);
                motoErrorText.setText(errorStr);
                break;
            case -7:
                errorIcon.setVisibility(GONE);
                errorText.setVisibility(GONE);
                motoErrorText.setVisibility(VISIBLE);
                motoActionText.setVisibility(VISIBLE);
                motoErrorText.setText(errorStr);
                motoActionText.setText(R.string.ec_moto_bind);
                break;
            // Code -9 and all other codes fall here, so their action button is hidden.
            default:
                errorIcon.setVisibility(VISIBLE);
                errorText.setVisibility(VISIBLE);
                motoErrorText.setVisibility(GONE);
                motoActionText.setVisibility(GONE);
                // The pay image is used when the network is reported open, and the wifi image
                // otherwise.
                errorIcon.setImageDrawable(NetUtils.isOpenNetWork(getContext())
                        ? theme.drawable(getContext(), R.drawable.theme_ivi_common_img_pay)
                        : theme.drawable(getContext(), R.drawable.theme_ivi_common_img_wifi));
                errorText.setText(errorStr);
                break;
        }
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // This runs even while the icon is hidden, so the icon is already current if a later
        // setErrorType shows it. The network check uses the application instance rather than the
        // view's context.
        errorIcon.setImageDrawable(NetUtils.isOpenNetWork(MainApplication.getInstance())
                ? theme.drawable(getContext(), R.drawable.theme_ivi_common_img_pay)
                : theme.drawable(getContext(), R.drawable.theme_ivi_common_img_wifi));
        // Both message texts share the c_t5 colour. Only the action text gets c_t3 and a button
        // background.
        errorText.setTextColor(theme.color(R.color.c_t5));
        motoErrorText.setTextColor(theme.color(R.color.c_t5));
        motoActionText.setTextColor(theme.color(R.color.c_t3));
        motoActionText.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_route_button_start_navi_port));
    }
}
