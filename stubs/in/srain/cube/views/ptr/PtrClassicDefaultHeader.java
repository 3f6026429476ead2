/*
 * Stand-in for in.srain.cube.views.ptr.PtrClassicDefaultHeader of the ultra-pull-to-refresh
 * load-more fork: a text header showing the pull state and the last update time.
 */
package in.srain.cube.views.ptr;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Unlike the library's header, which saves the last update time in SharedPreferences under the
 * related object's class name, this stub keeps that time only in memory and shows text alone.
 */
public class PtrClassicDefaultHeader extends FrameLayout implements PtrUIHandler {
    private final TextView textView;
    private long lastUpdateTime = -1;
    private String lastUpdateKey;

    public PtrClassicDefaultHeader(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The owner whose last update time is shown (its class name is the key).
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        lastUpdateKey = object == null ? null : object.getClass().getName();
    }

    private String lastTime() {
        if (lastUpdateTime < 0) {
            return "";
        }
        return "  " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(lastUpdateTime));
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        textView.setText("下拉刷新" + lastTime());
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        textView.setText("释放刷新" + lastTime());
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        textView.setText("正在刷新...");
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        lastUpdateTime = System.currentTimeMillis();
        textView.setText("刷新完成");
    }

    String getLastUpdateKey() {
        return lastUpdateKey;
    }
}
