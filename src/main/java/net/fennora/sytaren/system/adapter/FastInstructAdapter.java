/*
 * Binds a list of strings to a RecyclerView, with one inflated item_fast_instruct row per string,
 * coloured from the current theme.
 */
package net.fennora.sytaren.system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * The grid of voice commands the assistant takes without its wake word.
 */
public class FastInstructAdapter extends RecyclerView.Adapter<FastInstructAdapter.ViewHolder> {
    private final Context context;
    private final List<String> instructs;

    public FastInstructAdapter(Context context, List<String> instructs) {
        this.context = context;
        this.instructs = instructs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_fast_instruct, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textView.setText(instructs.get(position));
        // The colour is read from ThemeManager at every bind. Rows bound after a theme change get
        // the new text colour, but rows already on screen keep the old one until they are bound
        // again.
        holder.textView.setTextColor(ThemeManager.get().getTheme().color(R.color.C_Text_Main));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty. onBindViewHolder is only asked for positions below this
        // count, so it never reads a null list.
        return instructs == null ? 0 : instructs.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_instruct);
        }
    }
}
