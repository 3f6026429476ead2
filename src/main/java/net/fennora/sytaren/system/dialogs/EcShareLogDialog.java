/*
 * A modal list for browsing the log directory from FileStorageManager and handing a chosen file to
 * LogListener. The list shows the newest entries first. Navigation state lives in logFiles, which
 * MyAdapter holds by reference. Each move clears and refills that list in place and then calls
 * notifyDataSetChanged. Tapping a directory descends into it. A synthetic "<<Back" entry, a File
 * built under the shown directory and not created on disk, sits first in subfolder listings and
 * climbs one level. The constructor calls initView before onThemeChanged because the theming reads
 * views that initView assigns.
 */
package net.fennora.sytaren.system.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.ScreenParams;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.FileStorageManager;

public class EcShareLogDialog extends Dialog {

    /**
     * Receives only non-directory entries whose name is not the back marker.
     */
    public interface LogListener {
        void logFile(File file);
    }

    /**
     * The click handler treats any non-directory entry with this name as the back entry.
     */
    private static final String BACK_ITEM_FILE_NAME = "<<Back";

    private ListView lv_which_log;
    private MyAdapter myAdapter;

    private List<File> logFiles;

    private LogListener logListener;

    private TextView vTitle;
    private View vRoot;

    public EcShareLogDialog(Context context, ViewGroup contentRoot) {
        super(context,R.style.BleBaseDialog);
        setContentView(LayoutInflater.from(context).inflate(net.fennora.sytaren.system.R.layout.which_log_dialog,
                        contentRoot, false),
                new ViewGroup.LayoutParams(getDialogWidth(),getDialogHeight()));
        initView();
        onThemeChanged(ThemeManager.get().getTheme());
    }

    /**
     * Shorter screen side minus 32 dp. At density 3 on a 1080 px side this is 1080 - 96 = 984 px;
     * the height subtracts 64 dp, giving 888 px.
     */
    public int getDialogWidth() {
        return ScreenParams.getMin() - DimenUtil.dp2PixelSize(getContext(), 32);
    }

    public int getDialogHeight() {
        return ScreenParams.getMin() - DimenUtil.dp2PixelSize(getContext(), 32 * 2);
    }

    private void initView() {
        lv_which_log = findViewById(net.fennora.sytaren.system.R.id.lv_which_log);
        logFiles = new ArrayList<>();
        myAdapter = new MyAdapter(logFiles);
        lv_which_log.setAdapter(myAdapter);
        // position indexes logFiles directly, because it is the same list the adapter renders.
        lv_which_log.setOnItemClickListener((parent, view, position, id) -> {
            File file = logFiles.get(position);
            if (file.isDirectory()) {
                // Going into a directory always adds a back entry, since that directory is below
                // the level being shown.
                boolean checklastParent = true;
                logFiles.clear();
                logFiles.addAll(getAllLogFiles(file, checklastParent));
                myAdapter.notifyDataSetChanged();
            } else {
                if (file.getName().equals(BACK_ITEM_FILE_NAME)) {
                    // The back entry was built as new File(shownDir, name), so its parent is the
                    // shown directory and the grandparent is the target.
                    File dirFile = file.getParentFile();
                    // If the shown directory or its parent no longer exists, the tap does nothing.
                    if (dirFile != null && dirFile.exists()) {
                        File lastParentFile = dirFile.getParentFile();

                        if (lastParentFile != null && lastParentFile.exists()) {
                            // The back entry is kept unless the target is the log root. From
                            // logDir/a/b you go to logDir/a and keep back; from logDir/a you go to
                            // logDir and lose it.
                            boolean checklastParent = !lastParentFile
                                    .getAbsolutePath().equals
                                            (FileStorageManager.getLogDir().getAbsolutePath());
                            logFiles.clear();
                            logFiles.addAll(getAllLogFiles(
                                    lastParentFile, checklastParent));
                            myAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    if (logListener != null) {
                        logListener.logFile(file);
                    }
                }
            }
        });
        // The first listing is the log root, without a back entry.
        logFiles.addAll(getAllLogFiles(FileStorageManager.getLogDir(), false));
        myAdapter.notifyDataSetChanged();
        // These lookups must stay in initView, because the constructor's onThemeChanged call reads
        // them.
        vRoot = findViewById(net.fennora.sytaren.system.R.id.v_root);
        vTitle = findViewById(net.fennora.sytaren.system.R.id.title);
    }

    /**
     * Recolors the root, the title and the list selector. Row text colors are set per row in
     * getView instead.
     */
    public void onThemeChanged(Theme theme) {
        vRoot.setBackground(theme.drawable(getContext(),
                net.fennora.sytaren.system.R.drawable.theme_phone_dialog_base_bg));
        vTitle.setTextColor(theme.color(net.fennora.sytaren.system.R.color.C_Pop_Text_Title));
        lv_which_log.setSelector(theme.drawable(getContext(),
                net.fennora.sytaren.system.R.drawable.theme_phone_selector_list_item_bg));
    }

    public void setListener(LogListener logListener) {
        this.logListener = logListener;
    }

    /**
     * Lists the direct children of srcFile whose length() is above 0. A missing directory, or a
     * listFiles failure that returns null, gives an empty list. The back entry is still added when
     * checkedFile is true.
     */
    public List<File> getAllLogFiles(File srcFile, boolean checkedFile) {
        List<File> fileList = new ArrayList<>();
        if (srcFile.exists() && srcFile.isDirectory()) {
            File[] files = srcFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.length() > 0)
                        fileList.add(file);
                }
            }
        }
        // Sorts by lastModified in descending order, so the newest entry comes first.
        Collections.sort(fileList, (o1, o2) -> {
            Long firstValue = o1.lastModified();
            return Long.compare(o2.lastModified(), firstValue);
        });
        if (checkedFile) {
            // Inserted after sorting so the back entry always sits at index 0.
            fileList.add(0, new File(srcFile, BACK_ITEM_FILE_NAME));
        }
        return fileList;
    }

    private static class MyHolder {
        TextView tv_name;
        TextView tv_time;
        TextView tv_size;
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * Shows modification times as year_month_day hour:minute; Locale.ENGLISH keeps the digits
         * unlocalized.
         */
        final SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd HH:mm", Locale.ENGLISH);
        private final List<File> files;

        public MyAdapter(List<File> files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the File; the click handler reads logFiles itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses a view holder: a new row is inflated only when there is no recycled view, and the
         * holder is kept in the view's tag. The back entry does not exist on disk, so its
         * lastModified and length are 0 and it shows the epoch time and ".00 B ".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(net.fennora.sytaren.system.R.layout.which_log_dialog_item,parent,false);
                holder = new MyHolder();
                holder.tv_name = convertView.findViewById(net.fennora.sytaren.system.R.id.tv_name);
                holder.tv_time = convertView.findViewById(net.fennora.sytaren.system.R.id.tv_time);
                holder.tv_size = convertView.findViewById(net.fennora.sytaren.system.R.id.tv_size);
                convertView.setTag(holder);
            } else {
                holder = (MyHolder) convertView.getTag();
            }
            File file = files.get(position);
            holder.tv_name.setText(file.getName());
            String date = format.format(new Date(file.lastModified()));
            holder.tv_time.setText(getContext()
                    .getString(net.fennora.sytaren.system.R.string.file_last_modify_time, date));
            String size = formetFileSize(file.length());
            holder.tv_size.setText(getContext().getString(net.fennora.sytaren.system.R.string.file_size, size));
            // Row colors come from the phone theme fetched from ThemeManager for each row, not
            // from the theme passed to onThemeChanged.
            Theme vTheme = ThemeManager.get().getPhoneTheme();
            holder.tv_name.setTextColor(vTheme.color(net.fennora.sytaren.system.R.color.C_Pop_Text_Main));
            holder.tv_time.setTextColor(vTheme.color(net.fennora.sytaren.system.R.color.C_Pop_Text_Scend));
            holder.tv_size.setTextColor(vTheme.color(net.fennora.sytaren.system.R.color.C_Pop_Text_Scend));
            return convertView;
        }
    }

    /**
     * Picks the unit by thresholds of 1024, 1024² and 1024³. For example, 1536 bytes gives 1.5 and
     * "1.50 K ". Null returns an empty string; File.length() autoboxes, so it is never null here.
     */
    public static String formetFileSize(Long fileS) {
        if (fileS == null) {
            return "";
        }
        // "#.00" always prints two decimals and drops a leading zero, so 0 bytes becomes ".00 B ".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString;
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
