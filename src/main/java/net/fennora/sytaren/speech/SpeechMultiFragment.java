/*
 * Shows a voice answer's choices four per page in a RecyclerView. Voice calls drive it by paging
 * (refreshItemData) and marking a choice (setSelectedByVoice). setData copies the full list into
 * items and fillPage copies the current page's slice into pageItems, which is all the adapter
 * reads. Data may be set before the view exists: the adapter is a field, and showTexts waits for
 * the text views.
 */
package net.fennora.sytaren.speech;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.speech.view.VoiceView;
import net.fennora.sytaren.theme.Theme;

/**
 * The phone page of choices a voice answer offers ("第N个"), four to a page. The voice session
 * pages and selects through SpeechFragment.
 */
public class SpeechMultiFragment extends BaseFragment {
    private static final int PAGE_SIZE = 4;

    private String title;
    private String content;
    private SpeechConstant.CustomItem customItem;
    private final List<SpeechConstant.ItemEntry> items = new ArrayList<>();
    private final List<SpeechConstant.ItemEntry> pageItems = new ArrayList<>();
    /**
     * Zero-based page number; a page covers items pageIndex*4 up to pageIndex*4+3.
     */
    private int pageIndex;
    /**
     * A position in the whole list, not in the page; -1 means none.
     */
    private int selectedIndex = -1;
    private TextView titleText;
    private TextView contentText;
    private VoiceView voiceView;
    private final ChoiceAdapter adapter = new ChoiceAdapter();

    public static SpeechMultiFragment newInstance(String title, String content, SpeechConstant.CustomItem data, List<SpeechConstant.ItemEntry> itemList) {
        SpeechMultiFragment fragment = new SpeechMultiFragment();
        fragment.setData(title, content, data, itemList);
        return fragment;
    }

    /**
     * Resets paging and selection, so a refresh always starts on page 0 with nothing marked.
     */
    private void setData(String title, String content, SpeechConstant.CustomItem data, List<SpeechConstant.ItemEntry> itemList) {
        this.title = title;
        this.content = content;
        this.customItem = data;
        items.clear();
        if (itemList != null) {
            items.addAll(itemList);
        }
        pageIndex = 0;
        selectedIndex = -1;
        // This can run before onCreateView, since notifying an adapter with no RecyclerView
        // attached is harmless.
        fillPage();
    }

    @Override
    public String getSelfTag() {
        return "SpeechMultiFragment";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_speech_multi, container, false);
        titleText = layout.findViewById(R.id.tv_title);
        contentText = layout.findViewById(R.id.tv_content);
        voiceView = layout.findViewById(R.id.speech_voice);
        RecyclerView list = layout.findViewById(R.id.rv_choice);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        showTexts();
        return layout;
    }

    /**
     * Before onCreateView the views are null, so only the stored text is kept; onCreateView calls
     * this again to show it.
     */
    private void showTexts() {
        if (titleText != null) {
            titleText.setText(title);
            contentText.setText(content);
        }
    }

    public void refreshData(String title, String content, SpeechConstant.CustomItem data, List<SpeechConstant.ItemEntry> itemList) {
        setData(title, content, data, itemList);
        showTexts();
    }

    public void exitSpeechMultiFragment() {
        // Without the isAdded check, a fragment already detached would still pop every speech
        // fragment.
        if (isAdded()) {
            ActivityBridge.getImpl().popAllSpeechFragment();
        }
    }

    public void monitoring(int volume) {
        if (voiceView != null) {
            voiceView.recordingVoice(volume);
        }
    }

    public void monitorSelect(boolean enabled) {
        // Only a disabled select state has an effect; enabling leaves the animation unchanged.
        if (voiceView != null && !enabled) {
            voiceView.recognizeEnd();
        }
    }

    public void recognizingVoice() {
        if (voiceView != null) {
            voiceView.recognizingVoice();
        }
    }

    public void recognizeEnd() {
        if (voiceView != null) {
            voiceView.recognizeEnd();
        }
    }

    /**
     * No choice marked.
     */
    public void resetSelectIndex() {
        selectedIndex = -1;
        adapter.notifyDataSetChanged();
    }

    /**
     * index: the choice's place in the whole list; its page is shown with it marked.
     */
    public void setSelectedByVoice(int index) {
        // Out-of-range indexes are ignored, leaving both the page and the mark unchanged.
        if (index < 0 || index >= items.size()) {
            return;
        }
        selectedIndex = index;
        // For example, index 6 gives page 1, which shows items 4 to 7 with the third row marked.
        pageIndex = index / PAGE_SIZE;
        fillPage();
    }

    private int pageCount() {
        // Ceiling division with a minimum of 1: 0 items give 1 page, 8 give 2, 9 give 3.
        return Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * flag 1 next page, -1 previous. 0 when it turned; 1 / -1 when already on the last / first
     * page; 3 when there is only one page.
     */
    public int refreshItemData(int flag, int continueCount) {
        // Any other flag leaves the page unchanged and also returns 0.
        if (flag != 1 && flag != -1) {
            return 0;
        }
        int next = pageIndex + flag;
        if (next < 0 || next >= pageCount()) {
            // With 3 items and flag 1, next is 1 and pageCount is 1, so 3 is returned. With 9
            // items on page 2 and flag 1, it returns 1.
            return pageCount() == 1 ? 3 : flag;
        }
        pageIndex = next;
        fillPage();
        return 0;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public List<SpeechConstant.ItemEntry> getPageItems() {
        // Returns a copy, so callers cannot change what the adapter shows.
        return new ArrayList<>(pageItems);
    }

    private void fillPage() {
        pageItems.clear();
        int start = pageIndex * PAGE_SIZE;
        // The last page may be short: with 9 items, page 2 holds only item 8.
        for (int i = start; i < Math.min(items.size(), start + PAGE_SIZE); i++) {
            pageItems.add(items.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onThemeChanged(Theme theme) {
    }

    private class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_speech_multi_choice, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SpeechConstant.ItemEntry entry = pageItems.get(position);
            // Turns the row position into its place in the whole list, which is needed to compare
            // with selectedIndex.
            int index = pageIndex * PAGE_SIZE + position;
            TextView indexText = holder.itemView.findViewById(R.id.tv_index);
            TextView titleView = holder.itemView.findViewById(R.id.tv_item_title);
            TextView descView = holder.itemView.findViewById(R.id.tv_item_desc);
            // Numbers are shown from 1, so the first row on page 1 reads "5".
            indexText.setText(String.valueOf(index + 1));
            titleView.setText(entry.getTitle());
            descView.setText(entry.getDescription());
            holder.itemView.setSelected(index == selectedIndex);
        }

        @Override
        public int getItemCount() {
            return pageItems.size();
        }
    }
}
