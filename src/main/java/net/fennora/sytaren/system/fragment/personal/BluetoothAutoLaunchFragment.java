/*
 * Lets the user pick one bonded Bluetooth audio device and switch an auto-launch option, both
 * stored through Util. When the view is created, the saved toggle is loaded into the checkbox and
 * a state-change receiver is registered. onActivityCreated turns the adapter on if it is off.
 * onResume and the receiver's on and off events call checkBluetoothToggle, which either shows a
 * hint or rebuilds mData from the bonded devices. The list adapter reads mData and compares each
 * entry with the saved address, while an item tap stores or clears that address and refreshes the
 * list. onDestroyView unregisters the receiver and drops the adapter and list, so the next view
 * starts fresh.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bluetooth.utils.Util;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.view.CommonTitleView;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.L;

public final class BluetoothAutoLaunchFragment extends BaseFragment implements CommonTitleView.OnTitleClickListener {
    private CheckBox mAutoLaunchToggle;
    private TextView mTvSetting;
    private ListView mListView;
    private BaseActivity mActivity;
    private DeviceAdapter mAdapter;
    private TextView mTvHint;
    private CommonTitleView mCtv_title;
    /**
     * Static, so it outlives this fragment instance: once the settings screen has been opened it
     * stays true, and this class never sets it back to false.
     */
    public static boolean hasRequestBlueTooth;

    /**
     * Name and address of one listed device, copied from a BluetoothDevice in initListAdapter; the
     * address is the value saved as the bound device.
     */
    public static class Device {
        public Device(String name, String address) {
            this.name = name;
            this.address = address;
        }

        private String name;
        private String address;

        /**
         * Fills the scan_device format string with the name and the address minus its first six
         * characters, so "00:11:22:33:44:55" gives "22:33:44:55"; an address shorter than six
         * characters would throw StringIndexOutOfBoundsException.
         */
        public String getFormatName(Context context) {
            String scan_device = context.getString(R.string.scan_device);
            return String.format(scan_device, name, address.substring(6, address.length()));
        }
    }

    public static class ViewHolder {
        TextView device;
        TextView bind_status;

        /**
         * Colours a row with the theme colour and the "bind" label when bound is true, and
         * otherwise resets it to white with no label. Both branches must set both views, because
         * recycled rows keep their last state.
         */
        public void setBindStatus(Activity activity, boolean bound) {
            if (bound) {
                device.setTextColor(activity.getResources().getColor(R.color.theme_color));
                bind_status.setText(R.string.bind);
            } else {
                device.setTextColor(activity.getResources().getColor(R.color.white));
                bind_status.setText(R.string.nullstring);
            }
        }
    }

    /**
     * Shows the rows of mData and marks as bound the one whose address equals the address saved
     * through Util. mSpAddress caches that saved value and is reread on every
     * notifyDataSetChanged, so a tap that changes the saved address shows up once the list is
     * refreshed.
     */
    private class DeviceAdapter extends BaseAdapter {
        private String mSpAddress;

        DeviceAdapter() {
            super();
            mSpAddress = Util.getAddress(mActivity);
        }

        @Override
        public void notifyDataSetChanged() {
            mSpAddress = Util.getAddress(mActivity);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Rows are inflated only when no recycled view is given; the holder is kept in the
            // view's tag so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(mActivity).inflate(R.layout.bluetooth_auto_launch_list_view_item, parent, false);
                holder.device = (TextView) view.findViewById(R.id.tv_device_info);
                holder.bind_status = (TextView) view.findViewById(R.id.tv_bind_status);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            Device d = mData.get(position);
            // The bind state is applied only when an address has been saved; the empty string
            // saved on unbinding matches no device, so every row is shown as unbound.
            if (mSpAddress != null) {
                holder.setBindStatus(mActivity, mSpAddress.equals(d.address));
            }
            holder.device.setText(d.getFormatName(mActivity));
            return view;
        }


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity, or this cast throws ClassCastException; mActivity is
        // used by the adapter, the listeners and the receiver registration.
        mActivity = (BaseActivity) activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth_auto_launch, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initListener();
        // From API 26 on the receiver is registered with RECEIVER_EXPORTED. It is registered with
        // each view and unregistered in onDestroyView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
        } else {
            mActivity.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }


    private void initView(View view) {
        mAutoLaunchToggle = (CheckBox) view.findViewById(R.id.cb_auto_launch_toggle);
        mTvSetting = (TextView) view.findViewById(R.id.tv_setting_bluetooth);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mTvHint = (TextView) view.findViewById(R.id.tv_hint);
        // The stored toggle is set here before initListener attaches the change listener, so
        // restoring it neither records an event nor writes the value back.
        mAutoLaunchToggle.setChecked(Util.getToggle(mActivity));
        mCtv_title = (CommonTitleView) view.findViewById(R.id.ctv_title);
        initPageTitle();
    }

    private void initPageTitle() {
        mCtv_title.setCancelVisible(false);
        mCtv_title.setTitleText(R.string.bt_auto_launch);
    }

    private void initListener() {
        mAutoLaunchToggle.setOnCheckedChangeListener(mAutoLaunchCheckListener);
        mTvSetting.setOnClickListener(mSettingListener);
        if (mListView != null) {
            mListView.setOnItemClickListener(mItemClickListener);
        }
        mCtv_title.setOnTitleClickListener(this);
    }

    /**
     * On every user change of the checkbox, records an open or close event and then persists the
     * new state.
     */
    private CompoundButton.OnCheckedChangeListener mAutoLaunchCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, Motion.PERSON_SETTING_CLICK_BLUETOOTH_LAUNCH_OPEN.toString());
            } else {
                MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, Motion.PERSON_SETTING_CLICK_BLUETOOTH_LAUNCH_CLOSE.toString());
            }
            Util.setToggle(mActivity, isChecked);
        }
    };


    private OnSingleClickListener mSettingListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            try {
                // Opens the system Bluetooth settings for a result with request code 10008, which
                // goes to the host activity. After the first launch the static flag is set, so
                // later taps do nothing while it stays true. If starting the activity throws, the
                // error is logged and the flag stays false.
                if (!hasRequestBlueTooth) {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    mActivity.startActivityForResult(intent, 10008);
                    hasRequestBlueTooth = true;
                }
            } catch (Exception e) {
                L.e(getSelfTag(), e);
            }


        }
    };
    private OnItemSingleClickListener mItemClickListener = new OnItemSingleClickListener() {

        @Override
        public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping the bound device unbinds it by saving an empty address; tapping any other
            // device makes it the only bound one, replacing the previous address.
            String spAddress = Util.getAddress(mActivity);
            Device device = mData.get(position);
            if (spAddress != null && spAddress.equals(device.address)) {
                Util.setAddress(mActivity, "");
            } else {
                Util.setAddress(mActivity, device.address);
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Turns Bluetooth on when it is off; enabling completes asynchronously, and the STATE_ON
        // broadcast that follows makes the receiver registered in onViewCreated load the device
        // list.
        final BluetoothAdapter adapter = BluetoothUtil.getDefaultBluetoothAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks on each resume, so changes made in the Bluetooth settings screen, such as new
        // pairings, show up on return.
        checkBluetoothToggle();
    }

    /**
     * With no adapter or Bluetooth off, clears mData and shows the "not open" hint as the list's
     * empty view; otherwise it reloads the bonded devices.
     */
    private void checkBluetoothToggle() {
        final BluetoothAdapter adapter = BluetoothUtil.getDefaultBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            mData.clear();
            mTvHint.setText(R.string.bluetooth_not_open);
            if (mListView != null) {
                mListView.setEmptyView(mTvHint);
            }
        } else {
            initData();
        }
    }

    private List<Device> mData = new ArrayList<>();
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the fully off and fully on states recheck the list; the transitional states and
            // a missing extra, read as -1, are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    checkBluetoothToggle();
                    break;
                case BluetoothAdapter.STATE_ON:
                    checkBluetoothToggle();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                default:
                    break;
            }
        }
    };

    private void initData() {
        final BluetoothAdapter adapter = BluetoothUtil.getDefaultBluetoothAdapter();
        if (adapter == null) {
            return;
        }
        // A null or empty set of bonded devices gives the "no bonded device" hint instead of a
        // list.
        final Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null || devices.isEmpty()) {
            mData.clear();
            mTvHint.setText(R.string.no_has_bond_device);
            if (mListView != null) {
                mListView.setEmptyView(mTvHint);
            }
        } else {
            initListAdapter(devices);
        }
    }

    /**
     * Rebuilds mData from scratch on each call, so devices unpaired since the last load disappear.
     */
    private void initListAdapter(Set<BluetoothDevice> devices) {
        mData.clear();
        for (BluetoothDevice d : devices) {
            // A device is kept when its class is known and its major class is audio/video, or when
            // its name exactly equals one of three listed names; a device with a null class is
            // dropped even if its name matches.
            if (d != null && d.getBluetoothClass() != null && (d.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO || "HY82".equals(d.getName()) || "Ylfk".equals(d.getName()) || "YLFKmini".equals(d.getName()))) {
                mData.add(new Device(d.getName(), d.getAddress()));
            }
        }
        // If the filter left nothing, the same hint as for no bonded devices is shown.
        if (mData.isEmpty()) {
            mTvHint.setText(R.string.no_has_bond_device);
            if (mListView != null) {
                mListView.setEmptyView(mTvHint);
            }
        } else {
            // The adapter is created and attached once per view; later reloads only notify it,
            // which also rereads the saved address.
            if (mAdapter == null) {
                mAdapter = new DeviceAdapter();
                if (mListView != null) {
                    mListView.setAdapter(mAdapter);
                }
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClickTitleCancel() {

    }

    @Override
    public void onClickTitleDone(boolean isSaveSuccess) {

    }

    @Override
    public void onClickTitleBack() {
        // 回到到上一层
        mActivity.onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is kept, so the next view registers it again in onViewCreated.
        if (mBluetoothReceiver != null) {
            mActivity.unregisterReceiver(mBluetoothReceiver);
        }
        // Clearing the adapter makes the next view's initListAdapter create a new one and attach
        // it to its own ListView, instead of notifying one bound to the destroyed list.
        mAdapter = null;
        mListView = null;
    }

    @Override
    public String getSelfTag() {
        return "BluetoothAutoLaunchFragment";
    }
}
