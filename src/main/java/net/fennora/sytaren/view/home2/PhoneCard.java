/*
 * Builds the home-screen phone card, which has two contact slots (0 and 1). Each slot shows either
 * an add icon or a contact name. Taps and long presses on a slot's views pass to MirrorPhoneCard
 * or open the settings fragment, and a tap on the background goes to MirrorPhoneCard.topClick.
 * While the view is built, each slot is filled from CustomUtils and the card registers itself as a
 * PhoneVipListener there; onDestroy removes it again. Later contact changes arrive through
 * onVipChanged and onVipRemoved, which update the slot views and the cached contact objects. When
 * Config.isMotorGy() is true, the slots keep their layout defaults and both callbacks return at
 * once.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.MirrorPhoneCard;
import net.fennora.sytaren.phone.listener.PhoneVipListener;
import net.fennora.sytaren.phone.utils.CustomUtils;
import net.fennora.sytaren.system.fragment.CommonInformationSettingFragment;
import net.fennora.sytaren.utils.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCard extends AbstractHomeCardView implements IHomeCard, PhoneVipListener {

    private View cardBg;

    private TextView contactName1;
    private TextView contactName2;

    private ImageView addIcon1;
    private ImageView addIcon2;

    private View lineView;

    public PhoneCard(Context context) {
        this(context, null);
    }

    public PhoneCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    public IHomeType getIHomeType() {
        return IHomeType.PHONE;
    }

    @Override
    public float getViewHeight() {
        // A fixed 110 dp height, turned into pixels for the current screen density; at a density
        // of 2.0 this gives 220 px.
        final float height = 110f;
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm);
    }

    /**
     * Routes a tap by view id. An add icon passes its slot index (0 or 1) with no contact. A name
     * passes -1 together with the cached contact for that slot. Each branch first checks that the
     * tapped view is VISIBLE, and a name tap also needs a non-null cached contact, so a slot that
     * was just cleared does nothing.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (R.id.iv_add1 == v.getId()) {
                if (addIcon1.getVisibility() != VISIBLE) {
                    return;
                }
                MirrorPhoneCard.actionCLick(getContext(), 0, null);
            } else if (R.id.tv_show1 == v.getId()) {
                if (contactName1.getVisibility() != VISIBLE || contact1 == null) {
                    return;
                }
                MirrorPhoneCard.actionCLick(getContext(), -1, contact1);
            } else if (R.id.iv_add2 == v.getId()) {
                if (addIcon2.getVisibility() != VISIBLE) {
                    return;
                }
                MirrorPhoneCard.actionCLick(getContext(), 1, null);
            } else if (R.id.tv_show2 == v.getId()) {
                if (contactName2.getVisibility() != VISIBLE || contact2 == null) {
                    return;
                }
                MirrorPhoneCard.actionCLick(getContext(), -1, contact2);
            }
        }
    };

    /**
     * A long press on any of the four slot views opens CommonInformationSettingFragment. Returning
     * true consumes the event, so no click is delivered after it.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ActivityBridge.getImpl().addFragment(new CommonInformationSettingFragment());
            return true;
        }
    };

    /**
     * The cached contact for each slot. It is null when the slot is empty and is read by
     * clickListener to decide whether a name tap acts.
     */
    private JSONObject contact1, contact2;
    private void initView(Context context) {
        inflate(context, R.layout.card_phone, this);

        lineView = findViewById(R.id.view_line);
        addIcon1 = findViewById(R.id.iv_add1);
        addIcon2 = findViewById(R.id.iv_add2);

        contactName1 = findViewById(R.id.tv_show1);
        contactName2 = findViewById(R.id.tv_show2);

        // clickListener and longClickListener are field initializers, so they already exist here:
        // initView runs in the constructor body, after field initialization has finished.
        addIcon1.setOnClickListener(clickListener);
        addIcon2.setOnClickListener(clickListener);
        contactName1.setOnClickListener(clickListener);
        contactName2.setOnClickListener(clickListener);

        addIcon1.setOnLongClickListener(longClickListener);
        addIcon2.setOnLongClickListener(longClickListener);
        contactName1.setOnLongClickListener(longClickListener);
        contactName2.setOnLongClickListener(longClickListener);

        // Fills each slot from CustomUtils. A slot switches to its name view only when it has a
        // contact and isMotorGy() is false. Otherwise the layout's default visibility stays. If
        // the JSON has no "name", the exception is printed and the name view stays visible with
        // whatever text the layout gives it.
        contact1 = CustomUtils.getInstance().getContact(0);
        contact2 = CustomUtils.getInstance().getContact(1);
        if (contact1 != null && !Config.isMotorGy()) {
            addIcon1.setVisibility(View.INVISIBLE);
            contactName1.setVisibility(View.VISIBLE);
            try {
                contactName1.setText(contact1.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (contact2 != null && !Config.isMotorGy()) {
            addIcon2.setVisibility(View.INVISIBLE);
            contactName2.setVisibility(View.VISIBLE);
            try {
                contactName2.setText(contact2.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Starts the onVipChanged/onVipRemoved callbacks. onDestroy must unregister the card so
        // that CustomUtils stops calling into a discarded view.
        CustomUtils.getInstance().addListener(this);

        cardBg = findViewById(R.id.view_card_bg);
        // A tap on the background opens the phone screen through MirrorPhoneCard.topClick.
        // topClick below triggers this same path.
        cardBg.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                MirrorPhoneCard.topClick(getContext());
            }
        });
    }

    @Override
    public void onDestroy() {
        CustomUtils.getInstance().removeListener(this);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void topClick() {
        // Simulates a tap, so code outside the card runs exactly the same listener as a real
        // touch.
        cardBg.performClick();
    }

    @Override
    public void bottomLeftClick() {

    }

    @Override
    public void bottomRightClick() {

    }

    /**
     * Shows the name when the contact has a non-empty "name". If the name is missing, the
     * JSONException leaves contactName null and the slot returns to the add icon. A position other
     * than 0 or 1 changes no views. At the end both caches are re-read from CustomUtils rather
     * than taken from the passed object.
     */
    @Override
    public void onVipChanged(int position, JSONObject contact) {
        if (Config.isMotorGy()) {
            return;
        }
        String contactName = null;
        try {
            contactName = contact.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (position) {
            case 0:
                if (!TextUtils.isEmpty(contactName)) {
                    addIcon1.setVisibility(View.INVISIBLE);
                    contactName1.setVisibility(View.VISIBLE);
                    contactName1.setText(contactName);
                } else {
                    addIcon1.setVisibility(View.VISIBLE);
                    contactName1.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                if (!TextUtils.isEmpty(contactName)) {
                    addIcon2.setVisibility(View.INVISIBLE);
                    contactName2.setVisibility(View.VISIBLE);
                    contactName2.setText(contactName);
                } else {
                    addIcon2.setVisibility(View.VISIBLE);
                    contactName2.setVisibility(View.INVISIBLE);
                }
                break;
        }
        contact1 = CustomUtils.getInstance().getContact(0);
        contact2 = CustomUtils.getInstance().getContact(1);
    }

    /**
     * Returns the slot to its add icon, clears the text and nulls the cached contact, so a later
     * tap on the hidden name is ignored.
     */
    @Override
    public void onVipRemoved(int position) {
        if (Config.isMotorGy()) {
            return;
        }
        switch (position) {
            case 0:
                addIcon1.setVisibility(View.VISIBLE);
                contactName1.setVisibility(View.INVISIBLE);
                contactName1.setText(R.string.nullstring);
                contact1 = null;
                break;
            case 1:
                addIcon2.setVisibility(View.VISIBLE);
                contactName2.setVisibility(View.INVISIBLE);
                contactName2.setText(R.string.nullstring);
                contact2 = null;
                break;
        }
    }

    /**
     * Uses GONE, not the INVISIBLE used elsewhere, so the slot views and the divider line give up
     * their layout space as well.
     */
    public void setGyDefault() {
        addIcon1.setVisibility(GONE);
        addIcon2.setVisibility(GONE);
        contactName1.setVisibility(GONE);
        contactName2.setVisibility(GONE);
        lineView.setVisibility(GONE);
    }
}
