/*
 * Standalone result object for the app voice flow whose public fields callers fill in directly and
 * whose getters hand them back. getObject always returns null and doAction does nothing, so this
 * result carries only a code, prompt text, page direction and selection index. Its custom item
 * renders list rows the same way as SlaverThirdApp's, with a 1-based number and the entry title.
 */
package net.fennora.sytaren.thirdapp.speech;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.thirdapp.R;

public class SlaverThirdAppResult extends VoiceSlaver.ProcessResult {
    private Context context = MainApplication.getInstance();
    public boolean switchEasyConnect;
    /**
     * Returned by getRefreshPage as the paging direction requested.
     */
    public int page;
    public VoiceSlaver.ProcessResultCode resultCode = VoiceSlaver.ProcessResultCode.None;
    /**
     * -1 means no entry was selected from the dialog list.
     */
    public int selectIndex = -1;
    public boolean mExitApp;
    public String ttsString;

    @Override
    public Object getObject() {
        return null;
    }

    @Override
    public boolean switchECFront() {
        return this.switchEasyConnect;
    }

    @Override
    public SpeechConstant.CustomItem getCustomItem() {
        return this.customItem;
    }

    @Override
    public int getRefreshPage() {
        return this.page;
    }

    @Override
    public VoiceSlaver.ProcessResultCode getResult() {
        return this.resultCode;
    }

    @Override
    public int getSelectedIndexFromDialog() {
        return this.selectIndex;
    }

    class ViewHolder {
        TextView indexView;
        TextView nameView;
    }

    @Override
    public String getTTS() {
        return this.ttsString;
    }

    @Override
    public void doAction() {}

    /**
     * Reuses a recycled row's holder from its tag but looks its views up again on every bind;
     * position 0 is shown as 1.
     */
    private SpeechConstant.CustomItem customItem = new SpeechConstant.CustomItem() {
        @Override
        public View bindView(Context context, SpeechConstant.ItemEntry item, int position, View convertView) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_speech_multi_other, null);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.indexView = convertView.findViewById(R.id.tv_other_index);
            viewHolder.nameView = convertView.findViewById(R.id.tv_other_name);
            viewHolder.indexView.setText(String.valueOf(position + 1));
            viewHolder.nameView.setText(item.getTitle());
            return convertView;
        }
    };
}
