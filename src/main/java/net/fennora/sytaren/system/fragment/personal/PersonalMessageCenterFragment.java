/*
 * Lists the message centre's messages in a vertical RecyclerView, shows an empty hint when there
 * are none, and hands the back icon to the activity. Loading goes through the
 * PersonalMessageCenterHelper singleton, whose callback installs a fresh adapter.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.adapter.PersonalMessageCenterAdapter;
import net.fennora.sytaren.system.present.impl.PersonalMessageCenterHelper;

/**
 * The message centre: the user's messages, newest first as the server sends them.
 */
public class PersonalMessageCenterFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private View emptyView;

    @Override
    public String getSelfTag() {
        return "PersonalMessageCenterFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_center, container, false);
        recyclerView = view.findViewById(R.id.rcv_message);
        emptyView = view.findViewById(R.id.tv_empty);
        // The RecyclerView lays out nothing until it has a layout manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        view.findViewById(R.id.iv_back).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        // The callback can arrive after the user has left the page, so it re-checks the fragment's
        // state before touching the views.
        PersonalMessageCenterHelper.getInstance().load(messages -> {
            // Skipped when the fragment is no longer added, or when the host is not a
            // BaseActivity, which the adapter needs.
            if (!isAdded() || !(mActivity instanceof BaseActivity)) {
                return;
            }
            recyclerView.setAdapter(new PersonalMessageCenterAdapter((BaseActivity) mActivity, messages));
            // The empty hint is shown only for an empty list and hidden for any other list.
            emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        });
        return view;
    }
}
