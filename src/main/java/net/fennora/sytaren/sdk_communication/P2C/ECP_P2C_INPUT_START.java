/*
 * Describes an input field to the other side: its type bits, IME options, current text, line
 * limits and maximum length, sent as one JSON object. Callers set fields through the setters, then
 * preRequest builds the JSON and stores its bytes in mCmdBaseReq; toString decodes those same
 * bytes, so it shows the payload only after preRequest has run. The constructor's defaults mean an
 * untouched instance sends empty text, one to three lines and a length cap of 1024.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import java.nio.charset.Charset;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_P2C_INPUT_START extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_INPUT_START";
    public static final int CMD = 0x000202C0;

    /**
     * In the input-type constants the lowest hex digit picks the class (1 for the text values, 2
     * for the number values, 3 phone, 4 for datetime, date and time), the next digits pick a
     * variation such as 0x10 or 0x20, and higher bits add modifiers; e.g.
     * ECP_INPUT_TYPE_NUMBER_SIGNED is 0x1000 added to ECP_INPUT_TYPE_NUMBER's 0x2.
     */
    public static final int ECP_INPUT_TYPE_NONE = 0x00000000;
    public static final int ECP_INPUT_TYPE_TEXT = 0x00000001;
    public static final int ECP_INPUT_TYPE_NUMBER = 0x00000002;
    public static final int ECP_INPUT_TYPE_PHONE = 0x00000003;
    public static final int ECP_INPUT_TYPE_DATETIME = 0x00000004;
    public static final int ECP_INPUT_TYPE_DATE = 0x00000014;
    public static final int ECP_INPUT_TYPE_TIME = 0x00000024;
    public static final int ECP_INPUT_TYPE_NUMBER_SIGNED = 0x00001002;
    public static final int ECP_INPUT_TYPE_NUMBER_DECIMAL = 0x00002002;
    public static final int ECP_INPUT_TYPE_NUMBER_PASSWORD = 0x00000012;
    public static final int ECP_INPUT_TYPE_TEXT_CAP_CHARACTERS = 0x00001001;
    public static final int ECP_INPUT_TYPE_TEXT_CAP_WORDS = 0x00002001;
    public static final int ECP_INPUT_TYPE_TEXT_CAP_SEQUENCE = 0x00004001;
    public static final int ECP_INPUT_TYPE_TEXT_AUTO_CORRECT = 0x00008001;
    public static final int ECP_INPUT_TYPE_TEXT_AUTO_COMPLETE = 0x00010001;
    public static final int ECP_INPUT_TYPE_TEXT_MULTI_LINES = 0x00020001;
    public static final int ECP_INPUT_TYPE_TEXT_IME_MULTI_LINES = 0x00040001;
    public static final int ECP_INPUT_TYPE_TEXT_NO_SUGGESTIONS = 0x00080001;
    public static final int ECP_INPUT_TYPE_TEXT_URI = 0x000000011;
    public static final int ECP_INPUT_TYPE_TEXT_EMAIL_ADDRESS = 0x00000021;
    public static final int ECP_INPUT_TYPE_TEXT_EMAIL_SUBJECT = 0x00000031;
    public static final int ECP_INPUT_TYPE_TEXT_SHORT_MESSAGE = 0x00000041;
    public static final int ECP_INPUT_TYPE_TEXT_LONG_MESSAGE = 0x00000051;
    public static final int ECP_INPUT_TYPE_TEXT_PERSON_NAME = 0x00000061;
    public static final int ECP_INPUT_TYPE_TEXT_POSTAL_ADDRESS = 0x00000071;
    public static final int ECP_INPUT_TYPE_TEXT_PASSWORD = 0x00000081;
    public static final int ECP_INPUT_TYPE_TEXT_VISIBLE_PASSWORD = 0x00000091;
    public static final int ECP_INPUT_TYPE_TEXT_WEB_EDIT_TEXT = 0x000000A1;
    public static final int ECP_INPUT_TYPE_TEXT_FILTER = 0x000000B1;
    public static final int ECP_INPUT_TYPE_TEXT_PHONETIC = 0x000000C1;
    public static final int ECP_INPUT_TYPE_TEXT_WEB_EMAIL_ADDRESS = 0x000000D1;
    public static final int ECP_INPUT_TYPE_TEXT_WEB_PASSWORD = 0x000000E1;

    /**
     * Each IME flag is a single bit from 0x01000000 upward, while the actions are small values 0
     * to 7, so flags and one action can be OR-ed into one imeOptions value, e.g.
     * ECP_INPUT_IME_ACTION_SEARCH | ECP_INPUT_IME_FLAG_NO_EXTRACT_UI gives 0x10000003.
     * ECP_INPUT_IME_FLAG_FORCE_ASCII sets the sign bit, so it is negative as a Java int.
     */
    public static final int ECP_INPUT_IME_FLAG_FORCE_ASCII = 0x80000000;
    public static final int ECP_INPUT_IME_FLAG_NO_FULL_SCREEN = 0x02000000;
    public static final int ECP_INPUT_IME_FLAG_NO_EXTRACT_UI = 0x10000000;
    public static final int ECP_INPUT_IME_FLAG_NO_ENTER_ACTION = 0x40000000;
    public static final int ECP_INPUT_IME_FLAG_NO_ACCESSORY_ACTION = 0x20000000;
    public static final int ECP_INPUT_IME_ACTION_UNSPECIFIED = 0x00000000;
    public static final int ECP_INPUT_IME_ACTION_NONE = 0x00000001;
    public static final int ECP_INPUT_IME_ACTION_GO = 0x00000002;
    public static final int ECP_INPUT_IME_ACTION_SEARCH = 0x00000003;
    public static final int ECP_INPUT_IME_ACTION_SEND = 0x00000004;
    public static final int ECP_INPUT_IME_ACTION_NEXT = 0x00000005;
    public static final int ECP_INPUT_IME_FLAG_NO_PERSONALIZED_LEARNING = 0x01000000;
    public static final int ECP_INPUT_IME_FLAG_NAVIGATE_NEXT = 0x08000000;
    public static final int ECP_INPUT_IME_FLAG_NAVIGATE_PREVIOUS = 0x04000000;
    public static final int ECP_INPUT_IME_ACTION_DONE = 0x00000006;
    public static final int ECP_INPUT_IME_ACTION_PREVIOUS = 0x000000007;

    private int mInputType;
    private int mImeOptions;
    private String mRawText;
    private int mMinLines;
    private int mMaxLines;
    private int mMaxLength;

    public int getInputType() {
        return mInputType;
    }

    /**
     * Stored as given; nothing checks it against the constants above.
     */
    public void setInputType(int type) {
        this.mInputType = type;
    }

    public int getImeOptions() {
        return mImeOptions;
    }

    public void setImeOptions(int imeOpt) {
        this.mImeOptions = imeOpt;
    }

    public String getRawText() {
        return mRawText;
    }

    public void setRawText(String text) {
        this.mRawText = text;
    }

    public int getMinLines() {
        return mMinLines;
    }

    public void setMinLines(int min) {
        this.mMinLines = min;
    }

    public int getMaxLines() {
        return mMaxLines;
    }

    public void setMaxLines(int max) {
        this.mMaxLines = max;
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public void setMaxLength(int max) {
        // Zero falls back to the constructor default of 1024; any other value, negative ones
        // included, is kept as passed.
        if (max == 0)
            this.mMaxLength = 1024;
        else
            this.mMaxLength = max;
    }

    public ECP_P2C_INPUT_START(Context context) {
        super(context);
        this.mRawText = "";
        this.mMinLines = 1;
        this.mMaxLines = 3;
        this.mMaxLength = 1024;
    }

    @Override
    protected int preRequest() {
        JSONObject object = new JSONObject();
        try {
            object.put("inputType", mInputType);
            object.put("imeOptions", mImeOptions);
            // org.json's put removes a key whose value is null, so a null passed to setRawText
            // drops "rawText" from the payload.
            object.put("rawText", mRawText);
            object.put("minLines", mMinLines);
            object.put("maxLines", mMaxLines);
            object.put("maxLength", mMaxLength);

        } catch (JSONException e) {
            L.e(TAG, e);
        }
        mCmdBaseReq.setByteData(object.toString().getBytes());
        return 0;
    }

    @Override
    public String toString() {
        // Decodes with the default charset, matching the getBytes() call in preRequest that
        // produced these bytes.
        return super.toString() + new String(mCmdBaseReq.getByteData(), 0, mCmdBaseReq.getByteDataLength(), Charset.defaultCharset());
    }

    @Override
    public int getCMD() {
        return ECP_P2C_INPUT_START.CMD;
    }
}
