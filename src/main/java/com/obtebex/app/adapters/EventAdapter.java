/*
 * Binds Event objects to rows that act as either a section title or an event entry. An event whose
 * id is -1 is shown as a title with its name. Any other id shows the name and the getFecha text.
 * The list is taken by reference and only read here.
 */
package com.obtebex.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtebex.app.R;
import com.obtebex.app.models.Event;

import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    List<Event> elements;

    public EventAdapter(List<Event> elements) {
        this.elements = elements;
    }


    @Override
    public int getItemCount() {
        return this.elements.size();
    }

    @Override
    public EventAdapter.EventViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_event, parent, false );
        return new EventAdapter.EventViewHolder( view );
    }

    @Override
    public void onBindViewHolder( EventViewHolder holder, int position ) {

        // Both layouts exist in every item and one is hidden on each bind, since a recycled holder
        // may have shown the other kind.
        if(elements.get(position).getId() == -1) {
            holder.linearTitle.setVisibility(View.VISIBLE);
            holder.linearContent.setVisibility(View.GONE);
            holder.title.setText(elements.get(position).getName());
        } else {
            holder.linearTitle.setVisibility(View.GONE);
            holder.linearContent.setVisibility(View.VISIBLE);
            holder.nombre.setText(elements.get(position).getName());
            holder.fecha.setText(elements.get(position).getFecha());
        }

    }

    @Override
    public void onAttachedToRecyclerView( final RecyclerView recyclerView ) {
        super.onAttachedToRecyclerView( recyclerView );
    }

    /**
     * Holds both the title and the content views, because one item layout serves both kinds of
     * row.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder{
        TextView nombre;
        TextView title;
        TextView fecha;
        LinearLayout linearContent;
        LinearLayout linearTitle;


        EventViewHolder ( View itemView){
            super(itemView);
            this.nombre = (TextView)itemView.findViewById( R.id.nombre );
            this.title = (TextView)itemView.findViewById( R.id.title );
            this.fecha = (TextView)itemView.findViewById( R.id.fecha );
            this.linearContent = (LinearLayout)itemView.findViewById( R.id.linear_contenido );
            this.linearTitle = (LinearLayout)itemView.findViewById( R.id.linear_title );
        }
    }



}
