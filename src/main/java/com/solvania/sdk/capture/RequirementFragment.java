/*
 * Shows which checks a verification requires, from a JSON object passed to newInstance as text.
 * onCreateView binds every view and then calls populateSections. That method makes visible a
 * section for each of document, document_two, address and consent present in the JSON and fills
 * its list from supported_types. It also reveals the phone and face rows when those keys exist.
 * The section headers share one onClick that keeps at most one dropdown open, using four expanded
 * flags and openArrow, the arrow of the section opened last. The proceed button forwards to the
 * RequirementListener.
 */
package com.solvania.sdk.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.adapters.SupportedTypesAdapter;
import com.solvania.sdk.listeners.RequirementListener;
import com.solvania.sdk.utils.SPUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequirementFragment extends Fragment implements View.OnClickListener {
    ImageView documentArrow, documentTwoArrow, addressArrow, consentArrow, openArrow;
    private String requirementJson;
    boolean documentExpanded = false, documentTwoExpanded = false, addressExpanded = false, consentExpanded = false;
    ConstraintLayout documentDropdown, documentTwoDropdown, addressDropdown, consentDropdown, documentLayout, documentTwoLayout, addressLayout, consentLayout, twoFactorLayout, faceLayout;
    ListView documentList, documentTwoList, addressList, consentList;
    JSONArray documentTypes, documentTwoTypes, addressTypes, consentTypes;
    Button processButton;
    private RequirementListener listener;

    public static RequirementFragment newInstance(JSONObject requiredJsonObject) {
        RequirementFragment fragment = new RequirementFragment();
        Bundle args = new Bundle();
        // Only the JSON text is stored. A null object becomes the text "null", which
        // populateSections cannot parse as an object, so no section is shown.
        args.putString("object", String.valueOf(requiredJsonObject));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Proceed has its own listener rather than the shared onClick, and it calls the
     * RequirementListener without a null check.
     */
    private void setProcessClickListener() {
        processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onProceed();
            }
        });
    }

    /**
     * isVisible is the section's expanded flag from before the click. Expanding clears every flag,
     * so the caller's negation leaves only this one true. It also turns the previously opened
     * arrow back down. For example, with document open, a tap on address points document's arrow
     * down, records address's arrow in openArrow and shows address.
     */
    private void toggleDropdown(View dropdownLayout, boolean isVisible, ImageView arrow) {
        if (isVisible) {
            dropdownLayout.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down);
        } else {
            resetExpanded();
            if (openArrow != null)
                openArrow.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down);
            openArrow = arrow;
            dropdownLayout.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up);
        }
    }

    @Override
    public void onClick(View view) {
        // Every dropdown is hidden first, so after the toggle at most one is visible.
        hideDropdowns();
        int viewId = view.getId();
        if (viewId == R.id.document_layout) {
            toggleDropdown(documentDropdown, documentExpanded, documentArrow);
            documentExpanded = !documentExpanded;
        } else if (viewId == R.id.document_two_layout) {
            toggleDropdown(documentTwoDropdown, documentTwoExpanded, documentTwoArrow);
            documentTwoExpanded = !documentTwoExpanded;
        } else if (viewId == R.id.address_layout) {
            toggleDropdown(addressDropdown, addressExpanded, addressArrow);
            addressExpanded = !addressExpanded;
        } else if (viewId == R.id.consent_layout) {
            toggleDropdown(consentDropdown, consentExpanded, consentArrow);
            consentExpanded = !consentExpanded;
        }

    }

    /**
     * Smoothly display the listview object by resizing it the views in it.
     *
     * @param listView the list view
     */
    public static void fitListViewHeight(ListView listView) {
        // Gives the list a fixed height equal to all its rows, so every row shows at once instead
        // of the list scrolling internally.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing null as the recycled view builds a fresh row for each item, so the cost
            // grows with the item count.
            View listItem = listAdapter.getView(i, null, listView);
            // A measure spec of 0 means UNSPECIFIED, so each row reports the height it wants.
            listItem.measure(0, 0);
            height += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. For example, three rows of 48 with divider 2 give 148,
        // and no rows give 0.
        params.height = height + (listView.getDividerHeight() *
                Math.max(0, listAdapter.getCount() - 1));
        // The changed params are set back so the view picks up the new height.
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Only the JSON text is kept here, and parsing waits until the views exist in
            // onCreateView.
            requirementJson = getArguments().getString("object");
        }
    }


    /**
     * Assigning jsonArray changes only the local parameter, so the field the caller passed in
     * keeps its old value.
     */
    private void populateSection(JSONObject jsonObject, String key, View sectionView, ListView listView, JSONArray jsonArray)
            throws JSONException {
        // A section is shown whenever its key is present. One with no supported_types is shown
        // with an empty list.
        if (jsonObject.has(key)) {
            sectionView.setVisibility(View.VISIBLE);
            // The section's value is re-parsed from its text, so it must be a JSON object. Any
            // other value throws, which also stops every section after it.
            JSONObject section = new JSONObject(jsonObject.get(key).toString());
            if (section.has("supported_types")) {
                jsonArray = section.getJSONArray("supported_types");
                SupportedTypesAdapter supportedTypesAdapter = new SupportedTypesAdapter(getContext(), jsonArray);
                listView.setAdapter(supportedTypesAdapter);
                fitListViewHeight(listView);
            }
        }
    }

    private void populateSections() {
        try {
            JSONObject jsonObject = new JSONObject(requirementJson);
            // Sections are filled in this order, and an exception in one skips the rest, including
            // the phone and face rows.
            populateSection(jsonObject, "document", documentLayout, documentList, documentTypes);
            populateSection(jsonObject, "document_two", documentTwoLayout, documentTwoList, documentTwoTypes);
            populateSection(jsonObject, "address", addressLayout, addressList, addressTypes);
            populateSection(jsonObject, "consent", consentLayout, consentList, consentTypes);

            // Only the presence of these keys matters, not their values.
            if (jsonObject.has("phone")) {
                twoFactorLayout.setVisibility(View.VISIBLE);
            }
            if (jsonObject.has("face")) {
                faceLayout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_requirement, container, false);
        SPUtils.setFooter(view);

        documentArrow = view.findViewById(R.id.sp_dropDown_one);
        documentTwoArrow = view.findViewById(R.id.sp_dropDown_two);
        addressArrow = view.findViewById(R.id.sp_dropDown_three);
        consentArrow = view.findViewById(R.id.sp_dropDown_four);

        documentList = view.findViewById(R.id.rv_document_supportedTypes);
        documentTwoList = view.findViewById(R.id.rv_document_two_supportedTypes);
        addressList = view.findViewById(R.id.rv_address_supportedTypes);
        consentList = view.findViewById(R.id.rv_consent_supportedTypes);

        documentDropdown = view.findViewById(R.id.document_dropdown_layout);
        documentTwoDropdown = view.findViewById(R.id.document_two_dropdown_layout);
        addressDropdown = view.findViewById(R.id.address_dropdown_layout);
        consentDropdown = view.findViewById(R.id.consent_dropdown_layout);

        documentLayout = view.findViewById(R.id.document_layout);
        documentTwoLayout = view.findViewById(R.id.document_two_layout);
        addressLayout = view.findViewById(R.id.address_layout);
        consentLayout = view.findViewById(R.id.consent_layout);

        twoFactorLayout = view.findViewById(R.id.two_factor_layout);
        faceLayout = view.findViewById(R.id.face_layout);

        // Only the four section headers share onClick, which tells them apart by view id.
        documentLayout.setOnClickListener(this);
        documentTwoLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        consentLayout.setOnClickListener(this);

        processButton = view.findViewById(R.id.processed_btn);
        // populateSections must run after all the views above are bound, because it touches their
        // layouts and lists.
        populateSections();
        setProcessClickListener();
        return view;
    }

    /**
     * Hides the dropdowns only, leaving the flags and arrows as they were.
     */
    private void hideDropdowns() {
        documentDropdown.setVisibility(View.GONE);
        documentTwoDropdown.setVisibility(View.GONE);
        addressDropdown.setVisibility(View.GONE);
        consentDropdown.setVisibility(View.GONE);
    }

    /**
     * Clears the flags only, leaving visibility and arrows to the caller.
     */
    private void resetExpanded() {
        documentExpanded = false;
        documentTwoExpanded = false;
        addressExpanded = false;
        consentExpanded = false;
    }

    /**
     * Must be called before the proceed button is tapped.
     */
    public void setListener(RequirementListener listener) {
        this.listener = listener;
    }
}
