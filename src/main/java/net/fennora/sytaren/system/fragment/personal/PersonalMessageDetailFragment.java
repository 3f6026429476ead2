/*
 * Shows the title and content of the MessageCenterItem passed as argument "item", with a back icon
 * that hands the press to the activity.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.httpapi.response.MessageCenterItem;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;

/**
 * One message of the message centre, handed in as "item".
 */
public class PersonalMessageDetailFragment extends BaseFragment {
    @Override
    public String getSelfTag() {
        return "PersonalMessageDetailFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_detail, container, false);
        // With no arguments or no "item", item is null and both text views keep the text from the
        // layout.
        MessageCenterItem item = getArguments() == null ? null : getArguments().getParcelable("item");
        if (item != null) {
            ((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.tv_content)).setText(item.getContent());
        }
        view.findViewById(R.id.iv_back).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (getActivity() != null) {
                    // A click after detach finds no activity and is ignored.
                    getActivity().onBackPressed();
                }
            }
        });
        return view;
    }
}
