/*
 * Flattens a list of sections into one RecyclerView list. Each section contributes an optional
 * header row followed by its item rows, and locate maps a flat position back to a section and an
 * index within it. getItemCount, getItemViewType and onBindViewHolder all depend on the same walk
 * over sections and titles. addSection keeps that walk consistent by appending to both lists
 * together.
 */
package it.norrezo.android.ticketappy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HelpFragment's list: sections of rows, each below its title row (none for a null title). A row
 * is a map whose "name" is shown; a click reports the section and the row's position in it.
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int section, int position);
    }

    static int viewTypeHeader = 0;
    static int viewTypeItem = 1;

    private final Context context;
    /**
     * sections and titles are parallel lists: index i in each describes the same section.
     */
    private final List<List<Map<String, Object>>> sections = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private OnItemClickListener listener;

    public SectionAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addSection(List<Map<String, Object>> items, String title) {
        sections.add(items);
        titles.add(title);
        notifyDataSetChanged();
    }

    public Map<String, Object> getItem(int section, int position) {
        return sections.get(section).get(position);
    }

    /** {section, position in it} of a list position; the position is -1 for a title row */
    private int[] locate(int adapterPosition) {
        // Take sections of sizes 2 and 3 titled "A" and null. Position 0 is header A, positions 1
        // and 2 are items of A, and positions 3 to 5 are items of the second section, so position
        // 4 gives {1, 1}.
        for (int section = 0; section < sections.size(); section++) {
            if (titles.get(section) != null) {
                if (adapterPosition == 0) return new int[] {section, -1};
                adapterPosition--;
            }
            if (adapterPosition < sections.get(section).size()) return new int[] {section, adapterPosition};
            adapterPosition -= sections.get(section).size();
        }
        // Reached only for a position at or beyond getItemCount.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < sections.size(); section++) {
            // A header row is counted only for a section with a non-null title, matching the skip
            // in locate.
            count += sections.get(section).size() + (titles.get(section) != null ? 1 : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? viewTypeHeader : viewTypeItem;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Header rows use the section header layout. Every other type uses the settings row
        // layout, whose item_textview shows the row's "name".
        if (viewType == viewTypeHeader)
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.view_item_section_header, parent, false)) {};
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.settings_view, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] < 0) {
            ((TextView) holder.itemView.findViewById(R.id.header_title)).setText(titles.get(at[0]));
            return;
        }
        ((TextView) holder.itemView.findViewById(R.id.item_textview)).setText((CharSequence) getItem(at[0], at[1]).get("name"));
        // The lambda captures the section and index located in this bind, so a click reports the
        // row's place as of its last binding.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) listener.onItemClick(view, at[0], at[1]);
        });
    }
}
