/*
 * A small centered loading indicator hosted by a VirtualDialogLayer. onCreate inflates the loading
 * layout in a wrap-content by 50dp frame and looks up its views, which onThemeChanged then styles.
 * Dismissal is handled by the base class first and then passed to one stored listener.
 */
package net.fennora.sytaren.common.dialog;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.Theme;

public class LoadingDialog
  extends VirtualBaseDialog
{
  private View parentView;
  private ProgressBar progressBar;
  private TextView messageView;
  private OnDismissListener dismissListener;
  
  public LoadingDialog(VirtualDialogLayer dialogLayer)
  {
    super(dialogLayer);
  }
  
  public int getDialogHeight()
  {
    // Converts 50dp to pixels for the current display; at density 2.0 this gives 100 px, and the
    // int cast drops any fraction.
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, getResources().getDisplayMetrics());
  }
  
  public int getDialogWidth()
  {
    return ViewGroup.LayoutParams.WRAP_CONTENT;
  }
  
  public void initView()
  {
    this.parentView = findViewById(R.id.parent);
    this.messageView = (TextView)findViewById(R.id.tv_message);
    this.progressBar = ((ProgressBar)findViewById(R.id.view_loading_progress));
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getDialogWidth(), getDialogHeight());
    layoutParams.gravity = Gravity.CENTER;
    setContentView(R.layout.dialog_loading, layoutParams);
    // initView must run after setContentView, since the views it looks up belong to the inflated
    // layout.
    initView();
  }
  
  @Override
  public void onDismiss(int type)
  {
    super.onDismiss(type);
    if (this.dismissListener != null) {
      // The listener gets the same type after the base class has handled the dismissal.
      this.dismissListener.onDismiss(type);
    }
  }
  
  @Override
  public void onThemeChanged(Theme theme)
  {
    super.onThemeChanged(theme);
    this.parentView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_dialog_progress));
    // The spinner drawable is loaded from plain resources rather than through the theme, unlike
    // the background and the text color.
    this.progressBar.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.theme_ivi_common_loading_ic_cartoon, null));
    this.messageView.setTextColor(theme.color(R.color.C_Pop_Text_Main));
  }
  
  public void setCustomMessage(String message)
  {
    this.messageView.setVisibility(View.VISIBLE);
    // An empty or null message shows the view but keeps whatever text it already had.
    if (!TextUtils.isEmpty(message)) {
      this.messageView.setText(message);
    }
  }
  
  public void setMessage(String message) {}
  
  @Override
  public void setOnDismissListener(OnDismissListener listener)
  {
    // Only one listener is kept: each call replaces the previous one, and it is stored here rather
    // than handed to the base class.
    this.dismissListener = listener;
  }
}
