package net.raltenix.drumsequencer;

import androidx.multidex.MultiDexApplication;

import java.util.Arrays;
import java.util.concurrent.Executor;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Products;
import org.solovyev.android.checkout.RobotmediaDatabase;
import org.solovyev.android.checkout.RobotmediaInventory;

/**
 * Holds the billing setup for the whole process and exposes itself through a static instance.
 */
public class Application extends MultiDexApplication {

	// Application's singleton
	private static Application sInstance;

    public static final String DISABLE_SEQUENCER_BANNER_ADS_SKU = "disable_sequencer_banner_ads";
    public static final String DISABLE_STARTUP_INTERSTITIAL_ADS_SKU = "disable_startup_interstitial_ads";

	// Products you wish to query SKU details of
	private static final Products products = Products.create()
			.add("inapp", Arrays.asList(DISABLE_SEQUENCER_BANNER_ADS_SKU, DISABLE_STARTUP_INTERSTITIAL_ADS_SKU));

	// Public key used to verify purchases
	private static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	// My custom billing configuration
    private final Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        public String getPublicKey() {
            return BASE64_ENCODED_PUBLIC_KEY;
        }
        // A fallback inventory is only used when a Robotmedia purchase database already exists on
        // the device; null supplies none.
        @Override
        public Inventory getFallbackInventory(Checkout checkout, Executor onLoadExecutor) {
            if (RobotmediaDatabase.exists(billing.getContext())) {
                return new RobotmediaInventory(checkout, onLoadExecutor);
            }
            return null;
        }
    });

    // Create checkout instance bind it to our application instance
    private final Checkout checkout = Checkout.forApplication(billing, products);

	/**
	 * We override constructor so we can set application's singleton instance
	 */
	public Application() {
		super();
		// Set during construction, before onCreate. getInstance returns null until the framework
		// has created the Application.
		sInstance = this;
	}

	/**
	 * Gets application's singleton instance
	 */
	public static Application getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public Checkout getCheckout() {
		return this.checkout;
	}

}
