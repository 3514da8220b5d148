// Stand-in for the Amazon Appstore's purchasing service: a Robolectric shadow of PurchasingService's static calls, answering the registered listener from the store catalogue and the receipts it holds; unpaid unless a test sets paid.
package standin;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@Implements(PurchasingService.class)
public class ShadowPurchasingService {

    /** Only tests set it: then purchases go through. */
    public static boolean paid;

    private static PurchasingListener listener;
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final UserData user = new UserDataBuilder().setUserId("standin-user").setMarketplace("US").build();

    /** Tests call it after each test: Robolectric keeps static state between them. */
    public static void reset() {
        paid = false;
        listener = null;
        receipts.clear();
    }

    @Implementation
    protected static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    @Implementation
    protected static RequestId getUserData() {
        RequestId requestId = new RequestId();
        // The listener gets its response before this method returns, as in the other calls here,
        // whereas the Amazon SDK delivers responses to the listener asynchronously after handing
        // back the request id.
        listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(requestId)
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build());
        return requestId;
    }

    @Implementation
    protected static RequestId getProductData(Set<String> skus) {
        Map<String, StoreCatalogue.Product> catalogue = StoreCatalogue.load();
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            StoreCatalogue.Product product = catalogue.get(sku);
            if (product == null) {
                unavailable.add(sku);
            } else {
                products.put(sku, new ProductBuilder().setSku(sku).setProductType(ProductType.valueOf(product.type))
                        .setTitle(product.title).setDescription(product.description).setPrice(product.price)
                        .setSmallIconUrl("").build());
            }
        }
        RequestId requestId = new RequestId();
        listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(requestId)
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(products).setUnavailableSkus(unavailable).build());
        return requestId;
    }

    @Implementation
    protected static RequestId purchase(String sku) {
        StoreCatalogue.Product product = StoreCatalogue.load().get(sku);
        PurchaseResponseBuilder response = new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(user);
        if (product == null) {
            response.setRequestStatus(PurchaseResponse.RequestStatus.INVALID_SKU);
        } else if (!paid) {
            response.setRequestStatus(PurchaseResponse.RequestStatus.FAILED);
        } else {
            Receipt receipt = new ReceiptBuilder().setReceiptId(UUID.randomUUID().toString()).setSku(sku)
                    .setProductType(ProductType.valueOf(product.type)).setPurchaseDate(new Date()).build();
            receipts.add(receipt);
            response.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt);
        }
        PurchaseResponse built = response.build();
        listener.onPurchaseResponse(built);
        return built.getRequestId();
    }

    @Implementation
    protected static RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        // The reset argument is ignored, so every held receipt comes back on each call. The Amazon
        // SDK returns only the updates since the previous call unless reset is true.
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(requestId)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user)
                .setReceipts(new ArrayList<>(receipts)).setHasMore(false).build());
        return requestId;
    }

    /** A fulfilled consumable is used up; entitlements stay owned. */
    @Implementation
    protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            receipts.removeIf(receipt -> receipt.getReceiptId().equals(receiptId) && receipt.getProductType() == ProductType.CONSUMABLE);
        }
    }
}
