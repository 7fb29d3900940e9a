/*
 * Shows two purchase rows, one for disabling sequencer banner ads and one for startup interstitial
 * ads. onCreateDialog inflates the layout and fills both rows at once from preferences, with no
 * store data, then asks MainActivity to load the purchase inventory. The public
 * refreshProducts(products) can then be called again with loaded products to show store titles and
 * prices. Each row either shows its price and starts the matching purchase on click, or hides the
 * price, shows an image and ignores clicks. refreshProducts reads RootView, so it only works after
 * onCreateDialog has run.
 */
package net.raltenix.drumsequencer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Sku;

public class PurchaseDialogFragment extends AppCompatDialogFragment {
	static final String TAG = "purchase_dialog_fragment";
    private MainActivity mActivity;
    /**
     * Set by onCreateDialog. refreshProducts looks up all of its row views here, so a call made
     * before the dialog exists throws NullPointerException.
     */
    private View RootView;

    public static PurchaseDialogFragment newInstance() {
        return new PurchaseDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (MainActivity) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppTheme_AlertDialog);
        builder.setIcon(R.drawable.icon_dollar_424542);

        mActivity.getPreferences(Context.MODE_PRIVATE);

        RootView = View.inflate(getActivity(), R.layout.dialog_fragment_purchase, null);

        builder.setView(RootView);
        final AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.purchases);

        Button cancelButton = RootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Fills the rows before the inventory request is made, so the dialog is usable with the
        // layout's default texts until prices arrive.
        refreshProducts();
        mActivity.loadPurchaseInventory();

        return dialog;
    }

    private void refreshProducts() {
	    refreshProducts(null);
    }

    public void refreshProducts(final Inventory.Products products) {
        final SharedPreferences AppPref = mActivity.getPreferences(Context.MODE_PRIVATE);

        String titleSequencerBannerAdsDisable = null, titleStartupInterstitialAdsDisable = null;
        String priceSequencerBannerAdsDisable = null, priceStartupInterstitialAdsDisable = null;

        final boolean promoInstall = mActivity.isPromoInstall();

        // With null products, every title and price stays null, and the layout's existing texts
        // are left unchanged below.
        if (products != null) {
            final Inventory.Product product = products.get("inapp");
            if (product.supported) {
                // Only the two known SKU ids are used. Store descriptions have the HTML apostrophe
                // entity turned back into a plain apostrophe, and any other SKU is ignored.
                for (Sku sku : product.getSkus()) {
                    if (sku.id.equals("disable_sequencer_banner_ads")) {
                        priceSequencerBannerAdsDisable = sku.price;
                        titleSequencerBannerAdsDisable = sku.description.replace("&#39;", "\'");
                        continue;
                    } else if (sku.id.equals("disable_startup_interstitial_ads")) {
                        priceStartupInterstitialAdsDisable = sku.price;
                        titleStartupInterstitialAdsDisable = sku.description.replace("&#39;", "\'");
                    }
                }
            }
        }

        View LayoutButton;
        Button TitleButton;
        Button PriceButton;
        ImageView ImageButton;
        boolean disableBannerAds, purchaseDisabled;

        // banner ads disable
        purchaseDisabled = AppPref.getBoolean(getString(R.string.shared_preferences_purchase_sequencer_banner_ads_disable), false);
        disableBannerAds = AppPref.getBoolean(getString(R.string.shared_preferences_sequencer_banner_ads_disable), false);

        LayoutButton = RootView.findViewById(R.id.purchaseSequencerBannerAdsDisableButtonLayout);
        TitleButton = RootView.findViewById(R.id.purchaseSequencerBannerAdsDisableTitleButton);
        PriceButton = RootView.findViewById(R.id.purchaseSequencerBannerAdsDisablePriceButton);
        ImageButton = RootView.findViewById(R.id.purchaseSequencerBannerAdsDisableImageView);

        if (titleSequencerBannerAdsDisable != null) {
            TitleButton.setText(titleSequencerBannerAdsDisable);
        }
        if (priceSequencerBannerAdsDisable != null) {
            PriceButton.setText(priceSequencerBannerAdsDisable);
        }

        // The row is locked when the purchase preference is set, the ad-disable preference is set,
        // or the install is a promo. Any one of these is enough.
        if (purchaseDisabled  || disableBannerAds || promoInstall) {
            PriceButton.setVisibility(View.GONE);
            ImageButton.setVisibility(View.VISIBLE);
            // Clearing the listener matters because refreshProducts can run again on the same
            // views after an earlier call set one.
            LayoutButton.setOnClickListener(null);
        } else {
            PriceButton.setVisibility(View.VISIBLE);
            ImageButton.setVisibility(View.GONE);
            LayoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.iapDisableSequencerBannerAds();
                }
            });
        }

        // startup interstitial ads disable
        purchaseDisabled = AppPref.getBoolean(getString(R.string.shared_preferences_purchase_startup_interstitial_ads_disable), false);
        // The variables are reused for the second row. Here disableBannerAds holds the
        // startup-interstitial preference, not the banner one.
        disableBannerAds = AppPref.getBoolean(getString(R.string.shared_preferences_startup_interstitial_ads_disable), false);

        LayoutButton = RootView.findViewById(R.id.purchaseStartupInterstitialAdsDisableButtonLayout);
        TitleButton = RootView.findViewById(R.id.purchaseStartupInterstitialAdsDisableTitleButton);
        PriceButton = RootView.findViewById(R.id.purchaseStartupInterstitialAdsDisablePriceButton);
        ImageButton = RootView.findViewById(R.id.purchaseStartupInterstitialAdsDisableImageView);

        if (titleStartupInterstitialAdsDisable != null) {
            TitleButton.setText(titleStartupInterstitialAdsDisable);
        }
        if (priceStartupInterstitialAdsDisable != null) {
            PriceButton.setText(priceStartupInterstitialAdsDisable);
        }

        // Same three-way lock as the banner row, applied to the interstitial row.
        if (purchaseDisabled || disableBannerAds || promoInstall) {
            PriceButton.setVisibility(View.GONE);
            ImageButton.setVisibility(View.VISIBLE);
            LayoutButton.setOnClickListener(null);
        } else {
            PriceButton.setVisibility(View.VISIBLE);
            ImageButton.setVisibility(View.GONE);
            LayoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.iapDisableStartupInterstitialAds();
                }
            });
        }

    }
}
