/*
 * Shows a list of strings in which the first entry is a title header and every later entry is a
 * content row whose first eight characters are drawn smaller. Each recycled row holds both
 * layouts, and binding toggles which one is visible by position. The context used for the no-data
 * comparison is taken when the adapter attaches to its RecyclerView, so binding relies on that
 * attach having happened first.
 */
package com.obtebex.app.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtebex.app.R;

import java.util.List;

public class EventAdapterMiniSettings extends RecyclerView.Adapter<EventAdapterMiniSettings.EventViewHolder> {

    /**
     * Set only in onAttachedToRecyclerView and null until then; onBindViewHolder reads it for
     * content rows.
     */
    Context context;
    List<String> elements;

    public EventAdapterMiniSettings(List<String> elements) {
        this.elements = elements;
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_event_mini_settings, viewGroup, false);
        EventViewHolder eventViewHolder = new EventViewHolder(v);
        return eventViewHolder;
    }

    @Override
    public void onBindViewHolder(EventViewHolder eventViewHolder, int pos) {
        // Only index 0 is treated as the header; both branches set both visibilities because a
        // recycled holder may still carry the other state.
        if (pos == 0) {
            eventViewHolder.linearTitle.setVisibility(View.VISIBLE);
            eventViewHolder.linearContent.setVisibility(View.GONE);
            String title = elements.get(pos);
            eventViewHolder.title.setText(title);
        } else {
            eventViewHolder.linearTitle.setVisibility(View.GONE);
            eventViewHolder.linearContent.setVisibility(View.VISIBLE);
            String event = elements.get(pos);

            SpannableString ss1 = new SpannableString(event);
            // The localized no-data text is left at full size.
            if (!event.equals(context.getString(R.string.NO_DATA))) {
                // The length check keeps setSpan inside the text: for a 10-character entry,
                // characters 0 to 7 are drawn at 75% and 8 to 9 at normal size, while a
                // 5-character entry stays unchanged.
                if (ss1.length() >= 8) {
                    ss1.setSpan(new RelativeSizeSpan(0.75f), 0, 8, 0);
                }
            }
            eventViewHolder.texto.setText(ss1);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Captured here because the constructor takes no context.
        this.context = recyclerView.getContext();
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder {

        TextView texto;
        TextView title;
        LinearLayout linearContent;
        LinearLayout linearTitle;

        EventViewHolder(View itemView) {
            super(itemView);
            texto = itemView.findViewById(R.id.name_door_text);
            title = itemView.findViewById(R.id.title);
            linearContent = itemView.findViewById(R.id.linear_contenido);
            linearTitle = itemView.findViewById(R.id.linear_title);
        }
    }
}
