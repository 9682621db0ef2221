/*
 * Backs a RecyclerView of settings rows built from a list of HashMaps. Each row shows the map's
 * "name" text and uses the delete layout when its "layout" value is "delete", the default layout
 * otherwise. Row clicks are forwarded to the registered listener with the row's adapter position.
 */
package it.norrezo.android.ticketappy;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {

    public interface SettingsItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    static int viewTypeDefault = 0;
    static int viewTypeDelete = 1;

    private ArrayList items = new ArrayList();

    private SettingsItemClickListener listener;

    private final Context context;

    public SettingsAdapter(Context mContext) {
        this.context = mContext;
    }

    HashMap getItem(int position) {
        return (HashMap) items.get(position);
    }

    void setListener(SettingsItemClickListener _listener) {
        this.listener = _listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions and entries without a "layout" key get the default type. An entry
        // with layout "delete" gets viewTypeDelete, and any other layout value gets the default.
        if (items == null || items.size() <= position || ((HashMap)items.get(position)).get("layout") == null) {
            return viewTypeDefault;
        }
        else if (((String)((HashMap)items.get(position)).get("layout")).equals("delete"))
            return viewTypeDelete;
        else
            return viewTypeDefault;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SettingsViewHolder holder = (SettingsViewHolder) viewHolder;
        HashMap entry = (HashMap) items.get(position);
        // The "name" value must be a CharSequence. Only text is bound here; the view type only
        // chooses the layout.
        holder.textView.setText((CharSequence)entry.get("name"));

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d("SettingsAdapter", "item type is " + viewType);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (viewType == viewTypeDelete)
            view = inflater.inflate(R.layout.settings_view_delete, parent, false);
        else
            view = inflater.inflate(R.layout.settings_view, parent, false);
        return new SettingsAdapter.SettingsViewHolder(view);
    }

    /**
     * Copies the list's elements into the adapter's own list, so later changes to the caller's
     * list are not seen until setItems is called again. Every row is then rebound.
     */
    public void setItems(List list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textView;

        SettingsViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.item_textview);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being removed
            // or right after a data change, and that value is passed on as it is.
            if (SettingsAdapter.this.listener != null) SettingsAdapter.this.listener.onItemClick(v, getAdapterPosition());
        }
    }
}
