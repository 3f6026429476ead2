/*
 * Implements the dial pad's number field: an EditText that never opens the soft keyboard, with a
 * delete button beside it. Characters are inserted one at a time at the cursor. A tap on delete
 * removes the selection or the character before the cursor, and a long press clears the field.
 * Every edit passes through the TextWatcher, which puts the cursor back, runs a T9 contact search
 * through CustomContactsHelper, shows or hides the delete button and tells the callback whether
 * text is present. setDialResultCallback must be called before the first edit or dial, because the
 * callback is dereferenced directly.
 */
package net.fennora.sytaren.phone.layer;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.phone.R;
import net.fennora.sytaren.phone.helper.CustomContactsHelper;
import net.fennora.sytaren.phone.utils.PhoneUtils;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

public class DialResultView extends RelativeLayout implements View.OnLongClickListener {
    private Context context;

    private ImageView deleteButton;
    private EditText searchInput;
    private DialResultCallback callback;
    /**
     * Cursor offset worked out in onTextChanged and applied in afterTextChanged; it carries the
     * position between the two watcher calls.
     */
    private int selectionPosition;

    public DialResultView(Context context) {
        this(context, null);
    }

    public DialResultView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
        initListeners();
    }

    private void initViews() {
        View view = inflate(context, R.layout.dial_result_view, this);
        deleteButton = view.findViewById(R.id.iv_phone_dial_search_delete);
        searchInput = view.findViewById(R.id.et_phone_dial_search_input);
    }

    private void initListeners() {
        deleteButton.setOnClickListener(deleteClickListener);
        deleteButton.setOnLongClickListener(this);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                L.i("DialResultView","beforeTextChanged"+start+"---"+count+"---"+after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The end of the new text becomes the cursor. Inserting "5" at offset 2 gives
                // start 2 and count 1, so 3. A deletion has count 0, so removing the character at
                // offset 2 leaves the cursor at 2.
                selectionPosition = start+count;
                L.i("DialResultView","onTextChanged="+start+"---"+before+"---"+count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restoring the cursor keeps the next key press landing just after the last
                // inserted digit. After a full clear, start and count are both 0, so the cursor
                // goes to 0.
                searchInput.setSelection(selectionPosition);
                updateContactSearch(DialResultView.this, s.toString());
                // An empty field hides the delete button and reports false to the callback; any
                // text shows the button and reports true.
                if (TextUtils.isEmpty(s.toString())) {
                    deleteButton.setVisibility(GONE);
                    callback.onNumberInput(false);
                } else {
                    deleteButton.setVisibility(VISIBLE);
                    callback.onNumberInput(true);
                }
            }



        });

        // Blocks the soft keyboard while the field can still hold focus and a cursor, so input
        // comes only through addSingleDialCharacter and the delete button.
        searchInput.setShowSoftInputOnFocus(false);
    }

    public void addSingleDialCharacter(String character) {
        if (!TextUtils.isEmpty(character)) {
            // The character is inserted at the selection start without replacing any selected
            // range, and that insertion fires the TextWatcher.
            searchInput.getText().insert(searchInput.getSelectionStart(),character);
        }
    }

    /**
     * With an empty field this redials the given contact only when both name and number are present,
     * and otherwise does nothing. A typed number goes to the callback to be looked up and dialed.
     */
    public void dialPhone(String name, String number) {
        String dialNumber = searchInput.getText().toString();
        if (TextUtils.isEmpty(dialNumber)) {
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {
                PhoneUtils.clickCallPhone(context,name,number,1);
            }
            return;
        }
        callback.queryAndDial(dialNumber);
    }

    private final OnSingleClickListener deleteClickListener = new OnSingleClickListener(0) {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.iv_phone_dial_search_delete) {
                deleteCharacter(DialResultView.this);
            }
        }
    };

    /**
     * An empty string is turned into null for the T9 search. The callback is then told whether any
     * text remains, so both the search and the caller's state follow every edit.
     */
    static void updateContactSearch(DialResultView view, String s) {
        if (TextUtils.isEmpty(s)) {
            CustomContactsHelper.getInstance().parseT9InputSearchContacts(null);
        } else {
            CustomContactsHelper.getInstance().parseT9InputSearchContacts(s);
        }

        boolean haveText = !TextUtils.isEmpty(s);
        view.callback.updateSearch(haveText);
    }

    static void deleteCharacter(DialResultView view) {
        EditText inputView = view.searchInput;
        String spm = inputView.getText().toString();
        if (spm.length() > 0) {
            Editable edit = inputView.getText();
            // A non-empty selection is deleted as a whole; a selection from 1 to 4 removes three
            // characters.
            if (inputView.getSelectionEnd() > inputView.getSelectionStart()) {
                edit.delete(inputView.getSelectionStart(), inputView.getSelectionEnd());
            } else if (inputView.getSelectionStart() == 0) {
                // 当前输入框没有光标位置为0,直接return,不进行删除操作,否则会出现闪退
                return;
            } else {
                // Removes the single character before the cursor. With "123" and the cursor at 2
                // this leaves "13", and the watcher then places the cursor at 1.
                edit.delete(inputView.getSelectionStart() - 1, inputView.getSelectionStart());
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the delete button's tap handler does not also
        // run.
        if (v.getId() == R.id.iv_phone_dial_search_delete) {
            String spm = searchInput.getText().toString();
            if (spm.length() > 0) {
                // setText runs the TextWatcher as well, which hides the delete button, clears the
                // search and reports false.
                searchInput.setText("");
            }
            return true;
        }
        return false;
    }

    public void onThemeChanged(Theme theme) {
        searchInput.setTextColor(theme.color(R.color.c_t1));
        deleteButton.setImageDrawable(theme.drawable(getContext(),R.drawable.theme_ivi_tel_title_ic_backspace));
    }

    interface DialResultCallback {
        void queryAndDial(String dialNumber);//查询再拨号
        void updateSearch(boolean enable);//更新搜索
        void onNumberInput(boolean enable);//数字输入状态
    }

    public void setDialResultCallback(DialResultCallback callback) {
        this.callback = callback;
    }
}
