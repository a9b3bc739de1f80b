/*
 * Builds a searchable list of countries so the user can pick a document's issuing country, with
 * the device's current country placed first. newInstance packs a listener, a state and two type
 * strings into the arguments, and onCreate reads them back and records a screen name built from
 * the state. onCreateView sets the label, calls loadCountries and then attaches a watcher that
 * filters the adapter on each edit. loadCountries reads a JSON array of name and iso_code pairs
 * from assets and hands two parallel lists, with the listener and settings, to CountryAdapter.
 */
package com.solvania.sdk.capture;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.shuftipro.R;
import com.solvania.sdk.adapters.CountryAdapter;
import com.solvania.sdk.config.SdkHolder;
import com.solvania.sdk.listeners.CountryClickListener;
import com.solvania.sdk.utils.SPUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to select country from a list retrieved from asset file
 */
public class CountrySelectionFragment extends Fragment {

    /**
     * The Listener.
     */
    private CountryClickListener listener;
    /**
     * The Supported type.
     */
    private String supportedType;
    /**
     * The Image type.
     */
    private String imageType;
    /**
     * The Search bar.
     */
    private EditText searchBar;
    /**
     * The State.
     */
    private int state;
    /**
     * The Selection text.
     */
    private TextView selectionText;
    /**
     * The Country adapter.
     */
    private CountryAdapter countryAdapter;

    /**
     * Create a new instance of country selection fragment and set the parameters.
     *
     * @param countryClickListener the country click listener
     * @param state                the state
     * @param supportedType        the supported type
     * @param imageType            the image type
     * @return the country selection fragment
     */
    public static CountrySelectionFragment newInstance(CountryClickListener countryClickListener, int state, String supportedType, String imageType) {
        CountrySelectionFragment fragment = new CountrySelectionFragment();
        Bundle args = new Bundle();
        // putParcelable requires a Parcelable, so the listener travels inside the arguments and is
        // read back in onCreate.
        args.putParcelable("country_listener", countryClickListener);
        args.putString("supported_type", supportedType);
        args.putString("image_type", imageType);
        args.putInt("state", state);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Load the available countries from solvania asset file
     *
     * @param view the view
     */
    public void loadCountries(View view) {

        RecyclerView recyclerView = view.findViewById(R.id.country_list);
        ArrayList<String> countryNames = new ArrayList<String>();
        ArrayList<String> isoCode = new ArrayList<>();
        // The JSON text comes from assets, and any parse error in the block below skips the list
        // setup entirely.
        String json = SPUtils.loadJSONFromAsset(getContext());

        try {
            JSONArray jsonArray = new JSONArray(json);

            //network based country
            TelephonyManager tm = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // This is the country of the registered mobile network and may be empty, for example
            // with no SIM or no signal.
            String networkCountry = tm.getNetworkCountryIso();


            // The empty branch keeps a usable network code. Otherwise the country of the
            // configuration's locale is used, which can itself be empty.
            if (networkCountry != null && !networkCountry.isEmpty()) {
            } else {
                networkCountry = this.getContext().getResources().getConfiguration().locale.getCountry();


            }
            // A Locale with no language and only this country lets getDisplayCountry produce the
            // country's name in the default language. For example, "gb" gives "United Kingdom" on
            // an English device.
            Locale locale = new Locale("", networkCountry);

            /*Set Default Country*/
            countryNames.add(SPUtils.getName(getContext(), networkCountry));
            // The default country goes first, at index 0. countryNames and isoCode must stay
            // index-aligned because the adapter pairs them by position.
            isoCode.add(networkCountry);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String countryName = jsonObject.getString("name");
                String isoCodeFetch = jsonObject.getString("iso_code");

                // Entries are matched by name against the display name, ignoring case, so the
                // first-placed country is not listed twice. If the asset's wording or the device
                // language differs, nothing matches and the country appears both first and in its
                // normal place.
                if (!countryName.equalsIgnoreCase(locale.getDisplayCountry())) {

                    countryNames.add(countryName);
                    isoCode.add(isoCodeFetch);
                }
            }
            // Rows are paired by position across the two lists, with the default country at index
            // 0.
            countryAdapter = new CountryAdapter(getContext(), countryNames, isoCode, listener, imageType, state, supportedType);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
            // size, which lets it skip relayouts while filtering.
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(countryAdapter);

        } catch (JSONException e) {
            // On a parse error the trace is only printed, and no adapter is set.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String eventName = "CountrySelectionScreen";
        // Without arguments, supportedType and imageType stay null and state stays 0, and only the
        // plain screen name is recorded.
        if (getArguments() != null) {
            listener = getArguments().getParcelable("country_listener");
            supportedType = getArguments().getString("supported_type");
            imageType = getArguments().getString("image_type");
            state = getArguments().getInt("state");
            // The screen name is prefixed with the type SPUtils derives from the state.
            eventName = SPUtils.getType(state) + "CountrySelectionScreen";
            SdkHolder.config.setTransactionId(eventName);
        } else {
            SdkHolder.config.setTransactionId(eventName);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_country_selection, container, false);
        SPUtils.setFooter(view);
        // The config's shared content layout is made visible again whenever this screen builds its
        // view.
        SdkHolder.config.getContentLayout().setVisibility(View.VISIBLE);
        selectionText = view.findViewById(R.id.selection_text);
        selectionText.setText("Choose your " + SPUtils.formatSupportedType(getContext(), supportedType) + " issuing country/region");
        searchBar = view.findViewById(R.id.search_bar);
        // loadCountries must run before any text change, because the watcher below uses the
        // countryAdapter it creates.
        loadCountries(view);

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-filters with the whole current text, not just the change.
                countryAdapter.getFilter().filter(s.toString());
            }
        });

        return view;
    }
}
