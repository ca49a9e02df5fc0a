/*
 * Lists subscription products and runs purchases through the Play Billing library. onCreate builds
 * a client with this activity as the purchase listener and connects. On success,
 * querySubscriptions asks for the AppConfig ids, and onSkuDetailsResponse builds the adapter from
 * those details and the owned subscriptions. An item click starts the billing flow for that row.
 * onPurchasesUpdated refreshes the adapter and acknowledges completed purchases, and
 * purchaseUpdated, kept across recreation, decides where Back leads.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.billing.SubscriptionsAdapter;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.views.GridDividerDecoration;

public class SubscriptionsActivity extends AppCompatActivity
        implements PurchasesUpdatedListener
{
    private BillingClient billingClient;
    private RecyclerView productList;
    private View container;
    private ProgressBar progressBar;
    /**
     * Set after any successful purchase update; onSaveInstanceState saves it and onCreate restores
     * it.
     */
    private boolean purchaseUpdated = false;

    /**
     * Returns silently when subscriptions are unsupported. position indexes the same list that was
     * given to the adapter, so the row and the product match.
     */
    private void launchPurchaseFlow(final List<SkuDetails> skuDetailsList, View view, int position)
    {
        int responseCode = billingClient.isFeatureSupported("subscriptions").getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            return;
        }
        if (skuDetailsList == null)
        {
            return;
        }
        BillingFlowParams getPurchaseFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsList.get(position))
                .build();
        billingClient.launchBillingFlow(this, getPurchaseFlowParams);
    }

    /**
     * On a failed query the progress bar stays and no message is shown.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
    {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            return;
        }
        // The result comes back directly; a null list is replaced by an empty one before it
        // reaches the adapter.
        final Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        final List<Purchase> purchases = purchasesResult.getPurchasesList();
        final SubscriptionsAdapter adapter = new SubscriptionsAdapter(skuDetailsList, purchases == null ? new ArrayList<>(0) : purchases,
                (view, position) -> launchPurchaseFlow(skuDetailsList, view, position));
        progressBar.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        productList.setAdapter(adapter);
        final int dividerInset = (int) productList.getContext().getResources().getDimension(R.dimen.list_items_divider_indent);
        // Divider inset is list_items_divider_indent.
        productList.addItemDecoration(new GridDividerDecoration(productList.getContext(), 0, dividerInset));
    }

    private void querySubscriptions()
    {
        // The product ids come from AppConfig, and the details arrive in onSkuDetailsResponse.
        List<String> skuList = Arrays.asList(AppConfig.getSubscriptionIds());
        SkuDetailsParams.Builder getParamsBuilder = SkuDetailsParams.newBuilder();
        getParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        final SkuDetailsParams skuDetailsParams = getParamsBuilder.build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> onSkuDetailsResponse(billingResult, skuDetailsList));
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        final String language = AppSettings.getAppLanguage();
        super.attachBaseContext(language.equals("default") ? newBase : MapUtils.wrapWithLocale(newBase, new Locale(language)));
    }

    /**
     * Instead of using the passed list, this re-queries all owned subscriptions. Both early
     * returns also skip the acknowledgement loop. Non-OK codes, including a user cancel, are
     * logged as "in_app_purchase_cancel" with the code.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
    {
        if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK))
        {
            purchaseUpdated = true;
            final Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            final List<Purchase> purchases = purchasesResult.getPurchasesList();
            if (purchases == null)
            {
                return;
            }

            if (productList.getAdapter() == null)
            {
                return;
            }

            ((SubscriptionsAdapter) productList.getAdapter()).setPurchases(purchases);
            for (Purchase purchase : purchases)
            {
                // Pending purchases are skipped until a later update reports them as purchased;
                // the acknowledgement result is ignored.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    if (!purchase.isAcknowledged())
                    {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, (billingResult2) -> {});
                    }
                }
            }
        }
        else
        {
            final Bundle bundle = new Bundle();
            bundle.putInt("value", billingResult.getResponseCode());
            FirebaseAnalytics.getInstance(this).logEvent("in_app_purchase_cancel", bundle);
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }

    /**
     * Caller 1 together with a purchase made here starts MainActivity with CLEAR_TOP; getInt gives
     * 0 when "caller" is absent, so every other case takes the normal back path.
     */
    @Override
    public void onBackPressed()
    {
        final Bundle extras = getIntent().getExtras();
        if (purchaseUpdated && extras != null && extras.getInt("caller") == 1)
        {
            final Intent newIntent = new Intent(getApplicationContext(), MainActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        purchaseUpdated = savedInstanceState != null && savedInstanceState.getBoolean("purchase_updated", false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        productList = findViewById(R.id.list);
        progressBar = findViewById(R.id.progress);
        container = findViewById(R.id.container);
        AppConfig.logScreenView(this, "subscriptions");
        final BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this);
        // The library requires enablePendingPurchases before build; setListener routes purchase
        // results to onPurchasesUpdated.
        billingClient = billingClientBuilder.enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    querySubscriptions();
                }
                else
                {
                    MapUtils.showToast(SubscriptionsActivity.this, getString(R.string.subscription_error), Toast.LENGTH_LONG);
                }
            }

            // A lost connection is ignored and no reconnect is attempted.
            @Override
            public void onBillingServiceDisconnected()
            {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("purchase_updated", purchaseUpdated);
        super.onSaveInstanceState(outState);
    }
}
