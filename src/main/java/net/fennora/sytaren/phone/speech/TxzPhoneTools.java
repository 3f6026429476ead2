/*
 * Links the contacts to the TXZ speech platform through a PhoneActionListener that does the
 * searching and holds the selection. setComponent registers each distinct non-empty contact name
 * with the engine settings. mvwSuccess then looks up a recognised sentence and does one of three
 * things. It says nothing was found, asks which of several matches to call (setting the listener's
 * ask flag), or selects the single number and hands the interceptor a callback that dials it.
 * newSession clears the ask flag. Without a listener, registration does nothing and mvwSuccess
 * returns false.
 */
package net.fennora.sytaren.phone.speech;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.phone.utils.PhoneUtils;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.TxzBusiness;

/**
 * Calls through the TXZ platform: the platform knows the contacts' names (initContact) and hands
 * over the sentences of its call domain; the phone handler finds the number.
 */
public class TxzPhoneTools extends TxzBusiness {
    /**
     * Implemented outside this class. It supplies contacts and search, and it stores the chosen
     * number and whether a follow-up question is pending.
     */
    public interface PhoneActionListener {
        List<PhoneSpeechItem> searchPhoneNumber(String rawText, String[] xfKey, String xfCode, String head, String tail);

        SlaverPhone.SlaverPhoneResult getResult();

        void setSelectPhone(String phone);

        List<CustomContact> getAllContacts();

        boolean isAsking();

        void setAsk(boolean ask);
    }

    private PhoneActionListener actionListener;

    public void setActionListener(PhoneActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Tells the platform the contacts' names, so it recognises them.
     */
    public void initContact() {
        if (actionListener == null) {
            return;
        }
        // names.contains keeps each name once even when a contact has several numbers, and empty
        // names are skipped.
        List<String> names = new ArrayList<>();
        for (CustomContact contact : actionListener.getAllContacts()) {
            if (!TextUtils.isEmpty(contact.getName()) && !names.contains(contact.getName())) {
                names.add(contact.getName());
            }
        }
        // Registers the whole name list with the engine settings in one call.
        EngineManager.getSettings().regContactMobile(names.toArray(new String[0]));
    }

    @Override
    public void setComponent() {
        initContact();
    }

    @Override
    public void newSession() {
        // A new session drops any pending "which one" question from an earlier sentence.
        if (actionListener != null) {
            actionListener.setAsk(false);
        }
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"com.txznet.callapp"};
    }

    @Override
    public String getStatFriendlyName() {
        return "电话";
    }

    /**
     * A sentence naming one contact calls it; several, or none, are answered with a question.
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        if (actionListener == null || TextUtils.isEmpty(text)) {
            return false;
        }
        // Only the raw sentence is passed; the key, code, head and tail arguments are null.
        List<PhoneSpeechItem> items = actionListener.searchPhoneNumber(text, null, null, null, null);
        // A null or empty result is still handled (returns true) so the user hears that no contact
        // was found; the ask flag is cleared.
        if (items == null || items.isEmpty()) {
            interceptor.callBackInterceptor("未找到联系人", false, null);
            actionListener.setAsk(false);
            return true;
        }
        // Several matches: the ask flag is set and the count is spoken, e.g. 3 items gives
        // "找到3个联系人，请问打给第几个".
        if (items.size() > 1) {
            actionListener.setAsk(true);
            interceptor.callBackInterceptor("找到" + items.size() + "个联系人，请问打给第几个", false, null);
            return true;
        }
        // Exactly one match: its number is selected first, then the call runs as the callback
        // handed to the interceptor with the announcement.
        PhoneSpeechItem item = items.get(0);
        actionListener.setSelectPhone(item.getNumber());
        actionListener.setAsk(false);
        interceptor.callBackInterceptor("即将打电话给" + item.getName(), true,
                () -> PhoneUtils.slaveCallPhone(MainApplication.getInstance(), item.getName(), item.getNumber()));
        return true;
    }
}
