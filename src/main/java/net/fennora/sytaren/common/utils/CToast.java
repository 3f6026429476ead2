package net.fennora.sytaren.common.utils;

import android.text.TextUtils;
import android.widget.Toast;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorStandardToast;
import net.fennora.sytaren.common.dialog.VirtualToastFactory;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * App toast: shown in the car or phone toast container while one is installed, else over the
 * top activity, else as a system toast. May be called from any thread.
 */
public class CToast {
    private static final String TAG = "CToast";
    private static final int DURATION = 3000;

    private CToast() {
    }

    public static void show(int stringId) {
        show(MainApplication.getInstance().getString(stringId));
    }

    public static void show(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        L.d(TAG, "show: " + text);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            MirrorStandardToast toast = DialogFactory.createToast(MirrorStandardToast.class);
            if (toast == null) {
                if (!VirtualToastFactory.show(text, DURATION)) {
                    Toast.makeText(MainApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            toast.setText(text);
            toast.setDuration(DURATION);
            toast.setTheme(ThemeManager.get().getTheme(DialogFactory.isCarToastContainer(null)));
            toast.show();
        });
    }

    public static void systemShow(int stringId) {
        systemShow(MainApplication.getInstance().getString(stringId));
    }

    /**
     * Always a system toast on the phone, even while mirroring.
     */
    public static void systemShow(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        CBThreadPoolExecutor.runOnMainThread(() ->
                Toast.makeText(MainApplication.getInstance(), text, Toast.LENGTH_SHORT).show());
    }
}
