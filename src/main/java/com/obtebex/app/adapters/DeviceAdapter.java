/*
 * Binds a list of Devicei objects to rows showing the name, the UDI and an icon chosen from the
 * model code. Tapping a row's container passes the clicked view and the device at the bound
 * position to the RecycledViewOnClick listener. The list is held by reference from the caller and
 * is only read here.
 */
package com.obtebex.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtebex.app.R;
import com.obtebex.app.components.RecycledViewOnClick;
import com.obtebex.app.models.Devicei;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.EventViewHolder> {

    private List<Devicei> elements;
    private RecycledViewOnClick listener;

    public DeviceAdapter(List<Devicei> elements, RecycledViewOnClick listener) {
        this.elements = elements;
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return this.elements.size();
    }

    @Override
    public DeviceAdapter.EventViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_device, parent, false );
        return new DeviceAdapter.EventViewHolder( view );
    }

    @Override
    public void onBindViewHolder( EventViewHolder holder, final int position ) {
        String udi = "UDI: " + elements.get(position).getUdi();
        String model = "";

        // Model "0" is labelled ObteBex; every other model is labelled SOMwi.
        if(elements.get(position).getModel().equals("0")) {
            model = "IP:" + elements.get(position).getAddress() + " M:" + "ObteBex";
        } else {
            model = "IP:" + elements.get(position).getAddress() + " M:" + "SOMwi";
        }

        holder.nombre.setText(elements.get(position).getName());
        holder.udi.setText(elements.get(position).getUdi());
        // Model "2" gets the SOMwi icon; "0" and every other value get the default mini icon.
        // Every bind therefore sets an image, so no icon from a recycled row lingers.
        if(elements.get(position).getModel().equals("0")) {
            holder.iconDevice.setImageResource(R.drawable.mini_ico);
        }else if(elements.get(position).getModel().equals("2")) {
            holder.iconDevice.setImageResource(R.drawable.mini_ico_somwi);
        }
        else {
            holder.iconDevice.setImageResource(R.drawable.mini_ico);
        }



        // A new listener is set on each bind, replacing the one from the row this holder showed
        // before. It looks up the element at the bind-time position when clicked.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //El evento pasamos a la vista.
                listener.onClick(v, elements.get(position));
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView( final RecyclerView recyclerView ) {
        super.onAttachedToRecyclerView( recyclerView );
    }

    /**
     * Caches the name, UDI, container and icon views of item_device.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder{
        TextView nombre;
        TextView udi;
        LinearLayout container;
        ImageView iconDevice;

        EventViewHolder ( View itemView){
            super(itemView);
            this.nombre = (TextView)itemView.findViewById( R.id.nombre );
            this.container = (LinearLayout)itemView.findViewById( R.id.container );
            this.udi = (TextView)itemView.findViewById( R.id.udi_text );
            this.iconDevice = (ImageView)itemView.findViewById( R.id.device_image );

        }
    }
}
