/*
 * Lets the user pick a VIP package and a payment method, then places the order through an Alipay
 * or a WeChat Pay helper. loadPackages fetches packages from the server with
 * GetSubscriptionsRequest, sorts them by displayLevel and feeds them to PackageAdapter. The two
 * payment methods are built locally in restoreState and shown by PaymentMethodAdapter. Two
 * selection fields, one per list, are written by row taps, saved across recreation and read by
 * pay, which checks both before calling the chosen helper. Each helper reports a finished payment
 * to showPurchaseSuccessDialog.
 */
package bravevex.lonicera.activity.vip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.order.GetSubscriptionsRequest;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ProductInfo;
import bravevex.lonicera.pay.AlipayHelper;
import bravevex.lonicera.pay.PaymentCallback;
import bravevex.lonicera.pay.WechatPayHelper;
import bravevex.lonicera.util2.DecimalUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.LocaleUtils2;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class OrderActivity extends TitleActivity {

    private LinearView packageList;
    private LinearView methodList;
    private TextView purchaseView;

    View contentView;
    TextView errorView;

    private AlipayHelper alipayPay;
    private WechatPayHelper weixinPay;

    /**
     * Success dialog, created on first use, reused for later payments, and dismissed and cleared
     * in onDestroy.
     */
    private PurchaseSuccessDialog loadingDialog3;

    /**
     * Server packages in display order. PackageAdapter and findPackage share this object, so loads
     * refill it in place.
     */
    List<ProductInfo> packages = new ArrayList<>();
    PackageAdapter packageAdapter;

    private List<PaymentMethod> paymentMethods = new ArrayList<>();
    private PaymentMethodAdapter methodAdapter;

    /**
     * -1 means no package is selected; findPackage compares this value with ProductInfo.id.
     */
    long selectedPackageId = -1;
    /**
     * -1 means no method is selected; restoreState replaces it with the first method's id whenever
     * findPaymentMethod cannot find it.
     */
    private int selectedMethodId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order);

        // Both helpers get a callback that leads to the same success dialog, whichever provider
        // completes the payment.
        alipayPay = new AlipayHelper(this);
        alipayPay.setListener(new PaymentCallback() {
            @Override
            public void onPaid() {
                showPurchaseSuccessDialog();
            }
        });

        weixinPay = new WechatPayHelper(this);
        weixinPay.setListener(new PaymentCallback() {
            @Override
            public void onPaid() {
                showPurchaseSuccessDialog();
            }
        });

        // Besides the saved selections, this fills paymentMethods, the list that the method
        // adapter later shows.
        restoreState(savedInstanceState);

        initViews();

        loadPackages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog3 != null) {
            loadingDialog3.dismiss();
            loadingDialog3 = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreState; the package id is stored under
        // "selectedSubId".
        outState.putLong("selectedSubId", selectedPackageId);
        outState.putInt("selectedMethodId", selectedMethodId);
    }

    private void initViews() {
        setMoreEnabled(false);

        setTitle(R.string.vip_purchase_vip);

        findViewById(R.id.terms_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openVipTerms(OrderActivity.this);
            }
        });

        packageList = (LinearView) findViewById(R.id.package_lv);
        methodList = (LinearView) findViewById(R.id.method_lv);

        purchaseView = (TextView) findViewById(R.id.purchase_tv);
        purchaseView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                pay();
            }
        });

        errorView = (TextView) findViewById(R.id.error_tv);
        errorView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                loadPackages();
            }
        });

        contentView = findViewById(R.id.content_ll);

        // One divider setting, full width, 1 pixel high, inset 16dp left and 10dp right, is
        // applied to both lists.
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerLayoutParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0f);
        dividerLayoutParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 10.0f);
        packageList.setDividerLayoutParams(dividerLayoutParams);
        packageList.setDividerEnabled(true);
        packageList.setDividerResource(R.color.skin_content_divider);

        methodList.setDividerLayoutParams(dividerLayoutParams);
        methodList.setDividerEnabled(true);
        methodList.setDividerResource(R.color.skin_content_divider);

        packageAdapter = new PackageAdapter();
        packageList.setAdapter(packageAdapter);

        methodAdapter = new PaymentMethodAdapter();
        methodList.setAdapter(methodAdapter);
    }

    private void pay() {
        // The package is checked before the method, so when both are missing the user is first
        // asked to choose a subscription.
        ProductInfo pkg = findPackage(selectedPackageId);
        if (pkg == null) {
            showToast(R.string.vip_select_subscription_hint);
            return;
        }

        PaymentMethod method = findPaymentMethod(selectedMethodId);
        if (method == null) {
            showToast(R.string.vip_select_payment_method_hint);
            return;
        }

        // Id 1 is Alipay and id 2 is WeChat Pay, matching the entries added in restoreState; any
        // other id places no order.
        if (method.id == 1) {
            alipayPay.placeOrder(pkg);
        } else if (method.id == 2) {
            weixinPay.placeOrder(pkg);
        }
    }

    /**
     * Hides both the content and the error view, shows the loading dialog, then sends the request;
     * onComplete dismisses the dialog, and the other callbacks pick the visible view. The error
     * view's tap calls this again as a retry.
     */
    private void loadPackages() {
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
                // Success needs HTTP 200 and a non-empty list; a null or empty list, another code
                // or an error callback shows the tappable error view.
                if (resultCode == HttpURLConnection.HTTP_OK && result != null && !result.isEmpty()) {
                    contentView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);

                    OrderActivity.this.packages.clear();
                    OrderActivity.this.packages.addAll(result);
                    // Ascending displayLevel, so levels 3, 1, 2 are shown as 1, 2, 3.
                    // Integer.compare avoids the overflow that subtracting the levels could cause.
                    Collections.sort(OrderActivity.this.packages, new Comparator<ProductInfo>() {
                        @Override
                        public int compare(ProductInfo o1, ProductInfo o2) {
                            return Integer.compare(o1.displayLevel, o2.displayLevel);
                        }
                    });
                    // An earlier selection survives the reload only if its id is still present;
                    // otherwise the first package after sorting is selected.
                    if (findPackage(selectedPackageId) == null) {
                        selectedPackageId = OrderActivity.this.packages.get(0).id;
                    }
                    packageAdapter.notifyDataSetChanged();

                    return;
                }

                contentView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        });

        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Skipped once the activity is finishing, since a dialog cannot be shown on a closing window.
     */
    private void showPurchaseSuccessDialog() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog3 == null) {
            loadingDialog3 = new PurchaseSuccessDialog(this);
        }
        loadingDialog3.show();
    }


    /**
     * Linear search by id that returns null for an empty list or an unknown id; this is how -1
     * reads as no selection.
     */
    private ProductInfo findPackage(long id) {
        if (packages == null || packages.isEmpty()) {
            return null;
        }
        for (int i = 0; i < packages.size(); i++) {
            ProductInfo pkg = packages.get(i);
            if (pkg.id == id) {
                return pkg;
            }
        }
        return null;
    }

    private void restoreState(Bundle savedInstanceState) {
        selectedPackageId = -1;
        selectedMethodId = -1;

        // The method list is fixed: Alipay with id 1, then WeChat Pay with id 2. It is cleared
        // first so each appears once.
        paymentMethods.clear();
        paymentMethods.add(new PaymentMethod(1, R.drawable.ic_pay_alipay, R.string.vip_payment_method_alipay));
        paymentMethods.add(new PaymentMethod(2, R.drawable.ic_pay_weixin, R.string.vip_payment_method_weixin));

        if (savedInstanceState != null) {
            selectedPackageId = savedInstanceState.getLong("selectedSubId", -1);
            selectedMethodId = savedInstanceState.getInt("selectedMethodId", -1);
        }

        // A saved package id is kept only if findPackage finds it in packages as the list stands
        // now.
        if (findPackage(selectedPackageId) == null) {
            selectedPackageId = -1;
        }

        // A missing or unknown method id falls back to the first entry, Alipay, so a method is
        // preselected whenever the screen opens.
        if (findPaymentMethod(selectedMethodId) == null) {
            selectedMethodId = paymentMethods.get(0).id;
        }
    }

    /**
     * Draws packages as selectable rows with their name, price and an optional discount label.
     * Each row is inflated fresh, and getItemId returns the position.
     */
    class PackageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public Object getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convertView2 = LayoutInflater.from(OrderActivity.this).inflate(R.layout.order_package_item, null);
            final ProductInfo pkg = packages.get(position);

            TextView nameView = (TextView) convertView2.findViewById(R.id.name_tv);
            TextView discountView = (TextView) convertView2.findViewById(R.id.discount_tv);
            TextView priceView = (TextView) convertView2.findViewById(R.id.price_tv);
            ImageView checkIv = (ImageView) convertView2.findViewById(R.id.check_iv);
            checkIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            // The code is upper-cased before the lookup, and the currency's symbol is passed to
            // the price formatter.
            Currency currency = Currencies.getCurrency(getApplicationContext(), pkg.currencyCode.toUpperCase());
            // Chinese locales show chineseName; all other locales show englishName.
            nameView.setText(LocaleUtils2.isChinese(getApplicationContext()) ? pkg.chineseName : pkg.englishName);
            // Without a discount the regular price is shown and the label is hidden. With one,
            // discountPrice takes its place and the label shows the saving; both prices are
            // formatted with 2 decimals.
            if (!pkg.hasDiscount) {
                priceView.setText(FormatUtils.formatCurrency(getApplicationContext(), pkg.price, 2, currency.symbol));
                discountView.setVisibility(View.GONE);
            } else {
                priceView.setText(FormatUtils.formatCurrency(getApplicationContext(), pkg.discountPrice, 2, currency.symbol));
                discountView.setVisibility(View.VISIBLE);
                discountView.setText(formatDiscount(pkg.price, pkg.discountPrice));
            }
            // Only the row whose id equals selectedPackageId gets the checked drawable.
            checkIv.setImageResource(pkg.id == selectedPackageId ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
            convertView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap changes only the selection and redraws the list so the tick moves;
                    // payment waits for the purchase button.
                    selectedPackageId = pkg.id;
                    packageAdapter.notifyDataSetChanged();
                }
            });
            return convertView2;
        }

        /**
         * Chinese locales state the discounted price in tenths of the full price: price 30 and
         * discountPrice 24 give 24*10/30 = 8.0, formatted with one decimal. Other locales show the
         * share taken off: 1 - 24/30 = 0.2, rounded to two places and formatted as a percent with
         * no decimals. Either value fills the vip_discount string.
         */
        private String formatDiscount(double price, double discountPrice) {
            if (LocaleUtils2.isChinese(getApplicationContext())) {
                String discount = DecimalUtils.formatNumber(discountPrice * 10 / price, 1);
                return getString(R.string.vip_discount, discount);
            } else {
                double discount = DecimalUtils.round(1 - discountPrice / price, 2);
                return getString(R.string.vip_discount, FormatUtils.formatPercent(discount, 0, false));
            }
        }
    }

    /**
     * One fixed payment choice. pay uses its id for dispatch, and its row uses the icon and name
     * resources.
     */
    private class PaymentMethod {
        public int id;
        public int iconRes;
        public int nameRes;

        PaymentMethod(int id, int icoRes, int nameRes) {
            this.id = id;
            this.iconRes = icoRes;
            this.nameRes = nameRes;
        }
    }

    /**
     * Same linear search as findPackage, over the payment methods; it returns null when the id is
     * not listed.
     */
    private PaymentMethod findPaymentMethod(int id) {
        if (paymentMethods == null || paymentMethods.isEmpty()) {
            return null;
        }
        for (int i = 0; i < paymentMethods.size(); i++) {
            PaymentMethod pkg = paymentMethods.get(i);
            if (pkg.id == id) {
                return pkg;
            }
        }
        return null;
    }

    /**
     * Shows the two payment methods with their icon, name and tick.
     */
    private class PaymentMethodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return paymentMethods.size();
        }

        @Override
        public Object getItem(int position) {
            return paymentMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convertView2 = LayoutInflater.from(OrderActivity.this).inflate(R.layout.order_payment_method_item, null);
            final PaymentMethod method = paymentMethods.get(position);

            ImageView iconView = (ImageView) convertView2.findViewById(R.id.icon_iv);
            TextView nameView = (TextView) convertView2.findViewById(R.id.name_tv);
            ImageView checkIv = (ImageView) convertView2.findViewById(R.id.check_iv);
            checkIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            iconView.setImageResource(method.iconRes);
            nameView.setText(method.nameRes);
            // The tick marks only the method whose id equals selectedMethodId.
            checkIv.setImageResource(selectedMethodId == method.id ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
            convertView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the selection changes; redrawing updates every row's tick, and no
                    // payment starts here.
                    selectedMethodId = method.id;
                    methodAdapter.notifyDataSetChanged();
                }
            });
            return convertView2;
        }
    }

}
