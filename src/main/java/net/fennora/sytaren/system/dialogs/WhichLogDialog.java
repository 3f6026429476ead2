/*
 * Lists the entries of FileStorageManager.getLogDir() in a dialog and lets the user step into
 * subdirectories and back up, handing any other chosen file to a LogListener. initView fills
 * logFiles once when the dialog is created. Each item click clears and refills that same list
 * through getAllLogFiles and then refreshes MyAdapter, which reads the list by reference. Going up
 * uses a made-up "<<Back" File placed first in each subdirectory listing. onThemeChanged recolours
 * views that initView looks up.
 */
package net.fennora.sytaren.system.dialogs;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.common.ScreenParams;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.FileStorageManager;

public class WhichLogDialog extends EcMirrorDialog {
    /**
     * A File with this name does not exist on disk; it is recognised only by its name, and its
     * parent is the directory being listed.
     */
    private static final String BACK_ITEM_FILE_NAME = "<<Back";
    private ListView lv_which_log;
    private MyAdapter myAdapter;
    /**
     * MyAdapter reads this same list, so every navigation step changes it in place and then calls
     * notifyDataSetChanged.
     */
    private List<File> logFiles;
    private LogListener logListener;
    private TextView vTitle;
    private View vRoot;

    @Override
    public void onCreate() {
        super.onCreate();
        // The size comes from getDialogWidth and getDialogHeight: ScreenParams.getMin() minus 32
        // dp for the width and minus 64 dp for the height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getDialogWidth(), getDialogHeight());
        layoutParams.gravity = Gravity.CENTER;
        setContentView(R.layout.which_log_dialog, layoutParams);
        initView();
    }

    public WhichLogDialog(DialogContainer dialogContainer) {
        super(dialogContainer);
    }

    public void initView() {
        lv_which_log = (ListView) findViewById(R.id.lv_which_log);
        logFiles = new ArrayList<>();
        myAdapter = new MyAdapter(logFiles);
        lv_which_log.setAdapter(myAdapter);
        lv_which_log.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes logFiles directly, because the adapter shows this list
                // unchanged.
                File file = logFiles.get(position);
                // The Back entry does not exist on disk, so isDirectory() is false for it and it
                // falls through to the name check below.
                if (file.isDirectory()) {
                    logFiles.clear();
                    logFiles.addAll(getAllLogFiles(file, true));
                    myAdapter.notifyDataSetChanged();
                } else {
                    if (file.getName().equals(BACK_ITEM_FILE_NAME)) {
                        // The Back entry's parent is the directory on screen, and its grandparent
                        // is where to return. For example, the entry logDir/a/<<Back leads back to
                        // logDir; that path equals the log directory, so hasBack is false and the
                        // root listing gets no Back entry.
                        File parentFile = file.getParentFile();
                        if (parentFile == null || !parentFile.exists()) {
                            return;
                        }
                        File grandParentFile = parentFile.getParentFile();
                        if (grandParentFile == null || !grandParentFile.exists()) {
                            return;
                        }
                        boolean hasBack = !grandParentFile.getAbsolutePath().equals(FileStorageManager.getLogDir().getAbsolutePath());
                        logFiles.clear();
                        logFiles.addAll(getAllLogFiles(grandParentFile, hasBack));
                        myAdapter.notifyDataSetChanged();
                    } else {
                        // Any real file, including one that happens to be named "<<Back", never
                        // reaches here; only other non-directory entries go to the listener.
                        if (logListener != null) {
                            logListener.logFile(file);
                        }
                    }
                }
            }
        });
        // The first listing is the log directory itself, without a Back entry.
        logFiles.addAll(getAllLogFiles(FileStorageManager.getLogDir(), false));
        myAdapter.notifyDataSetChanged();
        vRoot = findViewById(R.id.v_root);
        vTitle = (TextView) findViewById(R.id.title);
    }


    public void setListener(LogListener listener) {
        logListener = listener;
    }

    private class MyAdapter extends BaseAdapter {

        private List<File> files;
        /**
         * Formats as year_month_day hour:minute with an English locale; one instance serves every
         * row.
         */
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd HH:mm", Locale.ENGLISH);


        public MyAdapter(List<File> files) {
            this.files = files;
        }


        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the File, so code that needs the file must read
            // logFiles.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHolder myHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.which_log_dialog_item, null);
                myHolder = new MyHolder();
                myHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                myHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                myHolder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
                convertView.setTag(myHolder);
            } else {
                myHolder = (MyHolder) convertView.getTag();
            }
            // For the Back entry, lastModified() and length() are 0 because it does not exist, so
            // its row shows the epoch-based time and ".00 B ".
            File file = files.get(position);
            myHolder.tv_name.setText(file.getName());
            String formatTime = format.format(new Date(file.lastModified()));
            myHolder.tv_time.setText(getContext().getString(R.string.file_last_modify_time, formatTime));
            String formatFileSize = formetFileSize(file.length());
            myHolder.tv_size.setText(getContext().getString(R.string.file_size, formatFileSize));

            // Colours are set again on every bind, so recycled rows also take on the current phone
            // theme.
            Theme phoneTheme = ThemeManager.get().getPhoneTheme();
            myHolder.tv_name.setTextColor(phoneTheme.color(R.color.C_Pop_Text_Main));
            myHolder.tv_time.setTextColor(phoneTheme.color(R.color.C_Pop_Text_Scend));
            myHolder.tv_size.setTextColor(phoneTheme.color(R.color.C_Pop_Text_Scend));

            return convertView;
        }


    }

    private static class MyHolder {
        TextView tv_name, tv_time, tv_size;
    }

    public int getDialogWidth() {
        return ScreenParams.getMin() - DimenUtil.dp2PixelSize(getContext(), 32);
    }

    @Override
    public int getDialogHeight() {
        return ScreenParams.getMin() - DimenUtil.dp2PixelSize(getContext(), 32 * 2);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vRoot.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        vTitle.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        lv_which_log.setSelector(theme.drawable(getContext(), R.drawable.theme_phone_selector_list_item_bg));

    }

    public List<File> getAllLogFiles(File currentDir, boolean back) {
        List<File> files = new ArrayList<>();
        // A missing path or a non-directory yields an empty list, with only the Back entry if back
        // is true.
        if (currentDir.exists() && currentDir.isDirectory()) {
            File[] listFiles = currentDir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    // Entries whose length() is 0 are left out, which includes empty files; for
                    // directories, Java leaves the value of length() unspecified.
                    if (file.length() > 0) {
                        files.add(file);
                    }
                }
            }

        }
        // Comparing o2 with o1 sorts newest first; for modification times 100 and 200, the 200
        // file comes first.
        Collections.sort(files, (o1, o2) -> {
            long lastModified = o1.lastModified();
            return Long.compare(o2.lastModified(),
                    lastModified);// 新的文件排在前面
        });
        if (back) {
            // The Back entry is inserted after sorting, so it always stays at index 0.
            files.add(0, new File(currentDir, BACK_ITEM_FILE_NAME));
        }
        return files;
    }


    /**
     * Divides by powers of 1024 and always prints two decimals; 1536 becomes 1536 / 1024 = 1.5,
     * giving "1.50 K ". Values below one unit print without a leading zero, so 0 gives ".00 B ". A
     * null argument returns an empty string.
     */
    public static String formetFileSize(Long fileS) {//转换文件大小
        if (fileS == null) {
            return "";
        } else {
            DecimalFormat df = new DecimalFormat("#.00");
            String fileSizeString = "";
            if (fileS < 1024) {
                fileSizeString = df.format((double) fileS) + " B ";
            } else if (fileS < 1048576) {
                fileSizeString = df.format((double) fileS / 1024) + " K ";
            } else if (fileS < 1073741824) {
                fileSizeString = df.format((double) fileS / 1048576) + " M ";
            } else {
                fileSizeString = df.format((double) fileS / 1073741824) + " G ";
            }
            return fileSizeString;
        }
    }

    public interface LogListener {
        void logFile(File f);
    }


}
