/*
 * Binds a list of DoorsItem entries to rows showing the door name and a type icon derived from
 * numeric mode and gate strings, and keeps one highlighted row. A tap reports the tapped door to
 * RecycledDoorsViewOnClick and records its index in row_index. It then rebinds every row, so only
 * that row is drawn highlighted.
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
import com.obtebex.app.components.RecycledDoorsViewOnClick;
import com.obtebex.app.models.DoorsItem;

import java.util.List;

public class DoorsAddListAdapter extends RecyclerView.Adapter<DoorsAddListAdapter.EventViewHolder> {

    private List<DoorsItem> elements;
    /**
     * Index of the highlighted row; -1 means none.
     */
    private int row_index = -1;
    int selected_position = 0;
    private RecycledDoorsViewOnClick listener;

    public DoorsAddListAdapter(List<DoorsItem> elements, RecycledDoorsViewOnClick listener) {
        this.elements = elements;
        this.listener = listener;
    }

    /**
     * Empties the caller's list instance itself and sends no notification, so the caller has to
     * notify the adapter for the rows to disappear.
     */
    public void clear() {
        this.elements.clear();
    }


    @Override
    public int getItemCount() {
        return this.elements.size();
    }

    @Override
    public DoorsAddListAdapter.EventViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_doors, parent, false );
        return new DoorsAddListAdapter.EventViewHolder( view );
    }

    @Override
    public void onBindViewHolder( EventViewHolder holder, final int position ) {
        String nombre = "";
        nombre = elements.get(position).getDoorName();
        holder.nombre.setText(nombre);

        String mode = elements.get(position).getMode();
        String gate = elements.get(position).getIsGate();

        // Defaults for unparseable input: mode 1 with gate 0, the plain garage icon.
        int tempMode = 1;
        int tempGate = 0;

        // If mode fails to parse, gate is never read and both keep their defaults. If only gate
        // fails, the parsed mode is kept with gate 0, so mode "2" with gate "x" gives 2 and 0.
        try {
            tempMode = Integer.parseInt(mode);
           tempGate = Integer.parseInt(gate);

        } catch(Exception e) {
           // se mantiene puerta de garaje sin verja
           tempGate = 0;
        }

        // Mode 1 picks the garage or gate icon by the gate value; mode 2 shows the front door
        // whatever the gate. Other combinations, such as mode 1 with gate 2 or mode 3, set no
        // image, so the view keeps what it showed before.
        if(tempMode == 1 && tempGate == 0) {
            holder.type.setImageResource(R.drawable.garageclosed);
        } else if(tempMode == 1 && tempGate == 1) {
            holder.type.setImageResource(R.drawable.gate_close);
        } else if(tempMode == 2) {
            holder.type.setImageResource(R.drawable.front_door);
        }


        // Reads the position at click time instead of the bound one, and ignores taps while the
        // row has no adapter position, such as during removal.
        holder.container.setOnClickListener(v -> {
            int i = holder.getAdapterPosition();
            if (i != RecyclerView.NO_POSITION) {
                listener.onClick(v, elements.get(i));
                row_index=i;
                // A full rebind is needed so the previously highlighted row is repainted white.
                notifyDataSetChanged();
            }
        });
        // Every bind sets the background explicitly, so recycled holders do not carry over the
        // highlight colour.
        if(row_index == position){
            holder.container.setBackgroundColor(Color.parseColor("#EA9999"));
        }
        else
        {
            holder.container.setBackgroundColor(Color.parseColor("#ffffff"));
        }
    }

    @Override
    public void onAttachedToRecyclerView( final RecyclerView recyclerView ) {
        super.onAttachedToRecyclerView( recyclerView );
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder{
        TextView nombre;
        LinearLayout container;
        ImageView removeDoor;
        ImageView type;


        EventViewHolder ( View itemView){
            super(itemView);
            this.nombre = (TextView)itemView.findViewById( R.id.name_door_text );
            this.container = (LinearLayout)itemView.findViewById( R.id.container_users );
            this.removeDoor = (ImageView)itemView.findViewById( R.id.remove_door_image );
            this.type = (ImageView)itemView.findViewById( R.id.image_type_door );

        }
    }
}
