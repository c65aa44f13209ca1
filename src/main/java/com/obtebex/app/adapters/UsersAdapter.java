/*
 * Lists users by name with a type icon and edit and remove buttons for each. A button tap writes
 * "edit" or "delete" into the item's action field, redraws the list and then hands the same item
 * to the RecycledUsersEditViewOnClick listener, which can read the action to decide what to do.
 * The adapter shares the caller's list and never removes entries itself.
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
import com.obtebex.app.components.RecycledUsersEditViewOnClick;
import com.obtebex.app.models.UsersItem;

import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.EventViewHolder> {

    private List<UsersItem> elements;
    private RecycledUsersEditViewOnClick listener;
    int selected_position = 0;

    public UsersAdapter(List<UsersItem> elements, RecycledUsersEditViewOnClick listener) {
        this.elements = elements;
        this.listener = listener;
    }

    /**
     * Empties the shared list without notifying RecyclerView, so the caller has to trigger a
     * refresh afterwards.
     */
    public void clear() {
        elements.clear();
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user, viewGroup, false);
        EventViewHolder eventViewHolder = new EventViewHolder(v);
        return eventViewHolder;
    }

    @Override
    public void onBindViewHolder(EventViewHolder eventViewHolder, int pos) {

        // The position is read from the holder and captured by both click lambdas, so taps act on
        // the item at the position this holder was bound at.
        final int p = eventViewHolder.getAdapterPosition();
        String name = elements.get(p).getName();

        eventViewHolder.nombre.setText(name);


        int type = elements.get(p).getType();

        // Every type, including unknown ones, maps to the same total-access drawable.
        if (type == UsersItem.UNLIMITED) eventViewHolder.type.setImageResource(R.drawable.total_access);
        else if (type == UsersItem.ONE_DAY) eventViewHolder.type.setImageResource(R.drawable.total_access);
        else if (type == UsersItem.CUSTOM_DAYS) eventViewHolder.type.setImageResource(R.drawable.total_access);
        else eventViewHolder.type.setImageResource(R.drawable.total_access);

        eventViewHolder.removeUser.setOnClickListener(view -> {
            String nameUser = elements.get(p).getName();
            // The action is set before the listener call so the callback receives an item already
            // tagged with what was asked.
            elements.get(p).setAction("delete");
            notifyDataSetChanged();
            listener.onClick(view, elements.get(p));
        });

        eventViewHolder.editUser.setOnClickListener(view -> {
            String nameUser = elements.get(p).getName();
            elements.get(p).setAction("edit");
            notifyDataSetChanged();
            listener.onClick(view, elements.get(p));
        });
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder {

        TextView nombre;
        ImageView type;
        LinearLayout container;
        ImageView editUser;
        ImageView removeUser;

        EventViewHolder(View itemView) {
            super(itemView);
            nombre = (TextView) itemView.findViewById(R.id.name_door_text);
            container = (LinearLayout) itemView.findViewById(R.id.container_users);
            editUser = (ImageView) itemView.findViewById(R.id.edit_user);
            removeUser = (ImageView) itemView.findViewById(R.id.remove_user);
            type = (ImageView) itemView.findViewById(R.id.type_user);
        }
    }
}
