/*
 * Shows a JSONArray of document type names as display-only rows, each with an icon chosen by
 * lowercased name and a title, through the ListAdapter methods. The rows have no click handling.
 * As in SupportedTypeClickAdapter, a row is bound only when getView inflates it, and
 * getItemViewType returns the position, so any reused view was built for that position.
 */
package com.solvania.sdk.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.shuftipro.R;
import com.solvania.sdk.utils.SPUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SupportedTypesAdapter extends RecyclerView.Adapter implements ListAdapter {

    /**
     * Read by index in getView, which expects each element to be a String.
     */
    JSONArray types;
    Context context;
    Map<String, Integer> iconMap;

    public SupportedTypesAdapter(Context context, JSONArray types){
        this.types = types;
        this.context = context;
        initIconMap();
    }

    /**
     * Holds the same names and drawables as SupportedTypeClickAdapter, with keys lowercased with
     * Locale.ROOT so the lookup in getView ignores case.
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    /**
     * The row count is the JSONArray's length.
     */
    @Override
    public int getCount() {
        return types.length();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    /**
     * Returns the position boxed as an Integer, not the JSON element.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // type stays empty if types.get throws JSONException, for example when i is past the end
        // of the array. A non-String element instead throws ClassCastException from the cast,
        // which this catch does not handle.
        String type = "";

        try {
            type = (String) types.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only a freshly inflated view is bound. A reused one keeps the title and icon it got when
        // built, which fits because its view type equals its position.
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.sp_item_supported_types, null);

            TextView title = view.findViewById(R.id.title);
            ImageView icon = view.findViewById(R.id.list_image);

            // type is replaced by its formatted form, which both the icon lookup and the title
            // then use.
            type = SPUtils.formatSupportedType(context, type);

            // A missing key gives null, and the branch below turns that into sp_default_type.
            Integer iconId = iconMap.get(type.toLowerCase(Locale.ROOT));

            if(iconId!=null){
                icon.setImageResource(iconId);
            } else{
                icon.setImageResource(R.drawable.sp_default_type);
            }

            title.setText(type);

            // Checked after setText, so 'any' in any letter case ends up titled with the
            // proof_of_address string.
            if(type.equalsIgnoreCase("any")){
                title.setText(R.string.proof_of_address);
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Matches getItemViewType, which gives one type per position; a list view needs at least
        // one type, even for an empty list.
        return Math.max(1, types.length());
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
