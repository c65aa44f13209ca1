/*
 * Binds a list of alert settings to rows, each showing a device name, a user, two notification
 * switches and a delete icon. Rows of the email type are labelled as email and hide the delete
 * icon; all other rows are treated as phone alerts. A section header appears above the first row
 * of each consecutive run of one type, tracked with two adapter-wide flags. Switch changes and
 * delete taps are forwarded to the RecycledViewListener with the row position.
 */
package com.obtebex.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obtebex.app.R;
import com.obtebex.app.components.RecycledViewListener;
import com.obtebex.app.models.SettingAlertItem;

import java.util.List;

public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.EventViewHolder> {

    /**
     * Shared with the caller; the adapter only reads it.
     */
    private List<SettingAlertItem> elements;
    /**
     * Used to load the string resources for row labels and section headers.
     */
    private Context context;
    RecycledViewListener listener;

    /**
     * These flags are adapter-wide. Each is cleared at the first row of its kind, so that row shows
     * its header on every bind and every later bind of that kind hides it.
     */
    private boolean sectionOnPush = false;
    private boolean sectionOnEmails = false;

    public AlertsAdapter(List<SettingAlertItem> elements, RecycledViewListener listener, Context context) {
        this.elements = elements;
        this.context = context;
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return this.elements.size();
    }

    @Override
    public AlertsAdapter.EventViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_settings_alert, parent, false );
        return new AlertsAdapter.EventViewHolder( view );
    }

    @Override
    public void onBindViewHolder( EventViewHolder holder, final int position ) {



        // Example for types email, email, push: position 0 shows the email header. Position 1
        // hides it once position 0 has set the flag. Position 2 clears the phone flag because the
        // row before it is email, so it shows the phone header.
        if(elements.get(position).getTipo().equals(SettingAlertItem.K_TIPO_EMAIL)){
            holder.deleteImage.setVisibility(View.GONE);
            holder.titleDevice.setText(context.getString(R.string.email));
            // mostrar el título de la sección solo en la primera fila de su tipo.
            if(position == 0 || !elements.get(position - 1).getTipo().equals(SettingAlertItem.K_TIPO_EMAIL))
                sectionOnEmails = false;
            if(!sectionOnEmails) {
                sectionOnEmails = true;
                holder.titleSection.setText(context.getString(R.string.alerts_by_email));
                holder.titleSection.setVisibility(View.VISIBLE);
            } else {
                holder.titleSection.setVisibility(View.GONE);
            }

        } else {
            // Any type other than email lands here. Its run starts at position 0 or directly after
            // an email row, which is when the phone flag is cleared.
            holder.deleteImage.setVisibility(View.VISIBLE);
            holder.titleDevice.setText(context.getString(R.string.device));
            // mostrar el título de la sección solo en la primera fila de su tipo.
            if(position == 0 || elements.get(position - 1).getTipo().equals(SettingAlertItem.K_TIPO_EMAIL))
                sectionOnPush = false;
            if(!sectionOnPush) {
                sectionOnPush = true;
                holder.titleSection.setText(context.getString(R.string.alerts_by_phone));
                holder.titleSection.setVisibility(View.VISIBLE);
            } else {
                holder.titleSection.setVisibility(View.GONE);
            }
        }

        holder.device.setText(elements.get(position).getName());
        holder.user.setText(elements.get(position).getUser());

        // Only "1" checks the switch; any other value leaves it unchecked. The listeners of the
        // row this holder showed before are dropped first, so setting the state reports nothing.
        holder.openCloseSwitchCompat.setOnCheckedChangeListener(null);
        holder.stillCloseSwitchCompat.setOnCheckedChangeListener(null);
        if(elements.get(position).getNotifyOpenClose().equals("1")) {
            holder.openCloseSwitchCompat.setChecked(true);
        } else {
            holder.openCloseSwitchCompat.setChecked(false);
        }
        if(elements.get(position).getNotifyStill().equals("1")) {
            holder.stillCloseSwitchCompat.setChecked(true);
        } else {
            holder.stillCloseSwitchCompat.setChecked(false);
        }

        // Each lambda captures the position of this bind, so the listener receives the index the
        // row had when it was last bound.
        holder.openCloseSwitchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            listener.openClose(position, isChecked);
        });
        holder.stillCloseSwitchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            listener.stillOpen(position, isChecked);
        });

        // Sends the bind-time position for deletion; the icon is visible only on non-email rows.
        holder.deleteImage.setOnClickListener(v -> {
            listener.deleteAlert(position);
        });

    }

    @Override
    public void onAttachedToRecyclerView( final RecyclerView recyclerView ) {
        super.onAttachedToRecyclerView( recyclerView );
    }

    /**
     * Looks up the row views once per inflated item so onBindViewHolder can reuse them.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder{
        TextView titleSection, titleDevice;
        TextView device;
        TextView user;
        LinearLayout container;
        SwitchCompat openCloseSwitchCompat, stillCloseSwitchCompat;
        ImageView deleteImage;

        EventViewHolder ( View itemView){
            super(itemView);
            this.titleSection = (TextView)itemView.findViewById( R.id.title_section );
            this.titleDevice = (TextView)itemView.findViewById( R.id.title_device_text );
            this.device = (TextView)itemView.findViewById( R.id.device_text );
            this.user = (TextView)itemView.findViewById( R.id.user_text );
            this.container = (LinearLayout)itemView.findViewById( R.id.container_users );
            this.openCloseSwitchCompat = (SwitchCompat)itemView.findViewById( R.id.open_close_switch );
            this.stillCloseSwitchCompat = (SwitchCompat)itemView.findViewById( R.id.still_open_switch );
            this.deleteImage = (ImageView)itemView.findViewById( R.id.delete_image );

        }
    }
}
