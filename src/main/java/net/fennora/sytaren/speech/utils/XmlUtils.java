/*
 * Converts a recogniser result into an SRData. The trimmed text is read as JSON when it starts
 * with '{' and as XML otherwise. The XML path walks the start tags with a pull parser, remembers
 * the most recent container tag (object, action or biz_result), and feeds each leaf's text to
 * applyField. The JSON path reads the top-level fields directly and sends each key of "object"
 * through the same applyField. Both paths log and return null on any parse exception.
 */
package net.fennora.sytaren.speech.utils;

import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;
import java.util.Iterator;

import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.utils.L;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Turns the recogniser's result text into SRData. The engine answers in XML
 * (&lt;nlp&gt;&lt;rawtext/&gt;&lt;result&gt;&lt;focus/&gt;&lt;action&gt;&lt;operation/&gt;&lt;/action&gt;&lt;object&gt;slots&lt;/object&gt;&lt;/result&gt;&lt;/nlp&gt;);
 * the car's test tool sends the same fields as JSON ({"rawtext","focus","operation","object":{...}}).
 */
public class XmlUtils {
    private static final String TAG = "XmlUtils";

    /**
     * Null when the text is empty or not a result.
     */
    public static SRData parseContentToSRDAta(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        String text = content.trim();
        if (text.startsWith("{")) {
            return parseJsonContentToSRDAta(text);
        }
        SRData srData = new SRData();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            String section = null;
            boolean found = false;
            // Only start tags matter. End tags don't reset section, so it holds its value until
            // another container opens.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("object".equals(tag) || "action".equals(tag) || "biz_result".equals(tag)) {
                    section = tag;
                } else if (!"nlp".equals(tag) && !"result".equals(tag)) {
                    // nextText reads the text and leaves the parser on the end tag. A tag that
                    // holds child elements makes it throw, which ends the parse with null.
                    String value = parser.nextText();
                    found = true;
                    applyField(srData, section, tag, value);
                }
            }
            // XML without a single leaf tag does not count as a result.
            return found ? srData : null;
        } catch (Exception e) {
            L.e(TAG, "parse xml " + e);
            return null;
        }
    }

    public static SRData parseJsonContentToSRDAta(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(content);
            SRData srData = new SRData();
            // rawtext is used first, then text, else null.
            srData.setRawText(json.optString("rawtext", json.optString("text", null)));
            srData.setRc(json.optInt("rc", 0));
            srData.getResult().setFocus(json.optString("focus", null));
            srData.getResult().getAction().setOperation(json.optString("operation", null));
            srData.getResult().setContent(json.optString("content", null));
            srData.setInterruptType(json.optBoolean("interrupt", false));
            JSONObject object = json.optJSONObject("object");
            if (object != null) {
                // Each key goes through applyField as if it were inside <object>. So a key named
                // like a fixed field (focus, rawtext, landmark) overwrites that field instead of
                // landing in the slot map, and optString turns numbers into text.
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    applyField(srData, "object", key, object.optString(key));
                }
            }
            srData.getBiz_result().setTime_stamp(json.optString("time_stamp", null));
            // Unlike the XML path, any valid JSON object yields an SRData, even one with none of
            // the fields.
            return srData;
        } catch (Exception e) {
            L.e(TAG, "parse json " + e);
            return null;
        }
    }

    private static void applyField(SRData srData, String section, String tag, String value) {
        // Named tags set fixed fields wherever they appear; only unnamed tags depend on section.
        if ("rawtext".equals(tag)) {
            srData.setRawText(value);
        } else if ("focus".equals(tag)) {
            srData.getResult().setFocus(value);
        } else if ("operation".equals(tag)) {
            srData.getResult().getAction().setOperation(value);
        } else if ("rc".equals(tag)) {
            // A non-numeric rc is ignored and the earlier value stays.
            try {
                srData.setRc(Integer.parseInt(value.trim()));
            } catch (NumberFormatException ignored) {
            }
        } else if ("content".equals(tag)) {
            srData.getResult().setContent(value);
        } else if ("interrupt".equals(tag)) {
            // Only "1" or "true" count as an interrupt; any other text sets false.
            srData.setInterruptType("1".equals(value) || "true".equals(value));
        } else if ("time_stamp".equals(tag)) {
            srData.getBiz_result().setTime_stamp(value);
        } else if ("landmark".equals(tag)) {
            srData.getResult().getResultObject().getResultLocation().setLandmark(value);
        } else if ("object".equals(section)) {
            srData.getResult().getResultObject().put(tag, value);
        }
    }
}
