/*
 * Inflates the member detail layout into this RelativeLayout. It then gives the top section full
 * width, content height, horizontal centering, and side margins taken from dimension resources.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import net.fennora.sytaren.ec.R;

public class ImMemberDetailView extends RelativeLayout {

	private RelativeLayout topLayout;
	
	public ImMemberDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}
	
	public ImMemberDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public ImMemberDetailView(Context context) {
		super(context);
		initView(context);
	}
	
	public void changeLayout() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) getContext().getResources().getDimension(R.dimen.x102);
		params.rightMargin = (int) getContext().getResources().getDimension(R.dimen.x54);
		params.addRule(CENTER_HORIZONTAL);
		topLayout.setLayoutParams(params);
	}
	
	public void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with attachToRoot false and then added explicitly. changeLayout dereferences
		// topLayout, so it must run only after the lookup below.
		View root = inflater.inflate(R.layout.view_im_member_detail, this ,false);
		addView(root);
		topLayout = root.findViewById(R.id.rl_top);
		changeLayout();
	}

}
