/*
 * Lets the user edit wake-up words and their threshold levels in a list, then hands the non-empty
 * words to IFlytekMVW. initWords copies the stored word-to-level map into wordsContainer and
 * appends ten blank rows. The adapter binds each row from that list, and each view holder writes
 * button and text edits straight back into the element at its bound position. Submit keeps the
 * rows that have a word, passes them to IFlytekMVW.addModifyData and closes the screen.
 */
package net.fennora.sytaren.system.view.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.speech.mvw.IFlytekMVW;
import net.fennora.sytaren.speech.mvw.MvwThresholdWord;
import net.fennora.sytaren.system.R;

public class ThresholdWordAdjustFragment extends BaseFragment {
    private static final String TAG = "ThresholdWordAdjustFragment";
    /**
     * Shared backing list for the adapter and every holder listener. Rows are edited in place by
     * position, so the list must keep its order and size while the view is shown.
     */
    private final List<MvwThresholdWord> wordsContainer = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_threshold_word_adjust, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the adapter is attached so getItemCount sees the filled list. It clears the
        // list first, so recreating the view does not double the rows.
        initWords();
        RecyclerView recyclerView = view.findViewById(R.id.rcv_threshold_adjust);
        View back = view.findViewById(R.id.iv_back);
        back.setOnClickListener(v -> mActivity.onBackPressed());
        Button tvSubmit = view.findViewById(R.id.tv_submit);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(new AdjustAdapter());
        tvSubmit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Blank padding rows and rows whose text was erased are dropped here. For example,
                // two stored words plus ten blank rows, with one blank filled in, submits three
                // entries. A word made only of punctuation is stripped to empty by the text
                // watcher and is dropped as well.
                List<MvwThresholdWord> tempList = new ArrayList<>();
                for (MvwThresholdWord next : wordsContainer) {
                    if (next != null && !TextUtils.isEmpty(next.getWord())) {
                        tempList.add(next);
                    }
                }
                IFlytekMVW.addModifyData(tempList);
                mActivity.onBackPressed();
            }
        });
    }

    private void initWords() {
        wordsContainer.clear();
        // Each stored entry becomes one row in map iteration order, with the word as text and the
        // stored value as its level.
        Map<String, Integer> modifyData = IFlytekMVW.getModifyData();
        for (Map.Entry<String, Integer> stringIntegerEntry : modifyData.entrySet()) {
            String key = stringIntegerEntry.getKey();
            Integer value = stringIntegerEntry.getValue();
            MvwThresholdWord mvwThresholdWord = new MvwThresholdWord(key);
            mvwThresholdWord.setThresholdLevel(value);
            wordsContainer.add(mvwThresholdWord);
        }
        // Ten empty rows at level 1000 give slots for new words. 1000 lies midway in the 500 to
        // 1500 range that the buttons allow.
        for (int i = 0; i < 10; i++) {
            MvwThresholdWord mvwThresholdWord = new MvwThresholdWord("");
            mvwThresholdWord.setThresholdLevel(1000);
            wordsContainer.add(mvwThresholdWord);
        }
    }

    private class AdjustAdapter extends RecyclerView.Adapter<AdjustViewHolder> {
        @NonNull
        @Override
        public AdjustViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AdjustViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_thresold_adjust, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AdjustViewHolder holder, int position) {
            holder.setAdjustWord(wordsContainer.get(position));
        }

        @Override
        public int getItemCount() {
            return wordsContainer.size();
        }
    }

    private class AdjustViewHolder extends RecyclerView.ViewHolder {
        private final EditText etInput;
        private final TextView vMvwWordIntent;

        public AdjustViewHolder(@NonNull View itemView) {
            super(itemView);
            etInput = itemView.findViewById(R.id.et_mvm_word_intent);
            vMvwWordIntent = itemView.findViewById(R.id.tv_mvm_word_intent);
            Button btnAdd = itemView.findViewById(R.id.btn_mvm_word_intent_add);
            Button btnReduce = itemView.findViewById(R.id.btn_mvm_word_intent_reduce);
            // Each tap raises the level by 50, up to 1500. From 1450, one tap gives 1500 and later
            // taps are ignored. The label and the model are updated directly, so the adapter is
            // not notified.
            btnAdd.setOnClickListener(v -> {
                int bindingAdapterPosition = getBindingAdapterPosition();
                MvwThresholdWord mvwThresholdWord = wordsContainer.get(bindingAdapterPosition);
                int threshold = mvwThresholdWord.getThresholdLevel();
                // The check uses the level before the step, so 1500 is the cap. The text check
                // comes next, so a row whose field is empty cannot be adjusted.
                if (threshold >= 1500) return;
                String text = etInput.getText().toString();
                if (TextUtils.isEmpty(text)) return;
                threshold += 50;
                vMvwWordIntent.setText(String.format("%s", threshold));
                mvwThresholdWord.setThresholdLevel(threshold);
            });
            btnReduce.setOnClickListener(v -> {
                int bindingAdapterPosition = getBindingAdapterPosition();
                MvwThresholdWord mvwThresholdWord = wordsContainer.get(bindingAdapterPosition);
                int threshold = mvwThresholdWord.getThresholdLevel();
                // Mirrors the add button. From 550, one tap gives 500, and further taps stop at
                // that floor.
                if (threshold <= 500) return;
                String text = etInput.getText().toString();
                if (TextUtils.isEmpty(text)) return;
                threshold -= 50;
                vMvwWordIntent.setText(String.format("%s", threshold));
                mvwThresholdWord.setThresholdLevel(threshold);
            });
            // Keeps the row's word in step with the field as the user types. setAdjustWord's
            // setText also fires this watcher during binding.
            etInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s == null) return;
                    int bindingAdapterPosition = getBindingAdapterPosition();
                    MvwThresholdWord mvwThresholdWord = wordsContainer.get(bindingAdapterPosition);
                    // strip punctuation from the entered wake-up word
                    mvwThresholdWord.setWord(s.toString().replaceAll("\\p{P}", ""));
                }
            });
        }

        /**
         * Called on each bind and on recycling, so it overwrites both the field and the label with
         * the row's current model values.
         */
        public void setAdjustWord(MvwThresholdWord item) {
            if (item == null) return;
            etInput.setText(item.getWord());
            vMvwWordIntent.setText(String.valueOf(item.getThresholdLevel()));
        }
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }
}
