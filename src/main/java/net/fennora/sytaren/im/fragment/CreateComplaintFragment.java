/*
 * Collects a complaint text and up to three picked photos and posts them to the feedback API. The
 * page title comes from the "title" argument. Picked images are copied into the app cache, and
 * their paths are kept in a list shared with the photo adapter. On submit the text is checked and
 * wrapped in a FeedBackRequest with the title as module, then posted behind a progress dialog. The
 * response callbacks hop to the UI thread to close the dialog, toast, and on success leave the
 * page.
 */
package net.fennora.sytaren.im.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.FeedBackHttp;
import net.fennora.sytaren.common.httpapi.request.FeedBackRequest;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.adapter.ComplaintPhotoAdapter;
import net.fennora.sytaren.utils.L;

/**
 * Complaint about a room (argument "title", the room's name): a text and up to three photos,
 * sent to the feedback API as a complaint.
 */
public final class CreateComplaintFragment extends ImBaseFragment {
    private static final String TAG = "CreateComplaintFragment";
    /**
     * Tags the picker launch so onActivityResult can tell its result apart from any other.
     */
    private static final int REQUEST_PICK_PHOTO = 1201;

    private String title;
    /**
     * The same list instance is handed to the adapter. Adding here and then calling
     * notifyDataSetChanged is what makes a new photo appear.
     */
    private final List<String> photoPaths = new ArrayList<>();
    private ComplaintPhotoAdapter adapter;
    private View backView;
    private TextView titleView;
    private EditText contentEdit;
    private RecyclerView photoList;
    private TextView submitView;

    @Override
    public String getSelfTag() {
        return TAG;
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.fragment_im_create_complaint;
    }

    @Override
    protected void initBundleArguments(Bundle args) {
        if (args != null) {
            // Stays null when the argument is missing; both the title view and the request's
            // module then receive null.
            title = args.getString("title");
        }
    }

    @Override
    protected void initView(View rootView) {
        backView = rootView.findViewById(R.id.rl_back);
        titleView = rootView.findViewById(R.id.tv_title);
        contentEdit = rootView.findViewById(R.id.et_content);
        photoList = rootView.findViewById(R.id.rv_photos);
        submitView = rootView.findViewById(R.id.tv_submit);
        titleView.setText(title);
        // The adapter gets this fragment so its add tile and delete marks can call onAddClick and
        // onRemoveClick.
        adapter = new ComplaintPhotoAdapter(photoPaths, mActivity, this);
        photoList.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        photoList.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        backView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        submitView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                submit();
            }
        });
    }

    /** The add tile: pick a picture from the phone. */
    public void onAddClick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /** A photo's delete mark (the adapter takes it off its list). */
    public void onRemoveClick(String path) {
        L.d(TAG, "remove photo " + path);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick, and a result without a URI.
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String path = copyToCache(data.getData());
        // Keeps at most three photos; a pick made while three are already listed is not added.
        if (path != null && photoPaths.size() < 3) {
            photoPaths.add(path);
            adapter.notifyDataSetChanged();
        }
    }

    private String copyToCache(Uri uri) {
        // Names the copy after the current time in milliseconds, always with a .jpg suffix,
        // whatever the picked type.
        File file = new File(mActivity.getCacheDir(), "complaint_" + System.currentTimeMillis() + ".jpg");
        // Try-with-resources closes both streams on every path. openInputStream may return null,
        // which gives a null path.
        try (InputStream in = mActivity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return file.getAbsolutePath();
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
    }

    private void submit() {
        String content = contentEdit.getText().toString().trim();
        // The text is trimmed first, so input made only of spaces counts as empty and nothing is
        // sent.
        if (TextUtils.isEmpty(content)) {
            CToast.show(R.string.im_complaint_content_empty);
            return;
        }
        FeedBackRequest request = new FeedBackRequest();
        // The time is local time in the pattern yyyy-MM-dd HH:mm:ss.
        request.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        request.setAction_name("submit");
        FeedBackRequest.Data data = new FeedBackRequest.Data();
        data.setCategory(getString(R.string.im_complaint));
        data.setModule(title);
        // Only the number of photos goes into the content; with two photos the text "noisy" is
        // sent as "noisy [2]".
        data.setContent(photoPaths.isEmpty() ? content : content + " [" + photoPaths.size() + "]");
        request.setData(data);
        FeedBackHttp api = new FeedBackHttp();
        api.setBody(request);
        api.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
            @Override
            public void onSuccess(Object response, String raw) {
                // The response may arrive off the main thread, so the dialog, toast and navigation
                // are posted to the UI thread.
                post(() -> {
                    dismissProgressDialog();
                    CToast.show(R.string.im_complaint_success);
                    mActivity.onBackPressed();
                });
            }

            @Override
            public void onFailure(Throwable e, String raw) {
                post(() -> {
                    dismissProgressDialog();
                    CToast.show(R.string.request_http_error);
                });
            }
        });
        // The dialog is shown before the request starts, so both callbacks have a dialog to
        // dismiss.
        showProgressDialog("");
        api.post();
    }

    /**
     * Does nothing when the fragment has no activity, so a reply that comes after the page is gone
     * touches no views.
     */
    private void post(Runnable r) {
        Activity activity = mActivity;
        if (activity != null) activity.runOnUiThread(r);
    }
}
