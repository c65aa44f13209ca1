/*
 * Lists device groups with name, UDI, login details and an optional IP, marking the selected group
 * and letting each row expand to a taller height. Each bind stores the row position as a tag on
 * the row, info icon and remove icon, and the click handlers read that tag back to look up the
 * group. Row taps and remove taps are passed to the activity's BtnClickListener, while the info
 * icon flips the group's expanded flag itself and asks RecyclerView to rebind only that row.
 * Selection and expansion state live on the Group objects in the shared list.
 */
package com.obtebex.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtebex.app.R;
import com.obtebex.app.models.Group;
import com.obtebex.app.utils.Utils;
import com.obtebex.app.views.main.ConfigurationActivity;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ItemViewHolder> {

    /**
     * Held by reference, so changes made by the caller or by the info toggle are seen on the next
     * bind.
     */
    private List<Group> elements;
    private ConfigurationActivity.BtnClickListener listen;
    /**
     * Row heights in dp; they go through Utils.getSizeDp before being used as a layout height.
     */
    private static final int ALTO_EXPANDED = 200; //dp
    private static final int ALTO_NORMAL = 90; //dp
    private Context contexto;


    public GroupAdapter(Context context, List<Group> elements, ConfigurationActivity.BtnClickListener listen) {
        this.elements = elements;
        this.listen = listen;
        this.contexto = context;
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_group, viewGroup, false);
        ItemViewHolder itemViewHolder = new ItemViewHolder(v);
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int pos) {
        String nombre = elements.get(pos).getName();
        itemViewHolder.nombre.setText(nombre);
        String udi = "UDI: " + elements.get(pos).getUdi();
        itemViewHolder.udi.setText(udi);

        String descr;
        // With an empty IP the description has two lines, UDI and login; otherwise a third "IP:"
        // line is appended.
        if (elements.get(pos).getIP().equals("")) {
            descr = contexto.getString(R.string.udi_hint) + ": " + elements.get(pos).getUdi() + "\n" + contexto.getString(R.string.login) + " " + elements.get(pos).getUsername();
        } else {
            descr = contexto.getString(R.string.udi_hint) + ": " + elements.get(pos).getUdi() + "\n" + contexto.getString(R.string.login) + " " + elements.get(pos).getUsername() + "\nIP:" + elements.get(pos).getIP();
        }
        itemViewHolder.descripcion.setText(descr);

        // Selected rows get a light grey background and the selected marker; the else branch
        // resets both because holders are reused.
        if (elements.get(pos).isSelected()) {
            itemViewHolder.contenedor.setBackgroundColor(Color.parseColor("#f5f5f5"));
            itemViewHolder.selectedImage.setVisibility(View.VISIBLE);

            // Model "2" gets the alternate icon; "0" and any other value get the default icon, the
            // same in both selection branches.
            if (elements.get(pos).getModel().equals("0"))
                itemViewHolder.device.setImageResource(R.drawable.mini_ico);
            else if (elements.get(pos).getModel().equals("2"))
                itemViewHolder.device.setImageResource(R.drawable.mini_ico_somwi);
            else
                itemViewHolder.device.setImageResource(R.drawable.mini_ico);
        } else {
            itemViewHolder.contenedor.setBackgroundColor(Color.parseColor("#ffffff"));
            itemViewHolder.selectedImage.setVisibility(View.GONE);

            if (elements.get(pos).getModel().equals("0"))
                itemViewHolder.device.setImageResource(R.drawable.mini_ico);
            else if (elements.get(pos).getModel().equals("2"))
                itemViewHolder.device.setImageResource(R.drawable.mini_ico_somwi);
            else itemViewHolder.device.setImageResource(R.drawable.mini_ico);
        }

        // Expanded groups are 200 dp tall and others 90 dp, with the row filling the parent's
        // width.
        if (elements.get(pos).isExpanded()) {
            int altoPixel = Utils.getSizeDp(contexto, GroupAdapter.ALTO_EXPANDED);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, altoPixel);
            itemViewHolder.contenedor.setLayoutParams(params);
        } else {
            int altoPixel = Utils.getSizeDp(contexto, GroupAdapter.ALTO_NORMAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, altoPixel);
            itemViewHolder.contenedor.setLayoutParams(params);
        }

        // The tags record the position this holder was bound at, so the listeners below can find
        // the matching group.
        itemViewHolder.contenedor.setTag(pos);
        itemViewHolder.info.setTag(pos);
        itemViewHolder.remove.setTag(pos);

        itemViewHolder.contenedor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listen.onBtnClick(elements.get((Integer) view.getTag()), (Integer) view.getTag());
            }
        });

        itemViewHolder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Group item = elements.get((Integer) view.getTag());
                item.setExpanded(!item.isExpanded());
                // Rebinding this single row runs the expanded branch above again and so applies
                // the new height.
                notifyItemChanged((Integer) view.getTag());
            }
        });

        itemViewHolder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion is left to the listener; this adapter does not remove the item from the
                // list.
                listen.onDeleteClick(elements.get((Integer) view.getTag()), (Integer) view.getTag());
            }
        });
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView nombre;
        TextView udi;
        TextView descripcion;
        ImageView device;
        ImageView info;
        ImageView remove;
        ImageView selectedImage;
        LinearLayout contenedor;
        RelativeLayout rdevice;
        GifImageView gifImageView;


        ItemViewHolder(View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.nombre_text);
            udi = itemView.findViewById(R.id.udi_text);
            descripcion = itemView.findViewById(R.id.descripcion_text);
            device = itemView.findViewById(R.id.device_image);
            info = itemView.findViewById(R.id.info_image);
            remove = itemView.findViewById(R.id.remove_image);
            selectedImage = itemView.findViewById(R.id.selected_image);
            contenedor = itemView.findViewById(R.id.lcontenedor);
            rdevice = itemView.findViewById(R.id.relative_device);
            gifImageView = itemView.findViewById(R.id.anim_gif);
        }
    }
}
