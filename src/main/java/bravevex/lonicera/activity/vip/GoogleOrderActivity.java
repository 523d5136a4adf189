/*
 * Shows Google Play in-app products and buys the one the user ticks. Loading takes two steps:
 * loadSkus fetches product records from the server with GetSubscriptionsRequest and turns each
 * record's outerId into a SKU string. It then asks BillingManager for the matching SkuDetails,
 * which fill the skus list that SkuAdapter draws. The selected SKU string is the shared state:
 * adapter rows set and render it, onSaveInstanceState stores it, and purchase looks it up before
 * handing the details to BillingManager. A paid callback from BillingManager opens the success
 * dialog.
 */
package bravevex.lonicera.activity.vip;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.buxiang.jizhang.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.order.GetSubscriptionsRequest;
import bravevex.lonicera.model.ProductInfo;
import bravevex.lonicera.pay.BillingManager;
import bravevex.lonicera.pay.PaymentCallback;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.NumberUtils;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * Google内购
 */
public class GoogleOrderActivity extends TitleActivity {

    private LinearView skuList;
    private TextView purchaseView;

    View contentView;
    TextView errorView;

    /**
     * Success dialog, created on first use and reused afterwards; onDestroy dismisses and clears
     * it so it does not outlive the activity.
     */
    private PurchaseSuccessDialog loadingDialog2;

    BillingManager billing;

    /**
     * Billing details on screen, sorted by SKU. SkuAdapter, findSku and the default-selection step
     * all read this one list object, so it is refilled in place and never reassigned.
     */
    List<SkuDetails> skus = new ArrayList<>();
    SkuAdapter skuAdapter;

    /**
     * SKU string of the ticked row, or null when nothing is selected.
     */
    String selectedSku = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_google);

        // The listener is set before the purchase button is wired up, so a payment that
        // BillingManager reports reaches showPurchaseSuccessDialog.
        billing = new BillingManager((LoniceraApplication) getApplication());
        billing.setListener(new PaymentCallback() {
            @Override
            public void onPaid() {
                showPurchaseSuccessDialog();
            }
        });

        restoreState(savedInstanceState);

        initViews();

        loadSkus();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog2 != null) {
            loadingDialog2.dismiss();
            loadingDialog2 = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedSku", selectedSku);
    }

    private void initViews() {
        setMoreEnabled(false);

        setTitle(R.string.vip_purchase_vip);

        findViewById(R.id.terms_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openVipTerms(GoogleOrderActivity.this);
            }
        });

        skuList = (LinearView) findViewById(R.id.sku_lv);

        purchaseView = (TextView) findViewById(R.id.purchase_tv);
        purchaseView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                purchase();
            }
        });

        errorView = (TextView) findViewById(R.id.error_tv);
        errorView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                loadSkus();
            }
        });

        contentView = findViewById(R.id.content_ll);

        // Full-width divider, 1 pixel high, inset 16dp on the left and 10dp on the right, with the
        // dp values converted to pixels for the screen density.
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerLayoutParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0f);
        dividerLayoutParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 10.0f);
        skuList.setDividerLayoutParams(dividerLayoutParams);
        skuList.setDividerEnabled(true);
        skuList.setDividerResource(R.color.skin_content_divider);
        skuAdapter = new SkuAdapter();
        skuList.setAdapter(skuAdapter);
    }

    private void purchase() {
        // findSku returns null both when nothing is selected and when the chosen SKU is not in the
        // loaded list, so either case asks the user to pick a plan.
        SkuDetails sku = findSku(selectedSku);
        if (sku == null) {
            showToast(R.string.vip_select_subscription_hint);
            return;
        }

        billing.launchPurchaseFlow(this, sku);
    }

    /**
     * Hides both the content and the error view, shows the loading dialog and sends the server
     * request; the callbacks below decide which view ends up visible. Tapping the error view calls
     * this again as a retry.
     */
    private void loadSkus() {
        GetSubscriptionsRequest request = new GetSubscriptionsRequest();
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onErrorCode(int error) {
                super.onErrorCode(error);
                contentView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onSuccess(int resultCode, List<ProductInfo> result) {
                // A non-200 code, a null list or an empty list all show the error view.
                if (resultCode != HttpURLConnection.HTTP_OK || result == null || result.isEmpty()) {
                    contentView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
                // Each product's outerId becomes the Play SKU id; for example an outerId of 1001
                // is queried as "1001".
                List<String> skus = new ArrayList<>();
                for (int i = 0; i < result.size(); i++) {
                    skus.add(String.valueOf(result.get(i).outerId));
                }
                // A second loading dialog covers the billing query, and the listener below
                // dismisses it on every outcome.
                showLoadingDialog();
                billing.querySkuDetails(BillingClient.SkuType.INAPP, skus, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        dismissLoadingDialog();

                        // Only an OK response with at least one detail fills the list. Any other
                        // response, or a null or empty list, falls through to the error view at
                        // the end.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                contentView.setVisibility(View.VISIBLE);
                                errorView.setVisibility(View.GONE);
                                GoogleOrderActivity.this.skus.clear();
                                GoogleOrderActivity.this.skus.addAll(skuDetailsList);
                                // Sorts by the SKU parsed as a long; the minus sign reverses
                                // NumberUtils.compare, so with an ascending compare "300" comes
                                // before "200". A SKU that is not a plain integer makes
                                // Long.valueOf throw NumberFormatException.
                                Collections.sort(GoogleOrderActivity.this.skus, new Comparator<SkuDetails>() {
                                    @Override
                                    public int compare(SkuDetails o1, SkuDetails o2) {
                                        return -NumberUtils.compare(Long.valueOf(o1.getSku()), Long.valueOf(o2.getSku()));
                                    }
                                });

                                // The earlier choice stays if it is still offered; otherwise the
                                // first SKU after sorting becomes the default, so purchase has a
                                // selection as soon as the list appears.
                                if (findSku(selectedSku) == null) {
                                    selectedSku = GoogleOrderActivity.this.skus.get(0).getSku();
                                }

                                skuAdapter.notifyDataSetChanged();

                                return;
                            }
                        }

                        contentView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                    }
                });

            }
        });

        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Does nothing once the activity is finishing, because a dialog cannot be shown on a window
     * that is going away.
     */
    private void showPurchaseSuccessDialog() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog2 == null) {
            loadingDialog2 = new PurchaseSuccessDialog(this);
        }
        loadingDialog2.show();
    }

    /**
     * Reads the saved SKU and keeps it only if findSku finds it in skus as it stands; otherwise
     * the field is left null.
     */
    private void restoreState(Bundle savedInstanceState) {
        selectedSku = null;

        if (savedInstanceState != null) {
            selectedSku = savedInstanceState.getString("selectedSku", null);
        }

        if (findSku(selectedSku) == null) {
            selectedSku = null;
        }
    }

    /**
     * Linear search by SKU string. It returns null for an empty list, and also for a null
     * argument, since getSku().equals(null) is false.
     */
    final SkuDetails findSku(String sku) {
        if (skus == null || skus.isEmpty()) return null;
        for (int i = 0; i < skus.size(); i++) {
            SkuDetails skuDetails = skus.get(i);
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Cuts the title at its first '(': "Gold (App)" becomes "Gold " with the trailing space kept.
     * A null or empty title is returned unchanged, and so is a title with no '(' or one that
     * starts with '(' (index 0).
     */
    private String formatSkuTitle(String title) {
        if (TextUtils.isEmpty(title)) return title;

        int index = title.indexOf('(');
        if (index <= 0) return title;

        return title.substring(0, index);
    }

    /**
     * Draws skus as selectable rows. getItemId returns the position, and each row is inflated
     * fresh instead of reusing convertView.
     */
    class SkuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return skus.size();
        }

        @Override
        public Object getItem(int position) {
            return skus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convertView2 = LayoutInflater.from(GoogleOrderActivity.this).inflate(R.layout.order_google_sku_item, null);
            final SkuDetails sku = skus.get(position);

            TextView nameView = (TextView) convertView2.findViewById(R.id.name_tv);
            TextView descView = (TextView) convertView2.findViewById(R.id.desc_tv);
            TextView priceView = (TextView) convertView2.findViewById(R.id.price_tv);
            ImageView checkIv = (ImageView) convertView2.findViewById(R.id.check_iv);
            checkIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            nameView.setText(formatSkuTitle(sku.getTitle()));
            descView.setText(sku.getDescription());
            priceView.setText(sku.getPrice());
            // The checked drawable marks only the row whose SKU equals selectedSku; with a null
            // selection every row is unchecked.
            checkIv.setImageResource(sku.getSku().equals(selectedSku) ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
            convertView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only updates selectedSku and redraws the list so the tick moves;
                    // nothing is bought until the purchase button is pressed.
                    selectedSku = sku.getSku();
                    skuAdapter.notifyDataSetChanged();
                }
            });
            return convertView2;
        }
    }

}
