package com.algolia.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.Indexable;
import com.algolia.search.SearchResult;

/**
 * Shows hits pushed in through publishNewResult; this class never queries the index itself, and
 * its filter does no local filtering.
 */
public abstract class AlgoliaSearchAdapter<T extends Indexable> extends BaseAdapter implements Filterable {
    /**
     * Contains the result from the Algolia search.
     */
    private SearchResult<T> data;
    private Index<T> index;
    /**
     * The resource indicating what views to inflate to display the content of this
     * array adapter.
     */
    private int resource;
    private int[] to;

    private LayoutInflater inflater;
    private NoOpFilter filter;

    public AlgoliaSearchAdapter(Context context, int resource, int[] to) {

        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No pre-filtering at this level, using Algolia's results

        filter = new NoOpFilter();
        // Stays null until the first publishNewResult, so getCount returns 0 until then.
        data = null; // null data
        this.to = to;
    }

    /**
     * Build new hit list
     *
     * @param index
     * @param result
     */
    public void publishNewResult(Index<T> index, SearchResult<T> result) {
        data = result;
        this.index = index;

        notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        if (data == null) {
            return 0;
        }
        return data.hits.size();
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        // Always null; use getHit for row data.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        // The row position, so ids are not stable across results.
        return position;
    }

    /**
     * Needs a published result and a position below getCount.
     */
    public Hit<T> getHit(int position) {
        return data.hits.get(position);
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            try {
                // Not attached to parent here; the list view attaches the returned row.
                v = inflater.inflate(resource, parent, false);
            } catch (ClassCastException e) {
                Log.e("Algolia", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "Algolia requires the resource ID to be a TextView", e);
            }
        } else {
            v = convertView;
        }

        // fillView runs once per id in to; the sub-view is null if the row layout lacks that id.
        for (int id : to) {

            // Do we still have data to fill
            if (position >= data.hits.size()) {
                return v;
            }

            Hit<T> hit = data.hits.get(position);
            View tv = v.findViewById(id);

            fillView(index, hit, id, tv);
        }
        return v;
    }

    /**
     * Method to fill the view with the record to show
     *
     * @param ind
     * @param hit
     * @param id
     * @param v
     */
    public abstract void fillView(Index<T> ind, Hit<T> hit, int id, View v);

    /**
     * {@inheritDoc}
     */
    public Filter getFilter() {
        return filter;
    }

    private class NoOpFilter extends Filter {

        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Runs on the filter's worker thread and only passes the current result through.
            results.values = data;
            if (data != null) {
                results.count = data.hits.size();
            } else {
                results.count = 0;
            }

            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Results are ignored; data was already set by publishNewResult.
            notifyDataSetChanged();
        }
    }
}
