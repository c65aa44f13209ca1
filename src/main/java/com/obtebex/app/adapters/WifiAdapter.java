/*
 * Lists scanned Wi-Fi networks by SSID with a five-level signal icon, highlighting the last tapped
 * row. The tapped position is kept in row_index, and each bind compares its position against it to
 * choose the row colour. A tap reports the network to the RecycledWifiViewOnClick listener, then
 * stores the position and redraws every row so the old highlight is cleared.
 */
package com.obtebex.app.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtebex.app.R;
import com.obtebex.app.components.RecycledWifiViewOnClick;
import com.obtebex.app.models.WifiItem;

import java.util.List;

public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.EventViewHolder> {

    private List<WifiItem> elements;
    private RecycledWifiViewOnClick listener;
    int selected_position = 0;
    /**
     * -1 means no row is highlighted; it is not reset when the list is cleared.
     */
    private int row_index = -1;

    public WifiAdapter(List<WifiItem> elements, RecycledWifiViewOnClick listener) {
        this.elements = elements;
        this.listener = listener;
    }

    public void clear() {
        elements.clear();
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_wifi, viewGroup, false);
        EventViewHolder eventViewHolder = new EventViewHolder(v);
        return eventViewHolder;
    }

    @Override
    public void onBindViewHolder(EventViewHolder eventViewHolder, int pos) {
        String nombre = elements.get(pos).getSsid();
        eventViewHolder.nombre.setText(nombre);

        String rssi = elements.get(pos).getRssi();
        // An RSSI string that is not a number keeps this -99 default and so shows the weakest
        // icon.
        int rssiValue = -99;
        try {
            rssiValue = Integer.parseInt(rssi);
        } catch (NumberFormatException e) {
            System.out.println("NumberFormatException: " + e.getMessage());
        }

        // Thresholds are strict, so for example -55 falls to level 4, and -70 fails > -66 but
        // passes > -77, giving level 3; anything at or below -89 gets level 1.
        if (rssiValue > -55) {
            eventViewHolder.signal.setImageResource(R.drawable.signal_wifi_5);
        } else if (rssiValue > -66) {
            eventViewHolder.signal.setImageResource(R.drawable.signal_wifi_4);
        } else if (rssiValue > -77) {
            eventViewHolder.signal.setImageResource(R.drawable.signal_wifi_3);
        } else if (rssiValue > -89) {
            eventViewHolder.signal.setImageResource(R.drawable.signal_wifi_2);
        } else {
            eventViewHolder.signal.setImageResource(R.drawable.signal_wifi_1);
        }

        eventViewHolder.container.setOnClickListener(view -> {
            listener.onClick(view, elements.get(pos));
            row_index = pos;
            // A full redraw is needed because the previously highlighted row also has to be
            // rebound to white.
            notifyDataSetChanged();

        });

        // Both colours are set explicitly since recycled holders keep the background from their
        // last bind.
        if (row_index == pos) {
            eventViewHolder.container.setBackgroundColor(Color.parseColor("#B4B4D4"));
        } else {
            eventViewHolder.container.setBackgroundColor(Color.parseColor("#ffffff"));

        }

    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder {

        TextView nombre;
        LinearLayout container;
        ImageView signal;

        EventViewHolder(View itemView) {
            super(itemView);
            nombre = (TextView) itemView.findViewById(R.id.name_door_text);
            container = (LinearLayout) itemView.findViewById(R.id.container_users);
            signal = (ImageView) itemView.findViewById(R.id.remove_door_image);
        }
    }
}
