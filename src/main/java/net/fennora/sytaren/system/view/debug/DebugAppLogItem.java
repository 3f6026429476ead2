/*
 * A debug panel card offering log tools. A checkbox forwards its changes to a listener, and one
 * button opens the panic log through that listener. Another button opens a share-log dialog, and a
 * third zips a speech-engine directory and hands the zip to the listener. A fourth builds a text
 * dump of several services and of all threads and shows it in a dialog. The two dialogs are kept
 * in fields that clear themselves on dismiss, so detaching the view closes whichever one is still
 * open.
 */
package net.fennora.sytaren.system.view.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.io.File;
import java.util.Set;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.iflytek.IFlytekUnZipUtil;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.dialogs.EcShareLogDialog;
import net.fennora.sytaren.system.dialogs.EcSimpleDebugDialog;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;

/**
 * App日志
 */
public class DebugAppLogItem extends ConstraintLayout {

    private final MaterialButton btnDumpSys;
    private static final String TAG = "DebugAppLogItem";
    private final MaterialButton vShareIflytekLog;

    private OnActionListener mActionListener;
    private final MaterialButton btnPanicLog;
    private final MaterialButton btnShareLog;

    /**
     * Non-null only while the share dialog is showing; its dismiss listener resets the field to
     * null.
     */
    private EcShareLogDialog dialog;
    private final MaterialCheckBox vCheckBox;
    /**
     * Kept as a single stored instance so that setChecked can detach and reattach exactly this
     * listener around a programmatic change.
     */
    private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mActionListener != null) mActionListener.onChecked(isChecked);
        }
    };
    private EcSimpleDebugDialog simpleDebugDialog;

    public DebugAppLogItem(Context context) {
        this(context, null);
    }

    public DebugAppLogItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugAppLogItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.debug_share_log_item, this);
        btnDumpSys = findViewById(R.id.btn_dump_sys);
        vShareIflytekLog = findViewById(R.id.btn_share_iflytek_log);
        btnPanicLog = findViewById(R.id.btn_view_panic_log);
        btnShareLog = findViewById(R.id.btn_share_log);
        vCheckBox = findViewById(R.id.v_checked);
        initListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closing the dialogs here keeps them from outliving the view that created them once it
        // leaves the window.
        if (dialog != null) dialog.dismiss();
        if (simpleDebugDialog != null) simpleDebugDialog.dismiss();
    }

    private void initListener() {
        vCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
        btnPanicLog.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActionListener != null) mActionListener.openPanicLog();
            }
        });
        btnShareLog.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                L.e(TAG, "share log", true);
                // Both log calls run before the dialog is created, so the share request is
                // recorded even if the dialog is then cancelled.
                VMBridge.getImpl().writeLog(TAG + " share log, [FLUSH LOG]", true);
                dialog = new EcShareLogDialog(getContext(), DebugAppLogItem.this);
                dialog.setCanceledOnTouchOutside(true);
                // When a file is picked, the dialog is dismissed first, which also clears the
                // field through the dismiss listener. The file then goes to the action listener if
                // one is set.
                dialog.setListener(file -> {
                    dialog.dismiss();
                    if (mActionListener != null) {
                        mActionListener.shareLog(file);
                    }
                });
                dialog.setOnDismissListener(dialog1 -> dialog = null);
                dialog.show();
            }
        });
        vShareIflytekLog.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                MirrorLoadingUtils.show(getContext());
                // Zipping runs on a worker thread. The completion callback moves back to the main
                // thread because it dismisses the loading indicator shown above and then invokes
                // the listener.
                CBThreadPoolExecutor.runOnSubThread(() ->
                        FileStorageManager.zipDir(IFlytekUnZipUtil.getActiveDir(), "Active.zip", file ->
                        CBThreadPoolExecutor.runOnMainThread(() -> {
                            MirrorLoadingUtils.dismiss();
                            if (mActionListener != null) mActionListener.shareLog(file);
                        })));
            }
        });
        btnDumpSys.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Sections are separated by newlines: the PXCService dump, the MediaProjectService
                // dump, the music player dump, then a thread count and one line per thread in the
                // form thread:state.
                StringBuilder dumpSB = new StringBuilder(PXCService.getInstance(getContext()).dump());
                dumpSB.append("\n");
                dumpSB.append(MediaProjectService.getInstance().dump());
                dumpSB.append("\n");
                dumpSB.append(MusicPlayerStatusManager.dump());
                dumpSB.append("\nThreads: ");
                // getAllStackTraces returns a snapshot map of live threads. Only its keys are
                // used, so the count and the per-thread lines come from the same snapshot.
                Set<Thread> threads = Thread.getAllStackTraces().keySet();
                dumpSB.append(threads.size());
                dumpSB.append("\n");
                for (Thread thread : threads) {
                    dumpSB.append(thread);
                    dumpSB.append(":");
                    dumpSB.append(thread.getState());
                    dumpSB.append("\n");
                }
                if (dumpSB.length() > 0) {
                    simpleDebugDialog = new EcSimpleDebugDialog(getContext(), DebugAppLogItem.this);
                    simpleDebugDialog.setText(dumpSB.toString());
                    simpleDebugDialog.setOnDismissListener(dialog1 -> simpleDebugDialog = null);
                    simpleDebugDialog.show();
                }
            }
        });
    }

    /**
     * Removing the listener first means a programmatic change does not call onChecked back into
     * the listener; only changes made by the user are forwarded.
     */
    public void setChecked(boolean checked) {
        vCheckBox.setOnCheckedChangeListener(null);
        vCheckBox.setChecked(checked);
        vCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        mActionListener = onActionListener;
    }

    public interface OnActionListener {
        void shareLog(File file);
        void openPanicLog();
        void onChecked(boolean isChecked);
    }

}
