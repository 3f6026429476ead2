/*
 * Shows the string returned by L.readPanicLog(). The string is read on a CBThreadPoolExecutor
 * thread while a progress dialog is up, then handed to the UI thread to fill txt_panic_log. The
 * delete button calls L.deletePanicLog() and blanks the text without reading again.
 */
package net.fennora.sytaren.system.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.L;

public class PanicLogFragment extends BaseFragment {

    private TextView txt_log;

    public static PanicLogFragment newInstance() {
        return new PanicLogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panic_log_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.iv_back).setOnClickListener(v -> mActivity.onBackPressed());
        txt_log = view.findViewById(R.id.txt_panic_log);
        Button btn_delete_log = view.findViewById(R.id.btn_delete_log);
        // txt_log is assigned just above, so notifyLoaded can always write into it once the
        // background read finishes.
        loadContact();
        btn_delete_log.setOnClickListener(v -> {
                L.deletePanicLog();
                // Clears the view directly instead of calling loadContact again.
                txt_log.setText("");
        });
    }

    private void loadContact() {
        // The dialog is shown before the task is queued, and it is dismissed on the UI thread
        // inside notifyLoaded.
        SytarenDialogUtil.show();
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(()-> notifyLoaded(L.readPanicLog()));
    }

    private void notifyLoaded(String content) {
        // When mActivity is null by the time the read returns, the result is dropped and nothing
        // touches the views.
        if (mActivity != null) {
            mActivity.runOnUiThread(()->{
                SytarenDialogUtil.dismiss();
                txt_log.setText(content);
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getSelfTag() {
        return "PanicLogFragment";
    }

}
