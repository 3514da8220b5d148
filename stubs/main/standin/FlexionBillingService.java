// Stand-in for the Flexion billing service (no registry serves its SDK): answers from the store catalogue and the purchases it holds; it answers unpaid unless a test sets paid.
package standin;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FlexionBillingService {

    /** Response codes, as Google Play's. */
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ITEM_NOT_OWNED = 8;

    /** Only tests set it: then purchases go through. */
    public static boolean paid;

    public interface Callback<T> {
        void onResult(int responseCode, T result);
    }

    public static class Purchase {
        public String orderId;
        public String productId;
        public String token;
        public long purchaseTime;
    }

    private final Map<String, StoreCatalogue.Product> catalogue = StoreCatalogue.load();
    private final List<Purchase> purchases = new ArrayList<>();

    public FlexionBillingService(Context context, String appKey) {
    }

    /** The catalogue's products among the ids asked for; the others are unavailable. */
    public void getProducts(List<String> productIds, Callback<List<StoreCatalogue.Product>> callback) {
        List<StoreCatalogue.Product> found = new ArrayList<>();
        for (String id : productIds) {
            if (catalogue.containsKey(id)) {
                found.add(catalogue.get(id));
            }
        }
        callback.onResult(OK, found);
    }

    public void getPurchases(Callback<List<Purchase>> callback) {
        callback.onResult(OK, new ArrayList<>(purchases));
    }

    public void purchase(Activity activity, String productId, Callback<Purchase> callback) {
        if (!catalogue.containsKey(productId)) {
            callback.onResult(ITEM_UNAVAILABLE, null);
        } else if (!paid) {
            callback.onResult(USER_CANCELED, null);
        } else {
            Purchase purchase = new Purchase();
            purchase.orderId = "FLX." + UUID.randomUUID();
            purchase.productId = productId;
            purchase.token = UUID.randomUUID().toString();
            purchase.purchaseTime = System.currentTimeMillis();
            purchases.add(purchase);
            callback.onResult(OK, purchase);
        }
    }

    public void consume(String token, Callback<Void> callback) {
        boolean owned = purchases.removeIf(purchase -> purchase.token.equals(token));
        callback.onResult(owned ? OK : ITEM_NOT_OWNED, null);
    }
}
