/*
 * Lets the user pick which kind of document to capture for one verification step, and the country
 * it belongs to. newInstance stores the step number, the image type and the request JSON as text,
 * and onCreate reads them back and sets the transaction id. onCreateView builds the list of
 * allowed types for that step, stores it in SdkHolder.config and shows it. A bottom sheet with a
 * searchable country list lets the user change the country unless the config already fixes one.
 * setContext must be called before the view is created, and setListener before a type is chosen,
 * since both fields are used without null checks.
 */
package com.solvania.sdk.capture;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.shuftipro.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.solvania.sdk.activities.ShuftiVerifyActivity;
import com.solvania.sdk.adapters.CountryAdapter;
import com.solvania.sdk.adapters.SupportedTypeClickAdapter;
import com.solvania.sdk.config.SdkConfig;
import com.solvania.sdk.config.SdkHolder;
import com.solvania.sdk.listeners.CountryClickListener;
import com.solvania.sdk.listeners.TypeClickListener;
import com.solvania.sdk.listeners.TypeSelectListener;
import com.solvania.sdk.utils.CountryFlagFormatter;
import com.solvania.sdk.utils.SPUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportedTypesFragment extends Fragment implements TypeClickListener, TypeSelectListener {

    private CountryClickListener listener;

    /**
     * Fallback type lists, used when the request JSON gives no usable supported_types for the
     * step: documentTypes for steps 1 and 4, addressTypes for step 2 and consentTypes for step 3.
     */
    private String[] documentTypes = {"id_card", "credit_or_debit_card", "passport", "driving_license"};
    private String[] addressTypes = {"id_card", "passport", "driving_license", "bank_statement", "utility_bill", "rent_agreement"};
    private String[] consentTypes = {"printed", "handwritten"};

    ImageView dropCountry;
    TextView heading, tv, insHeading;
    ConstraintLayout countrySelection;
    private RelativeLayout countryLayout;
    TextView select_country_txt;
    BottomSheetDialog bottomSheetDialog;
    private EditText search_bar_sheet;
    ImageView cross_btn;

    private CountryAdapter countryAdapter;
    Context context;

    SupportedTypeClickAdapter adapter;
    private String objectJson;
    JSONArray supportedTypes;
    /**
     * Step number from newInstance: 1 reads the "document" entry, 2 "address", 3 "consent" and 4
     * "document_two"; any other value builds no type list.
     */
    private int state;
    private String imageType;
    /**
     * Country ISO code passed on with the chosen type. It stays null while the flow is finished;
     * otherwise it comes from the config, the network or the locale, and onCountryClick replaces
     * it.
     */
    String countryCode;

    public SupportedTypesFragment() {
        // Required empty public constructor
    }

    public static SupportedTypesFragment newInstance(int state, JSONObject object, String imageType) {
        SupportedTypesFragment fragment = new SupportedTypesFragment();
        Bundle args = new Bundle();
        args.putInt("state", state);
        args.putString("image_type", imageType);
        // A null object is stored as the text "null", which makes the JSONObject parse in
        // onCreateView throw; that exception is caught there, and no type list is built.
        args.putString("object", String.valueOf(object));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String transactionId;
        if (getArguments() != null) {
            state = getArguments().getInt("state");
            objectJson = getArguments().getString("object");
            imageType = getArguments().getString("image_type");
            // The prefix from SPUtils.getType(state) makes the transaction id step-specific;
            // without arguments the bare screen name is used.
            transactionId = SPUtils.getType(state) + "SupportedTypesScreen";
        } else {
            transactionId = "SupportedTypesScreen";
        }
        SdkHolder.config.setTransactionId(transactionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_supported_types, container, false);

        SPUtils.setFooter(view);

        SdkConfig sdk = SdkHolder.config;
        sdk.getContentLayout().setVisibility(View.VISIBLE);

        // bindViews must run first, because it creates the bottom sheet that loadCountries and the
        // listeners below look their views up in.
        bindViews(view);

        if (!sdk.isFinished()) {
            countryLayout.setVisibility(View.VISIBLE);
            loadCountries();
            // A country fixed in the config locks the row: disabling it keeps the click listener
            // set below from opening the sheet. The label shows the flag for sdk.getFileName()
            // next to sdk.getCountryCode(), and getFileName() becomes the code passed on.
            if (sdk.getCountryCode() != null) {
                countrySelection.setEnabled(false);
                dropCountry.setVisibility(View.GONE);
                System.out.println();
                select_country_txt.setText(CountryFlagFormatter.getFlag(sdk.getFileName()) + "  " + sdk.getCountryCode());
                countryCode = sdk.getFileName();
            } else {
                // With no fixed country, the network country is tried first and the device
                // locale's country second.
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                countryCode = telephonyManager.getNetworkCountryIso();
                if (countryCode == null || countryCode.isEmpty()) {
                    countryCode = context.getResources().getConfiguration().locale.getCountry();
                }
                countrySelection.setClickable(true);
                dropCountry.setVisibility(View.VISIBLE);
                System.out.println();
                // When both are empty the label shows AF, but countryCode itself stays empty until
                // the user picks a country, so onTypeSelected would pass an empty code.
                if (countryCode.isEmpty()) {
                    select_country_txt.setText(CountryFlagFormatter.getFlag("AF") + "  " + SPUtils.getName(context, "AF"));

                } else {
                    select_country_txt.setText(CountryFlagFormatter.getFlag(countryCode) + "  " + SPUtils.getName(context, countryCode));

                }
            }

        } else {
            // Once the config reports the flow finished, the country row is not made visible here,
            // and the instruction heading is hidden but keeps its space.
            insHeading.setVisibility(View.INVISIBLE);
        }

        search_bar_sheet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                countryAdapter.getFilter().filter(editable.toString());
            }
        });

        cross_btn.setOnClickListener(v -> {
            bottomSheetDialog.cancel();
        });

        countrySelection.setOnClickListener(v -> {
            // Clearing the search text fires the watcher above with an empty string, which resets
            // the country filter before the sheet opens.
            search_bar_sheet.setText(null);
            bottomSheetDialog.show();
        });

        try {
            JSONObject jsonObject = new JSONObject(objectJson);
           
            // Each step reads its own entry of the request JSON. getString returns the entry's
            // JSON text whether it was stored as a nested object or as a string, and that text is
            // parsed again here. A missing entry throws, is caught below, and leaves
            // supportedTypes as it was.
            switch (state) {
                case 1:
                    heading.setText(getString(R.string.sp_document_verifications));
                    if (!sdk.isFinished()) {
                        countryLayout.setVisibility(View.VISIBLE);
                    }
                    JSONObject jsonObjectDoc = new JSONObject((jsonObject.getString("document")));
                    supportedTypes = new JSONArray();
                    // The list falls back to the defaults when supported_types is absent, is not
                    // an array (getJSONArray throws and the empty array stays) or is empty. For
                    // example, {"supported_types": []} yields the four documentTypes entries.
                    if (jsonObjectDoc.has("supported_types")) {
                        try {
                            supportedTypes = jsonObjectDoc.getJSONArray("supported_types");
                        } catch (Exception ignored) {

                        }
                        if (supportedTypes.length() == 0) {
                            supportedTypes = new JSONArray(documentTypes);
                        }
                    } else
                        supportedTypes = new JSONArray(documentTypes);

                    break;

                case 2:
                    tv.setText(Html.fromHtml(getString(R.string.sp_select_address_type)));
                    heading.setText(getString(R.string.sp_address_verifications));
                    if (!sdk.isFinished()) {
                        countryLayout.setVisibility(View.VISIBLE);
                    }
                    JSONObject jsonObjectAddress = new JSONObject((jsonObject.getString("address")));
                    supportedTypes = new JSONArray();
                    if (jsonObjectAddress.has("supported_types")) {
                        try {
                            supportedTypes = jsonObjectAddress.getJSONArray("supported_types");
                        } catch (Exception ignored) {

                        }
                        if (supportedTypes.length() == 0) {
                            supportedTypes = new JSONArray(addressTypes);
                        }
                    } else
                        supportedTypes = new JSONArray(addressTypes);
                    break;
                case 3:
                    // Consent needs no country, so the country row is hidden even while the flow
                    // is unfinished.
                    tv.setText(Html.fromHtml(getString(R.string.sp_select_consent_type)));
                    heading.setText(getString(R.string.sp_consent_verifications));
                    countryLayout.setVisibility(View.GONE);
                   
                    JSONObject jsonObjectConsent = new JSONObject((jsonObject.getString("consent")));
                    supportedTypes = new JSONArray();
                    if (jsonObjectConsent.has("supported_types")) {
                        try {
                            supportedTypes = jsonObjectConsent.getJSONArray("supported_types");
                        } catch (Exception ignored) {

                        }
                        if (supportedTypes.length() == 0) {
                            supportedTypes = new JSONArray(consentTypes);
                        }
                    } else
                        supportedTypes = new JSONArray(consentTypes);
                    break;

                // Step 4 sets no heading, and it needs no break because it is the last case.
                case 4:
                    tv.setText(Html.fromHtml(getString(R.string.sp_select_doc2_type)));

                    if (!sdk.isFinished()) {
                        countryLayout.setVisibility(View.VISIBLE);
                    }
                    JSONObject jsonObjectDoc2 = new JSONObject((jsonObject.getString("document_two")));
                    supportedTypes = new JSONArray();
                    if (jsonObjectDoc2.has("supported_types")) {
                        try {
                            supportedTypes = jsonObjectDoc2.getJSONArray("supported_types");
                        } catch (Exception ignored) {

                        }
                        if (supportedTypes.length() == 0) {
                            supportedTypes = new JSONArray(documentTypes);
                        }
                    } else
                        supportedTypes = new JSONArray(documentTypes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list is stored in the shared config, with one setter per step; when parsing failed,
        // the null list is passed as well.
        switch (state) {
            case 1: // Document type
                sdk.setFrontImages(supportedTypes);
                break;
            case 2: // Address type
                sdk.setFaceImages(supportedTypes);
                break;
            case 3: // Consent type
                sdk.setOtherImages(supportedTypes);
                break;
            case 4: // Document type two
                sdk.setBackImages(supportedTypes);
                break;
            default:
                break;
        }
        ListView listView = view.findViewById(R.id.list);
        ArrayList<String> type = new ArrayList<>();
        if (supportedTypes != null) {
            // Only a non-empty list is shown. An empty one skips the picker and reports the step
            // straight to the listener, with type "document" and an empty country code.
            if(supportedTypes.length() > 0){
                for (int i = 0; i < supportedTypes.length(); i++) {
                    try {
                        type.add(supportedTypes.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Entries that getString cannot read are skipped with a stack trace. The adapter
                // receives this fragment as its listener.
                adapter = new SupportedTypeClickAdapter(context, type, this);
                listView.setAdapter(adapter);
            } else listener.onProofCaptured(state, "document", imageType, "");

        }
        return view;
    }


    /**
     * The bottom sheet is built on ShuftiVerifyActivity.getInstance() rather than on this
     * fragment's context. Its search field and close button are looked up inside the sheet, not in
     * the fragment view.
     */
    private void bindViews(View view) {
        dropCountry = view.findViewById(R.id.drop_country);
        insHeading = view.findViewById(R.id.ins_heading);
        heading = view.findViewById(R.id.heading);
        tv = view.findViewById(R.id.tv);
        countrySelection = view.findViewById(R.id.country_selection);
        countryLayout = view.findViewById(R.id.country_layout);
        select_country_txt = view.findViewById(R.id.selected_country);

        bottomSheetDialog = new BottomSheetDialog(ShuftiVerifyActivity.getInstance(), R.style.BottomSheetDialogTheme);
        bottomSheetDialog.setContentView(R.layout.sp_fragment_bottom_sheet_dialog_country);
        search_bar_sheet = bottomSheetDialog.findViewById(R.id.search_bar_sheet);
        cross_btn = bottomSheetDialog.findViewById(R.id.cross_btn);
    }

    /**
     * Reads the country asset as a JSON array of objects with name and iso_code, building two
     * parallel lists in which index i of each belongs to the same country. On a parse error no
     * adapter is created, and the sheet's list stays empty.
     */
    public void loadCountries() {
        RecyclerView recyclerView = bottomSheetDialog.findViewById(R.id.country_list);
        String jsonString
                = SPUtils.loadJSONFromAsset(getContext());
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> code = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String name = jsonObject.getString("name");
                String isoCode = jsonObject.getString("iso_code");
                names.add(name);
                code.add(isoCode);
            }
            // The adapter receives this fragment, the step number and the "supported_type" tag.
            countryAdapter = new CountryAdapter(getContext(), names, code, this, state, "supported_type");
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(countryAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(CountryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCountryClick(String code) {
        // Closes the sheet, makes the picked code the one passed on with the type, and shows its
        // flag and name.
        bottomSheetDialog.cancel();
        countryCode = code;
        select_country_txt.setText(CountryFlagFormatter.getFlag(code) + "  " + SPUtils.getName(context, code));

    }

    @Override
    public void onTypeSelected(String type) {
        // Forwards the step, the tapped type, the image type from newInstance and the current
        // country code, so listener must already be set.
        listener.onProofCaptured(state, type, imageType, countryCode);

    }
}
