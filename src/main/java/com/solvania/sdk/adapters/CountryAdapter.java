/*
 * Shows a filterable list of countries in a RecyclerView, each row a flag followed by a formatted
 * name, and reports the tapped country's code to a listener. Names and codes are parallel lists:
 * index i of one belongs to index i of the other, and filtering keeps that pairing. The filter
 * always matches against the full lists, and publishResults swaps the matched pair in for display.
 */
package com.solvania.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.shuftipro.R;
import com.solvania.sdk.listeners.CountryClickListener;
import com.solvania.sdk.listeners.TypeSelectListener;
import com.solvania.sdk.utils.CountryFlagFormatter;
import com.solvania.sdk.utils.SPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> implements Filterable {

    /**
     * The display pair backs the rows shown now, and the all pair is the unfiltered source. Both
     * start as the very lists passed in; only publishResults points the display pair at other
     * lists.
     */
    ArrayList<String> displayNames;
    ArrayList<String> allNames;
    ArrayList<String> displayCodes;
    ArrayList<String> allCodes;

    Context context;

    int requestCode;
    String sessionType;

    TypeSelectListener clickListener;
    CountryClickListener callback;

    String sourceName;

    /**
     * For receivers that need only the code; callback is left null.
     */
    public CountryAdapter(Context context, ArrayList<String> dataset, ArrayList<String> codes, TypeSelectListener typeClickListener, int requestCode, String sessionType){
        this.displayNames = dataset;
        this.allNames = dataset;

        this.displayCodes = codes;
        this.allCodes = codes;

        this.context = context;
        this.clickListener = typeClickListener;
        this.requestCode = requestCode;
        this.sessionType = sessionType;
    }

    /**
     * For receivers that also need requestCode, sessionType and sourceName; clickListener is left
     * null, and that is what sends taps to callback.
     */
    public CountryAdapter(Context context, ArrayList<String> dataset, ArrayList<String> codes, CountryClickListener callback, String sourceName, int requestCode, String sessionType){
        this.displayNames = dataset;
        this.allNames = dataset;

        this.displayCodes = codes;
        this.allCodes = codes;

        this.context = context;
        this.callback = callback;
        this.requestCode = requestCode;
        this.sourceName = sourceName;
        this.sessionType = sessionType;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sp_item_country, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryAdapter.CountryViewHolder holder, int position) {
        String name = displayNames.get(position);
        String code = displayCodes.get(position);

        // The listener is attached on every bind, so a reused holder reports the code of the row
        // it now shows. clickListener takes priority whenever it is set.
        holder.itemLayout.setOnClickListener(v -> {
            if(clickListener != null)
                clickListener.onCountryClick(code);
            else
                callback.onCountryClick(requestCode, sessionType, sourceName, code);
        });

        name = SPUtils.formatSupportedType(context, name);

        // The flag is derived from the code, not the name, and the five spaces separate it from
        // the name text.
        String finalName = CountryFlagFormatter.getFlag(code) + "     " + name;

        holder.nameView.setText(finalName);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // The constraint must not be null, because toString is called on it. Matching is a
                // case-insensitive substring test, so an empty constraint keeps every name, and
                // 'an' keeps both 'Canada' and 'Japan'.
                String charString = constraint.toString().toLowerCase();

                FilterResults filterResults = new FilterResults();

                List<String> sourceList = allNames;

                int listSize = sourceList.size();

                ArrayList<String> list = new ArrayList<>(listSize);
                // The codes travel in the FilterResults with the names, so a later filtering run
                // cannot hand its codes to this run's names.
                ArrayList<String> filteredCodes = new ArrayList<>(listSize);

                for (int i = 0; i < listSize; i++) {
                    String item = sourceList.get(i);
                    // allCodes must be at least as long as allNames, or this index throws.
                    String code = allCodes.get(i);

                    if(item.toLowerCase().contains(charString)) {
                        list.add(item);
                        filteredCodes.add(code);
                    }
                }

                // Slot 0 holds the names and slot 1 the codes, and publishResults reads them back
                // in that order.
                filterResults.values = Arrays.asList(list, filteredCodes);
                filterResults.count = list.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<ArrayList<String>> values = (List<ArrayList<String>>) results.values;
                displayNames = values.get(0);
                displayCodes = values.get(1);

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return displayNames.size();
    }

    public static class CountryViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final RelativeLayout itemLayout;

        public CountryViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.country_name);
            itemLayout = itemView.findViewById(R.id.item);
        }
    }
}
