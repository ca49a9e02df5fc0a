/*
 * Exercises the subscriptions screen against a billing client that the tests steer through static
 * switches, setTestUnavailable and setTestPurchase. open seeds subscriptions_ids in the remote
 * config, activates it and builds the screen. row forces a layout of the list so its view holders
 * exist, and text reads one TextView inside a row. The tests cover the preference that opens the
 * screen, an unavailable store, the listed products with a cancelled purchase flow, and a finished
 * purchase being acknowledged. The switches are static, so each test resets what it set, and the
 * @After hook clears the purchase.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.in.citybus.mariupol.R;

/**
 * Subscriptions (issue 10): the products of remote config from the billing stand-in, which answers
 * unpaid; a purchase that the test itself sets is acknowledged and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    /**
     * ids is a semicolon-separated list such as "subscription_1_month; subscription_1_year"; the
     * caller extra is 1 here, while the preference passes 2, as the first test asserts.
     */
    private static SubscriptionsActivity open(String ids) {
        FirebaseRemoteConfig config = CityBusApplication.getInstance().getRemoteConfig();
        config.setRemoteValue("subscriptions_ids", ids);
        // The value is activated before the activity is built, so the screen sees the configured
        // products during setup.
        config.fetchAndActivate();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionsActivity.class).putExtra("caller", 1);
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class, intent).setup().get();
        // idle runs the main-looper work posted during setup, so the billing answers have reached
        // the screen before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(SubscriptionsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        // Measuring with spec 0 (UNSPECIFIED) and laying out at 1000x2000 px makes the
        // RecyclerView bind its rows; without this layout findViewHolderForAdapterPosition returns
        // null and itemView would throw.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Preference subscriptionsPreference() {
        // A fresh PreferencesActivity is built on each call, so the preference list reflects the
        // remote config at that moment.
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings);
        // findPreference returns null when the preference was not added, which the first test
        // relies on before subscriptions_enabled is set.
        return fragment.findPreference("subscriptions");
    }

    /** The stand-in keeps a test's purchase in memory: nothing stays owned for the next test. */
    @After
    public void ownNothing() {
        BillingClient.setTestPurchase(null);
    }

    @Test
    public void preferenceOpensTheScreenOnlyWhenRemoteConfigEnablesIt() {
        // The preference is absent first; once subscriptions_enabled is true and activated, a
        // rebuilt screen has it, and clicking it starts SubscriptionsActivity with caller 2.
        assertNull(subscriptionsPreference());
        FirebaseRemoteConfig config = CityBusApplication.getInstance().getRemoteConfig();
        config.setRemoteValue("subscriptions_enabled", true);
        config.fetchAndActivate();
        Preference preference = subscriptionsPreference();
        preference.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SubscriptionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("caller", 0));
    }

    @Test
    public void unavailableStoreShowsTheSubscriptionError() {
        // The switch is static, so the finally block turns it off again even when an assertion
        // fails, and later tests see an available store.
        BillingClient.setTestUnavailable(true);
        try {
            SubscriptionsActivity activity = open("subscription_1_month");
            assertEquals(activity.getString(R.string.subscription_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            // On this failure the progress indicator stays visible, besides the error toast.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        } finally {
            BillingClient.setTestUnavailable(false);
        }
    }

    @Test
    public void listsTheConfiguredProductsAndThePurchaseFlowEndsUnpaid() {
        SubscriptionsActivity activity = open("subscription_1_month; subscription_1_year");
        // After a successful load the container shows, progress hides, and the item count equals
        // the number of ids passed to open, here 2.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());

        View year = row(activity, 1);
        // Row 1 is the yearly product: count "12" and units use the subscription_months plural for
        // quantity 12, the price and description are compared as exact strings, and only the title
        // is trimmed.
        assertEquals("1 year", text(year, R.id.title).trim());
        assertEquals("12", text(year, R.id.count));
        assertEquals(activity.getResources().getQuantityString(R.plurals.subscription_months, 12), text(year, R.id.units));
        assertEquals("₴249.00", text(year, R.id.price));
        assertEquals("Support the app for one year", text(year, R.id.description));
        // A non-null color filter shows the badge was tinted; the subscribed mark stays gone while
        // nothing is owned.
        assertNotNull(((ImageView) year.findViewById(R.id.badge)).getColorFilter());
        assertEquals(View.GONE, year.findViewById(R.id.subscribed).getVisibility());

        // The click starts the purchase flow, which ends as USER_CANCELED; the screen must log
        // in_app_purchase_cancel with that code as its value, and the row still shows no
        // subscribed mark.
        year.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FirebaseAnalytics.getLoggedEvents().stream().anyMatch(e -> e.first.equals("in_app_purchase_cancel")
                && e.second.getInt("value") == BillingClient.BillingResponseCode.USER_CANCELED));
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.subscribed).getVisibility());

        // With caller 1 and nothing purchased, back only finishes the screen and starts no other
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void finishedPurchaseIsAcknowledgedShownAndBackReturnsToTheMainScreen() throws Exception {
        SubscriptionsActivity activity = open("subscription_1_month; subscription_6_months");
        // The purchase has purchaseState 1 and acknowledged false; it is handed to the billing
        // client first, so the later query returns it and its acknowledged state.
        Purchase purchase = new Purchase("{\"productId\":\"subscription_6_months\",\"purchaseToken\":\"token-6\","
                + "\"purchaseState\":1,\"acknowledged\":false}", "signature");
        BillingClient.setTestPurchase(purchase);
        // Calling the listener directly reports a finished purchase with response OK, as the store
        // would after checkout.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(purchase));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the 6-month row at position 1 gets the subscribed mark; the monthly row at position
        // 0 keeps it gone.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.subscribed).getVisibility());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.subscribed).getVisibility());
        // A second client connects separately and queries the owned subscriptions, to see whether
        // the screen acknowledged the purchase; its listeners do nothing, since only the query
        // result is checked.
        BillingClient client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener((r, l) -> {}).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().get(0).isAcknowledged());

        // After a purchase, back opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, unlike the
        // unpaid case, where it only finishes.
        activity.onBackPressed();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
