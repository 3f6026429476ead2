/*
 * Runs the voice call path under Robolectric. The speech test support starts, VoiceStateProxy is
 * initialised with the global speech source, and a recognition result in the engine's XML form is
 * handed to libisssr. The test then polls the application shadow until an activity start appears
 * and checks it is a call to the contact's number from the PhoneBook provider.
 */
package net.fennora.sytaren.phone;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.iflytek.speech.libisssr;

import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.SpeechTestSupport;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * "打电话给张三" said to the voice assistant finds 张三 in the phone's address book and
 * dials the number.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {

    @Test
    public void spokenNameIsDialled() {
        Application app = RuntimeEnvironment.getApplication();
        // Contacts, call, phone-state and audio permissions are all granted so no step of the
        // voice path stops at a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // PhoneBook answers the contacts authority, the address book the spoken name is looked up
        // in.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        SpeechTestSupport.start();
        Bundle bundle = new Bundle();
        // The speechSource key carries the global source as its string value.
        bundle.putString("speechSource", SpeechSource.GLOBAL.getValue());
        VoiceStateProxy.get().initVoice(app, bundle);

        // The engine hears the sentence and understands it as a call to the name 张三.
        libisssr.recognizeResult("<nlp><rawtext>打电话给张三</rawtext><result><focus>telephone</focus>"
                + "<action><operation>CALL</operation></action><object><name>张三</name></object></result></nlp>");
        Intent[] call = new Intent[1];
        // peekNextStartedActivity leaves the intent queued. The one-element array carries it out
        // of the lambda, which may only capture effectively final locals.
        SpeechTestSupport.waitFor(() -> (call[0] = shadowOf(app).peekNextStartedActivity()) != null, "the call");
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        assertEquals("tel:13800138000", call[0].getDataString());
    }
}
