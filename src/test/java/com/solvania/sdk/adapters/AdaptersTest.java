/*
 * Tests for the country picker adapter and the two document-type list adapters, run under
 * Robolectric. The country test runs the adapter's filter and then binds and clicks the filtered
 * rows. It also calls the filter's protected steps by reflection to check that a second filtering
 * done between one filtering and its publication does not disturb it. The type-list test checks
 * each row's formatted title and its icon resource, including the fallback for types that have no
 * icon of their own.
 */
package com.solvania.sdk.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.shuftipro.R;
import com.solvania.sdk.utils.CountryFlagFormatter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * The Robolectric application gives both adapters a real context to inflate their row layouts
     * from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countryFilterKeepsNamesAndCodesPaired() throws Exception {
        List<String> picked = new ArrayList<>();
        // Names and codes are passed as parallel lists, so a name keeps its code only if filtering
        // moves both together; each clicked code is collected in picked.
        CountryAdapter adapter = new CountryAdapter(context, new ArrayList<>(Arrays.asList("Austria", "Germany", "Niger", "Nigeria")),
                new ArrayList<>(Arrays.asList("AT", "DE", "NE", "NG")), picked::add, 1, "id_card");
        adapter.getFilter().filter("NIG");
        // Filtering runs off the main thread and publishes its result through the main looper. The
        // loop waits at most 100 × 10 ms and keeps idling the looper until the count leaves 4,
        // which is the unfiltered size.
        for (int i = 0; i < 100 && adapter.getItemCount() == 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The query "NIG" matches both Niger and Nigeria, so upper-case input evidently matches
        // the mixed-case names.
        assertEquals(2, adapter.getItemCount());
        CountryAdapter.CountryViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // Position 1 of the filtered list is Nigeria, so the bound row and its click must both use
        // "NG" and not the code at index 1 of the full list ("DE").
        adapter.onBindViewHolder(holder, 1);
        assertEquals(CountryFlagFormatter.getFlag("NG") + "     Nigeria", ((TextView) holder.itemView.findViewById(R.id.country_name)).getText().toString());
        holder.itemView.findViewById(R.id.item).performClick();
        assertEquals(List.of("NG"), picked);

        // A second filtering that runs before the first is published keeps its codes to itself.
        Filter filter = adapter.getFilter();
        // performFiltering and publishResults are protected in android.widget.Filter, so they are
        // reached by reflection and run synchronously on this thread.
        Method perform = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        Method publish = Filter.class.getDeclaredMethod("publishResults", CharSequence.class, Class.forName("android.widget.Filter$FilterResults"));
        perform.setAccessible(true);
        publish.setAccessible(true);
        // The "germ" result is kept and the "a" filtering then runs before it is published. If
        // filtering stored its codes in state shared by the adapter, the "a" run would overwrite
        // them, and row 0 would show Germany with another country's flag.
        Object germany = perform.invoke(filter, "germ");
        perform.invoke(filter, "a");
        publish.invoke(filter, "germ", germany);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(CountryFlagFormatter.getFlag("DE") + "     Germany", ((TextView) holder.itemView.findViewById(R.id.country_name)).getText().toString());
    }

    /**
     * Reads the resource id Robolectric recorded when the row's drawable was created, so icons can
     * be compared with R.drawable constants.
     */
    private static int iconOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.list_image)).getDrawable()).getCreatedFromResId();
    }

    private static String titleOf(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void typeListsShowFormattedTypesWithTheirIconOrTheDefault() throws Exception {
        List<String> tapped = new ArrayList<>();
        // These three types cover a type with its own icon, one with none ("library_card") and
        // "any", which is shown as proof of address.
        SupportedTypeClickAdapter clickAdapter = new SupportedTypeClickAdapter(context,
                new ArrayList<>(Arrays.asList("credit_or_debit_card", "library_card", "any")), tapped::add);
        View card = clickAdapter.getView(0, null, null);
        assertEquals("Credit or Debit Card", titleOf(card));
        assertEquals(R.drawable.sp_credit_card_type, iconOf(card));
        assertEquals(R.drawable.sp_default_type, iconOf(clickAdapter.getView(1, null, null)));
        // "any" is not title-cased like the other types: it gets its own title and icon.
        View any = clickAdapter.getView(2, null, null);
        assertEquals("Proof of address", titleOf(any));
        assertEquals(R.drawable.sp_proof_of_address, iconOf(any));
        // Clicking a row passes the raw type key to the callback, not its formatted title.
        card.performClick();
        assertEquals(List.of("credit_or_debit_card"), tapped);

        // Takes its types from a JSONArray rather than a list; "unknown_paper" checks the fallback
        // icon and the title-casing of an unknown key.
        SupportedTypesAdapter listAdapter = new SupportedTypesAdapter(context, new JSONArray(Arrays.asList("passport", "e_commerce_receipt", "unknown_paper")));
        assertEquals(3, listAdapter.getCount());
        assertEquals("Passport", titleOf(listAdapter.getView(0, null, null)));
        assertEquals(R.drawable.sp_ecommerce_receipt, iconOf(listAdapter.getView(1, null, null)));
        assertEquals(R.drawable.sp_default_type, iconOf(listAdapter.getView(2, null, null)));
        assertTrue(titleOf(listAdapter.getView(2, null, null)).equals("Unknown Paper"));

        // An empty list of types is shown as an empty list.
        new ListView(context).setAdapter(new SupportedTypeClickAdapter(context, new ArrayList<>(), tapped::add));
        // Attaching the adapter to a ListView makes the view query its count; the test only
        // requires that an empty array does not throw.
        new ListView(context).setAdapter(new SupportedTypesAdapter(context, new JSONArray()));
    }
}
