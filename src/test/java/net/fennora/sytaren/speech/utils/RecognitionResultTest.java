/*
 * Feeds the recogniser's XML and JSON results through XmlUtils and checks the SRData they become.
 * It also checks how a registered similar-sounding phrase changes what getRawText returns.
 */
package net.fennora.sytaren.speech.utils;

import net.fennora.sytaren.speech.model.SRData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * What the recogniser hands over becomes the SRData the command handlers read: its text, focus,
 * operation and slots; the car's similar-sounding words map to its command words.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionResultTest {

    /**
     * The similar-sounding table is static, so it is cleared after each test to keep one test's
     * mappings out of the next.
     */
    @After
    public void tearDown() {
        SRData.resetSimilarSoundingWords();
    }

    @Test
    public void engineXmlGivesTextFocusOperationAndSlots() {
        SRData data = XmlUtils.parseContentToSRDAta("<nlp><rawtext>打电话给张三</rawtext><result><focus>telephone</focus>"
                + "<action><operation>CALL</operation></action><object><name>张三</name><code>13800138000</code></object></result></nlp>");
        assertNotNull(data);
        assertEquals("打电话给张三", data.getRawText());
        assertEquals("telephone", data.getFocus());
        assertEquals("CALL", data.getResult().getAction().getOperation());
        assertEquals("张三", data.getResult().getResultObject().getName());
        assertEquals("13800138000", data.getResult().getResultObject().getCode());
    }

    @Test
    public void textOnlyResultHasEmptySlotsNotMissingParts() {
        SRData data = XmlUtils.parseContentToSRDAta("<nlp><rawtext>导航去天安门</rawtext></nlp>");
        assertEquals("导航去天安门", data.getRawText());
        // Only rawtext was given, yet result, action, object and location all exist with null
        // fields, so handlers can chain getters without null checks.
        assertNull(data.getFocus());
        assertNull(data.getResult().getAction().getOperation());
        assertNull(data.getResult().getResultObject().getResultLocation().getLandmark());
    }

    @Test
    public void jsonFromTheCarTestToolIsReadToo() {
        // The JSON form puts object at the top level, with no nlp or result wrapper.
        SRData data = XmlUtils.parseJsonContentToSRDAta("{\"rawtext\":\"第二个\",\"object\":{\"serial\":\"2\"}}");
        assertEquals("第二个", data.getRawText());
        assertEquals("2", data.getResult().getResultObject().getSerial());
    }

    @Test
    public void emptyOrBrokenResultIsNull() {
        // An empty string, an unclosed tag and unparsable JSON each give null rather than a partly
        // filled SRData.
        assertNull(XmlUtils.parseContentToSRDAta(""));
        assertNull(XmlUtils.parseContentToSRDAta("<nlp>"));
        assertNull(XmlUtils.parseJsonContentToSRDAta("{broken"));
    }

    @Test
    public void similarSoundingWordReadsAsItsCommandWord() {
        SRData.addSimilarSoundingWords("打开空调", new String[]{"打开空掉", "打开控调"});
        SRData data = new SRData();
        data.setRawText("打开空掉");
        assertEquals("打开空调", data.getRawText());
        assertEquals("打开空掉", data.getRealRawText());
        // After the reset the same object returns what was heard, so the mapping is applied when
        // the text is read, not when it is set.
        SRData.resetSimilarSoundingWords();
        assertEquals("打开空掉", data.getRawText());
    }
}
