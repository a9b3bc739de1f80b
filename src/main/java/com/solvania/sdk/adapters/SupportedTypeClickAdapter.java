/*
 * Lists document type names as tappable rows, each with an icon and a title, and passes the raw
 * type string of the tapped row to a TypeClickListener. A row is bound only when getView gets no
 * view to reuse. Because getItemViewType gives each position its own view type, any view handed
 * back was built for that same position. Icons come from a map keyed by lowercased names, with a
 * default icon for names the map lacks.
 */
package com.solvania.sdk.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.shuftipro.R;
import com.solvania.sdk.listeners.TypeClickListener;
import com.solvania.sdk.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SupportedTypeClickAdapter implements ListAdapter {

    ArrayList<String> types;
    Context context;
    TypeClickListener listener;
    Map<String, Integer> iconMap;
    /**
     * One flag shared by all rows, so a tap on any row blocks taps on every row until the delay
     * ends.
     */
    private boolean clickEnabled = true;


    public SupportedTypeClickAdapter(Context context, ArrayList<String> types, TypeClickListener listener){
        this.types = types;
        this.context = context;
        this.listener = listener;
        initIconMap();
    }

    /**
     * Keys are lowercased with Locale.ROOT, and getView lowercases the formatted name the same
     * way, so the lookup ignores case: a formatted 'ID CARD' becomes 'id card' and finds
     * sp_id_card_type.
     */
    private void initIconMap(){
        iconMap = new HashMap<>();
        iconMap.put("Passport".toLowerCase(Locale.ROOT), R.drawable.sp_passport_type);
        iconMap.put("Id Card".toLowerCase(Locale.ROOT), R.drawable.sp_id_card_type);
        iconMap.put("Driving License".toLowerCase(Locale.ROOT), R.drawable.sp_driving_license_type);
        iconMap.put("Credit or Debit Card".toLowerCase(Locale.ROOT), R.drawable.sp_credit_card_type);
        iconMap.put("Utility Bill".toLowerCase(Locale.ROOT), R.drawable.sp_utility_bill_type);
        iconMap.put("Bank Statement".toLowerCase(Locale.ROOT), R.drawable.sp_bank_statement_type);
        iconMap.put("Rent Agreement".toLowerCase(Locale.ROOT), R.drawable.sp_rent_aggrigation_type);
        iconMap.put("Employer Letter".toLowerCase(Locale.ROOT), R.drawable.sp_employer_later_type);
        iconMap.put("Insurance Agreement".toLowerCase(Locale.ROOT), R.drawable.sp_insurance_aggrement_type);
        iconMap.put("Tax Bill".toLowerCase(Locale.ROOT), R.drawable.sp_tax_bill_type);
        iconMap.put("Lease Agreement".toLowerCase(Locale.ROOT), R.drawable.sp_lease_agreement);
        iconMap.put("Envelope".toLowerCase(Locale.ROOT), R.drawable.sp_envelope);
        iconMap.put("Cpr Smart Card Reader Copy".toLowerCase(Locale.ROOT), R.drawable.sp_cpr_smart_card_type);
        iconMap.put("Permanent Residence Permit".toLowerCase(Locale.ROOT), R.drawable.sp_permanent_residence_permit);
        iconMap.put("Property Tax".toLowerCase(Locale.ROOT), R.drawable.sp_property_tax);
        iconMap.put("credit card statement".toLowerCase(Locale.ROOT), R.drawable.sp_credit_card_statement);
        iconMap.put("Insurance policy".toLowerCase(Locale.ROOT), R.drawable.sp_insurance_policy);
        iconMap.put("Insurance Card".toLowerCase(Locale.ROOT), R.drawable.sp_insurance_card);
        iconMap.put("E Commerce receipt".toLowerCase(Locale.ROOT), R.drawable.sp_ecommerce_receipt);
        iconMap.put("bank letter receipt".toLowerCase(Locale.ROOT), R.drawable.sp_bank_letter_receipt);
        iconMap.put("birth certificate".toLowerCase(Locale.ROOT), R.drawable.sp_birth_certificate);
        iconMap.put("salary slip".toLowerCase(Locale.ROOT), R.drawable.sp_salary_slip);
        iconMap.put("Printed Note".toLowerCase(Locale.ROOT), R.drawable.sp_printed_type);
        iconMap.put("Handwritten Note".toLowerCase(Locale.ROOT), R.drawable.sp_ic_handwrittern_type);

        // 'any' gets the proof-of-address icon, and getView also replaces its title with the
        // proof_of_address string.
        iconMap.put("any".toLowerCase(Locale.ROOT), R.drawable.sp_proof_of_address);
    }
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return types.size();
    }

    /**
     * Returns the position boxed as an Integer, not the type string.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Read outside the null check and captured by the click lambda, so the listener receives
        // the unformatted type of the position the view was built for.
        String type = types.get(i);
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.sp_item_supported_type, null);
            // Attached once, when the view is created. Handler() binds to the looper of the thread
            // running the click, which is the main thread for view clicks, so the reset runs there
            // too.
            view.setOnClickListener(v -> {
                // ignore repeated taps for half a second
                if(clickEnabled) {
                    clickEnabled = false;
                    listener.onTypeSelected(type);
                    new Handler().postDelayed(() -> clickEnabled = true, 500);
                }
            });

            TextView title = view.findViewById(R.id.title);
            ImageView icon = view.findViewById(R.id.list_image);

            String formattedType = SPUtils.formatSupportedType(context, type);

            // A name missing from iconMap gives null, and the else branch then uses
            // sp_default_type.
            Integer iconId = iconMap.get(formattedType.toLowerCase(Locale.ROOT));

            if(iconId!=null){
                icon.setImageResource(iconId);
            } else{
                icon.setImageResource(R.drawable.sp_default_type);
            }

            title.setText(formattedType);
            // Compared ignoring case, so 'Any' and 'ANY' also get the proof_of_address title in
            // place of the formatted text.
            if(formattedType.equalsIgnoreCase("any")){
                title.setText(R.string.proof_of_address);
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must match getItemViewType's range of 0 to size-1; an empty list still gives the one
        // view type a list view needs.
        return Math.max(1, types.size());
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
