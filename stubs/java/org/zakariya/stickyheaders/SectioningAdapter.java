package org.zakariya.stickyheaders;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the sticky-headers library's SectioningAdapter (org.zakariya.stickyheaders, not
 * served by Maven Central): a RecyclerView adapter over sections, each laid out as an optional
 * header, its items and an optional footer. Only the members the app calls; the headers scroll
 * with the list (no sticky layout manager).
 */
public class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        int section;
        int positionInSection;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public int getSection() {
            return section;
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public int getPositionInSection() {
            return positionInSection;
        }
    }

    public static class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    public int getNumberOfSections() {
        return 0;
    }

    public int getNumberOfItemsInSection(int sectionIndex) {
        return 0;
    }

    public boolean doesSectionHaveHeader(int sectionIndex) {
        return false;
    }

    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        return null;
    }

    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        return null;
    }

    public FooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int footerUserType) {
        return null;
    }

    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
    }

    public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType) {
    }

    public void notifyAllSectionsDataSetChanged() {
        notifyDataSetChanged();
    }

    public void notifySectionItemChanged(int sectionIndex, int itemIndex) {
        int position = 0;
        for (int s = 0; s < sectionIndex; s++) {
            position += rowsOfSection(s);
        }
        notifyItemChanged(position + (doesSectionHaveHeader(sectionIndex) ? 1 : 0) + itemIndex);
    }

    public int getSectionForAdapterPosition(int adapterPosition) {
        return locate(adapterPosition)[0];
    }

    /**
     * The index within its section of the item at adapterPosition (the header is not counted).
     */
    public int getPositionOfItemInSection(int sectionIndex, int adapterPosition) {
        return locate(adapterPosition)[1];
    }

    private int rowsOfSection(int s) {
        return (doesSectionHaveHeader(s) ? 1 : 0) + getNumberOfItemsInSection(s) + (doesSectionHaveFooter(s) ? 1 : 0);
    }

    /**
     * {section, index of the item in it (-1 for a header, the item count for a footer), row type}.
     */
    private int[] locate(int adapterPosition) {
        int start = 0;
        for (int s = 0; s < getNumberOfSections(); s++) {
            int rows = rowsOfSection(s);
            if (adapterPosition < start + rows) {
                int index = adapterPosition - start - (doesSectionHaveHeader(s) ? 1 : 0);
                int type = index < 0 ? TYPE_HEADER : (index < getNumberOfItemsInSection(s) ? TYPE_ITEM : TYPE_FOOTER);
                return new int[]{s, index, type};
            }
            start += rows;
        }
        throw new IndexOutOfBoundsException("No row at adapter position " + adapterPosition);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int s = 0; s < getNumberOfSections(); s++) {
            count += rowsOfSection(s);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[2];
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every header, item and footer is created with user type 0, unlike the library, which
        // takes each row's user type from the section's user-type methods.
        if (viewType == TYPE_HEADER) return onCreateHeaderViewHolder(parent, 0);
        if (viewType == TYPE_ITEM) return onCreateItemViewHolder(parent, 0);
        return onCreateFooterViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int[] row = locate(position);
        holder.section = row[0];
        holder.positionInSection = row[1];
        // Footer rows get their section and item count set but are never bound here, unlike the
        // library, whose onBindFooterViewHolder fills them.
        if (row[2] == TYPE_HEADER) onBindHeaderViewHolder((HeaderViewHolder) holder, row[0], 0);
        else if (row[2] == TYPE_ITEM) onBindItemViewHolder((ItemViewHolder) holder, row[0], row[1], 0);
    }
}
