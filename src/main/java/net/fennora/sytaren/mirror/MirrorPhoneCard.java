/*
 * Renders a home-screen phone card with one phone block and two favourite-contact slots, and
 * routes taps either to the car's Bluetooth phone or to phone-side layers. onCreate inflates a
 * landscape or portrait layout, looks up the views, wires the click handlers, loads slots 0 and 1
 * from CustomUtils and registers a listener there that onDestroy removes again. The fields
 * contact1 and contact2 are shared between the slot click handlers and that listener: a null value
 * means the slot is empty. onThemeChanged dereferences views that onCreate finds, so it has to run
 * after onCreate. The static actionCLick and topClick take only a Context, so they can run without
 * a card instance.
 */
package net.fennora.sytaren.mirror;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.phone.layer.MirrorContactsLayer;
import net.fennora.sytaren.phone.layer.MirrorPhoneLayer;
import net.fennora.sytaren.phone.listener.PhoneVipListener;
import net.fennora.sytaren.phone.utils.CustomUtils;
import net.fennora.sytaren.phone.utils.PhoneStatUtils;
import net.fennora.sytaren.phone.utils.PhoneUtils;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_OPEN_BLUETOOTH_PHONE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DynamicPermissionRequester;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MirrorPhoneCard extends IMirrorCard {
    private View phoneBlock;
    private View contactBlock1;
    private View contactBlock2;
    private TextView phoneTitle;
    /**
     * The add icons' visibility, not the cached contact, decides whether a tap on a slot opens the
     * picker or dials.
     */
    ImageView addIcon1;
    ImageView addIcon2;
    TextView contactName1;
    TextView contactName2;
    /**
     * Cached JSON for slots 0 and 1, read with the keys "name" and "number"; these are replaced
     * whenever the listener reports a change.
     */
    JSONObject contact1;
    JSONObject contact2;
    private ImageView phoneIcon;
    private View divider;
    /**
     * Held in a field so that onDestroy can remove the same instance that onCreate added.
     */
    private PhoneVipListener vipListener;

    /**
     * A position other than -1 opens the contact picker for that slot; -1 calls the given contact.
     */
    public static void actionCLick(final Context context, final int vip, final JSONObject contact) {
        if (vip != -1) {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED) {
                Bundle bundle = new Bundle();
                bundle.putInt("position", vip);
                LayerManager.get().add(new MirrorContactsLayer(), bundle);
            } else {
                // Without READ_CONTACTS the request goes through the top activity, and only a
                // FragmentActivity can host it; for any other activity nothing opens, but the
                // analytics event below is still recorded.
                Activity activity = ActivityStackManager.getInstance().getTopActivity();
                if (activity instanceof FragmentActivity) {
                    final DynamicPermissionRequester requester = new DynamicPermissionRequester((FragmentActivity) activity);
                    requester.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, new DynamicPermissionRequester.ResultCallback() {
                        @Override
                        public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                            // The result counts as a grant only when there is exactly one result
                            // and it is granted. On denial, the settings toast appears only when
                            // the system says no rationale should be shown.
                            if (null == grantResults || grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                                    CToast.show("到设置开启通讯录权限");
                                }
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("position", vip);
                                LayerManager.get().add(new MirrorContactsLayer(), bundle);
                            }
                        }
                    });
                }
            }
            MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "电话-添加1");
        } else if (contact != null) {
            // With a client that supports Bluetooth calls but isn't connected, pairing not
            // disabled in debug, and not LHU, the pairing dialog is shown and the method returns
            // before any analytics are recorded.
            if (BlueToothPhoneTools.isClientSupportBTCall() && !BlueToothPhoneTools.isClientConnected()
                    && !DebugManager.get().isCloseBlueToothPair() && !Config.isLHU()) {
                BlueToothPhoneTools.showBlueToothDialog(1);
                return;
            } else {
                PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                try {
                    final String name = contact.getString("name");
                    final String number = contact.getString("number");
                    // On Ford with a connecting car that supports Bluetooth calls, the call is
                    // sent to the car as a callout command and the method returns early, so the
                    // dial analytics below are skipped. Otherwise the phone itself dials.
                    if (Config.isFord() && pxcForCar.isConnecting() && pxcForCar.isSupportBTCall()) {
                        ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH sendCmd = new ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH(context);
                        sendCmd.setName(name);
                        sendCmd.setNumber(number);
                        pxcForCar.addSendCmdIfConnected(sendCmd);
                        return;
                    } else {
                        PhoneUtils.clickCallPhone(context, name, number, 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "电话-拨打1");
            PhoneStatUtils.onEvent(MainApplication.getInstance(), "常用联系人");
        }
    }

    /**
     * Runs the same decision chain as the call branch of actionCLick but records no analytics;
     * both callers do that themselves after a non-null check. contact must not be null.
     */
    static void callContact(MirrorPhoneCard card, JSONObject contact) {
        if (BlueToothPhoneTools.isClientSupportBTCall() && !BlueToothPhoneTools.isClientConnected()
                && !DebugManager.get().isCloseBlueToothPair() && !Config.isLHU()) {
            BlueToothPhoneTools.showBlueToothDialog(1);
        } else {
            PXCForCar pxcForCar = PXCService.getInstance(card.getContext()).getPXCForCar();
            try {
                final String name = contact.getString("name");
                final String number = contact.getString("number");
                if (Config.isFord() && pxcForCar.isConnecting() && pxcForCar.isSupportBTCall()) {
                    ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH sendCmd = new ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH(card.getContext());
                    sendCmd.setName(name);
                    sendCmd.setNumber(number);
                    pxcForCar.addSendCmdIfConnected(sendCmd);
                } else {
                    PhoneUtils.clickCallPhone(card.getContext(), name, number, 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public MirrorPhoneCard(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout is chosen once, here; onThemeChanged checks orientation again so that the
        // backgrounds match the inflated layout.
        int layoutId = OrientationManager.get().isLand(getContext()) ? R.layout.mirror_phone_card_land : R.layout.mirror_phone_card_port;
        inflate(getContext(), layoutId, this);
        phoneBlock = findViewById(R.id.v_phone_block);
        phoneBlock.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                topClick(getContext());
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "电话");
            }
        });
        contactBlock1 = findViewById(R.id.v_phone_contacts1);
        contactBlock2 = findViewById(R.id.v_phone_contacts2);
        phoneTitle = findViewById(R.id.tv_phone);
        addIcon1 = findViewById(R.id.iv_add1);
        addIcon2 = findViewById(R.id.iv_add2);
        contactName1 = findViewById(R.id.tv_show1);
        contactName2 = findViewById(R.id.tv_show2);
        divider = findViewById(R.id.v_divider);
        phoneIcon = findViewById(R.id.iv_phone);
        // A visible add icon opens the picker for position 0. Otherwise a visible name dials
        // contact1, and a null contact1 makes the tap do nothing.
        contactBlock1.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (addIcon1.getVisibility() == VISIBLE) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", 0);
                    LayerManager.get().add(new MirrorContactsLayer(), bundle);
                    MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "电话-添加1");
                } else if (contactName1.getVisibility() == VISIBLE) {
                    if (contact1 != null) {
                        callContact(MirrorPhoneCard.this, contact1);
                        MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "电话-拨打1");
                        PhoneStatUtils.onEvent(MainApplication.getInstance(), "常用联系人");
                    }
                }
            }
        });
        contactBlock2.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (addIcon2.getVisibility() == VISIBLE) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", 1);
                    LayerManager.get().add(new MirrorContactsLayer(), bundle);
                    MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "电话-添加2");
                } else if (contactName2.getVisibility() == VISIBLE) {
                    if (contact2 != null) {
                        callContact(MirrorPhoneCard.this, contact2);
                        MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "电话-拨打2");
                        PhoneStatUtils.onEvent(MainApplication.getInstance(), "常用联系人");
                    }
                }
            }
        });
        // Slots start in whatever state the layout declares; only a stored contact hides the add
        // icon and shows the name.
        contact1 = CustomUtils.getInstance().getContact(0);
        contact2 = CustomUtils.getInstance().getContact(1);
        if (contact1 != null) {
            addIcon1.setVisibility(GONE);
            contactName1.setVisibility(VISIBLE);
            try {
                contactName1.setText(contact1.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (contact2 != null) {
            addIcon2.setVisibility(GONE);
            contactName2.setVisibility(VISIBLE);
            try {
                contactName2.setText(contact2.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        vipListener = new PhoneVipListener() {
            @Override
            public void onVipChanged(int position, JSONObject contact) {
                // If the key is missing, name stays null and the slot falls into the empty branch,
                // so the add icon shows again.
                String name = null;
                try {
                    name = contact.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only positions 0 and 1 update views. Any other index only triggers the re-read
                // below.
                switch (position) {
                    case 0:
                        if (!TextUtils.isEmpty(name)) {
                            addIcon1.setVisibility(GONE);
                            contactName1.setVisibility(VISIBLE);
                            contactName1.setText(name);
                        } else {
                            addIcon1.setVisibility(VISIBLE);
                            contactName1.setVisibility(GONE);
                        }
                        break;
                    case 1:
                        if (!TextUtils.isEmpty(name)) {
                            addIcon2.setVisibility(GONE);
                            contactName2.setVisibility(VISIBLE);
                            contactName2.setText(name);
                        } else {
                            addIcon2.setVisibility(VISIBLE);
                            contactName2.setVisibility(GONE);
                        }
                        break;
                }
                // Both slots are re-read from CustomUtils for any position, so the cached contacts
                // follow the store even when no view changed.
                contact1 = CustomUtils.getInstance().getContact(0);
                contact2 = CustomUtils.getInstance().getContact(1);
            }

            @Override
            public void onVipRemoved(int position) {
                L.d("onVipChanged", "onVipRemoved vip = " + position);
                switch (position) {
                    case 0:
                        addIcon1.setVisibility(VISIBLE);
                        // INVISIBLE keeps the name view's layout space, whereas the empty branch
                        // in onVipChanged uses GONE. The cleared field stops a later tap from
                        // dialing the removed contact.
                        contactName1.setVisibility(INVISIBLE);
                        contactName1.setText(R.string.nullstring);
                        contact1 = null;
                        break;
                    case 1:
                        addIcon2.setVisibility(VISIBLE);
                        contactName2.setVisibility(INVISIBLE);
                        contactName2.setText(R.string.nullstring);
                        contact2 = null;
                        break;
                }
            }
        };
        // Registered only after every view is found and initialised, because callbacks write to
        // those views straight away.
        CustomUtils.getInstance().addListener(vipListener);
        onThemeChanged(ThemeManager.get().getTheme());
        Config.isLHU();
    }

    /**
     * Returns true only from the final branch. The Ford path and the pairing-dialog path both
     * return false. Example: a Ford build with projection connected schedules the open-phone
     * command on the pool thread 600 ms later and returns false, without opening any layer.
     */
    public static boolean topClick(Context context) {
        if (Config.isFord() &&
                (PXCService.getInstance(context).getPXCForCar().isConnecting() || MediaProjectService.getInstance().isProjectionConnected())) {
            // The delayed task fetches the car connection again when it runs, rather than using
            // one captured now.
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> PXCService.getInstance(context).getPXCForCar()
                    .addSendCmdIfConnected(new ECP_P2C_OPEN_BLUETOOTH_PHONE(MainApplication.getInstance())), 600);
            return false;
        } else if (BlueToothPhoneTools.isClientSupportBTCall() && !BlueToothPhoneTools.isClientConnected()
                && !DebugManager.get().isCloseBlueToothPair() && !Config.isLHU()) {
            L.d("MirrorPhoneCard", "topClick: showBlueToothDialog");
            BlueToothPhoneTools.showBlueToothDialog(1);
        } else {
            PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
            // The phone layer opens when the car isn't connecting or the head unit lacks Bluetooth
            // calling. If a MirrorPhoneLayer is already on top, it is not stacked a second time.
            if (!pxcForCar.isConnecting() || !PXCForCar.isSupportBTCallByHU()) {
                final Layer current = LayerManager.get().getTop();
                L.d("MirrorPhoneCard", "topClick: top=" + current);
                if (!(current instanceof MirrorPhoneLayer)) {
                    // add pushes the layer onto the existing stack; replaceAll discards the
                    // current layers, so Back can't return to them.
                    if (KeyConfig.get().supportMotoHome() && context instanceof Activity) {
                        LayerManager.get().add(new MirrorPhoneLayer());
                    } else {
                        LayerManager.get().replaceAll(new MirrorPhoneLayer());
                    }
                }
            }
            L.d("MirrorPhoneCard", "topClick: addSendCmdIfConnected ECP_P2C_OPEN_BLUETOOTH_PHONE");
            // Reached on every path of this branch, whether or not a layer was opened.
            pxcForCar.addSendCmdIfConnected(new ECP_P2C_OPEN_BLUETOOTH_PHONE(MainApplication.getInstance()));
            return true;
        }
        return false;
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.PHONE;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The base class applies its own theming before the card-specific views are styled.
        super.onThemeChanged(theme);
        phoneTitle.setTextColor(theme.color(R.color.c_t1));
        phoneIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_tel));
        if (OrientationManager.get().isLand(getContext())) {
            // Each block gets a position-specific background: top and two bottom corners in
            // landscape, left and two right corners in portrait.
            phoneBlock.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_top));
            contactBlock1.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_left));
            contactBlock2.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_right));
        } else {
            phoneBlock.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_left));
            contactBlock1.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_top));
            contactBlock2.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_bottom));
        }
        addIcon1.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_add));
        addIcon2.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_add));
        contactName1.setTextColor(theme.color(R.color.c_t5));
        contactName2.setTextColor(theme.color(R.color.c_t5));
        // Unlike the other views, the divider is null-checked, so a layout without R.id.v_divider
        // still themes without a crash.
        if (null != divider) divider.setBackgroundColor(theme.color(R.color.c_l6));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this removal CustomUtils would keep the listener, which would go on updating the
        // destroyed card's views and fields.
        CustomUtils.getInstance().removeListener(vipListener);
    }
}
