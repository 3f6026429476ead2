/*
 * Fills a ListView with the help text of each global voice command handler. The constructor asks
 * EngineManager once for the handlers and keeps only non-empty tips, in handler order. Later
 * changes to the handlers are not picked up until a new adapter is built.
 */
package net.fennora.sytaren.speech.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;

/**
 * The voice help page: what each command handler understands, one row each.
 */
public class SpeechHelpAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> tips = new ArrayList<>();

    public SpeechHelpAdapter(Context context) {
        this.context = context;
        for (VoiceSlaver slaver : EngineManager.getInstance().getVoiceSlavers()) {
            // The false argument is passed to every handler as is. Null or empty tips are skipped,
            // so the row count can be less than the number of handlers.
            String tip = slaver.getHelpTips(false);
            if (!TextUtils.isEmpty(tip)) {
                tips.add(tip);
            }
        }
    }

    @Override
    public int getCount() {
        return tips.size();
    }

    @Override
    public String getItem(int position) {
        return tips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only its text is replaced.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_speech_help, parent, false);
        ((TextView) view.findViewById(R.id.tv_help_tip)).setText(getItem(position));
        return view;
    }
}
