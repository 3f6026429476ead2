package net.fennora.sytaren.phone;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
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
 * Job 46: "打电话给张三" said to the voice assistant finds 张三 in the phone's address book and
 * dials the number.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {

    /** The address book: one contact. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI, ContactsContract.CommonDataKinds.Phone.TYPE});
            cursor.addRow(new Object[]{"张三", "138 0013 8000", "0", null, 2});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void spokenNameIsDialled() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SpeechTestSupport.start();
        Bundle bundle = new Bundle();
        bundle.putString("speechSource", SpeechSource.GLOBAL.getValue());
        VoiceStateProxy.get().initVoice(app, bundle);

        // The engine hears the sentence and understands it as a call to the name 张三.
        libisssr.recognizeResult("<nlp><rawtext>打电话给张三</rawtext><result><focus>telephone</focus>"
                + "<action><operation>CALL</operation></action><object><name>张三</name></object></result></nlp>");
        Intent[] call = new Intent[1];
        SpeechTestSupport.waitFor(() -> (call[0] = shadowOf(app).peekNextStartedActivity()) != null, "the call");
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        assertEquals("tel:13800138000", call[0].getDataString());
    }
}
