/*
 * Lists the special permissions the link still lacks and sends the user to the system screen for
 * each one. onCreateView reads the caller type and builds the list. onResume calls refresh, which
 * rechecks every permission from DangerPermission.getAll(from). If some are still missing, it
 * shows them; if none remain, it hides the car-side view, reports success and closes. Coming back
 * from a system screen resumes the fragment, which triggers the next refresh.
 */
package net.fennora.sytaren.permission;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.ProjectionPermissionRequestUtil;
import net.fennora.sytaren.ec.ProjectionPermission;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.fragment.DangerShadeActionCallback;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.DangerousPermissionView;

/**
 * Walks the user through the permissions the link still needs: the list highlights the first one
 * missing, "next" opens its system screen, and on return (onResume) the list is checked again.
 * When nothing is missing the page closes and tells the car-side view (if any) that it
 * succeeded.
 */
public class DangerousPermissionFragment extends BaseFragment {
    private static final String TAG = "DangerousPermissionFragment";
    private DangerPermissionAdapter adapter;
    private DangerousPermissionView mirrorDangerView;
    /**
     * Told onBack(true) when everything is granted and onBack(false) when the user backs out.
     */
    private DangerShadeActionCallback shadeAction;
    /**
     * Which caller opened the page; it is handed to each DangerPermission and changes how
     * accessibility is checked.
     */
    private int from = DangerPermissionCheckHelper.FROM_FIRST_REQUEST;
    private ArrayList<DangerPermission> permissions = new ArrayList<>();

    public void setMirrorDangerView(DangerousPermissionView view) {
        mirrorDangerView = view;
    }

    public void setShadeAction(DangerShadeActionCallback action) {
        shadeAction = action;
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_danger_permission, container, false);
        Bundle args = getArguments();
        if (args != null) {
            // The argument overrides the default only when present; without arguments the
            // first-request value stays.
            from = args.getInt(DangerPermissionCheckHelper.FROM_WHICH, from);
        }
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new DangerPermissionAdapter(getContext());
        adapter.setItemClickListener(new DangerPermissionAdapter.PermissionAdapterListener() {
            @Override
            public void onHighLightChanged(int position) {
                L.d(TAG, "highlight " + position);
            }

            @Override
            public void itemClick(View v, DangerPermission permission) {
                request(permission);
            }
        });
        recyclerView.setAdapter(adapter);
        TextView next = view.findViewById(R.id.tv_next);
        next.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The next button acts as a tap on the highlighted row: it looks up that row's
                // holder and lets the adapter handle the click. If that row has no bound holder,
                // for example because it is scrolled off screen, the button does nothing.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapter.getPosition());
                if (holder instanceof DangerPermissionAdapter.ViewHolder) {
                    adapter.click((DangerPermissionAdapter.ViewHolder) holder);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // refresh also runs from the screen-capture callback; without an adapter the view has not
        // been built, so there is nothing to update.
        if (adapter == null) {
            return;
        }
        permissions = new ArrayList<>();
        for (DangerPermission permission : DangerPermission.getAll(from)) {
            // Anything not reporting STATU_SUCCESS is kept, so a permission drops off as soon as
            // its check succeeds. For example, if only Bluetooth still fails, the list holds one
            // entry.
            if (permission.checkPermission() != DangerPermissionCheckHelper.STATU_SUCCESS) {
                permissions.add(permission);
            }
        }
        // When nothing is left, the car view is hidden, the host hears success, and the page
        // finishes without touching the adapter.
        if (permissions.isEmpty()) {
            L.d(TAG, "all granted");
            if (mirrorDangerView != null) {
                mirrorDangerView.setVisibility(View.GONE);
            }
            if (shadeAction != null) {
                shadeAction.onBack(true);
            }
            finish();
            return;
        }
        if (mirrorDangerView != null) {
            mirrorDangerView.setResources(permissions);
        }
        // The highlight goes back to the start so it points at the first missing permission of the
        // new list.
        adapter.resetHighLightPos();
        adapter.setDisplayPermission(permissions);
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the system screen that grants the permission.
     */
    private void request(DangerPermission permission) {
        Intent intent = null;
        // Overlay and screen capture go through helpers and return early. Every other known id
        // builds a settings intent, and an unknown id returns, so intent is never null at
        // startActivity.
        switch (permission.getOderId()) {
            case DangerPermission.FLOAT_VIEW:
                DangerPermissionCheckHelper.requestFloatWindowPermission(mActivity);
                return;
            case DangerPermission.NOTIFY:
                intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                break;
            case DangerPermission.ACCESSIBILITY:
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                break;
            case DangerPermission.SCREEN:
                ProjectionPermissionRequestUtil.requestMediaProjectionPermission(mActivity, new ProjectionPermission.MediaProjectionRequestCallback() {
                    @Override
                    public void onResult(int resultCode, Intent data) {
                        // Screen capture answers through this callback, so the list is rechecked
                        // here too.
                        refresh();
                    }

                    @Override
                    public void onError(String message) {
                        L.e(TAG, "screen capture refused: " + message);
                    }
                });
                return;
            case DangerPermission.BLUETOOTH:
                intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                break;
            case DangerPermission.NOTIFY_BAR:
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mActivity.getPackageName()));
                break;
            default:
                return;
        }
        // A settings screen may be missing on a device; the exception is logged and the page stays
        // as it is.
        try {
            startActivity(intent);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    @Override
    public boolean onBackPressed() {
        // The host learns of the cancellation before the base class handles back.
        if (shadeAction != null) {
            shadeAction.onBack(false);
        }
        return super.onBackPressed();
    }
}
