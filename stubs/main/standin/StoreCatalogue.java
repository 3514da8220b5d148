// Stand-in store data: the product catalogue that the store stand-ins (Google Play, Amazon Appstore, Flexion) answer from.
package standin;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreCatalogue {
    /** Read from the project's folder, where the tests and the example run. */
    public static final String FILE = "stubs/store-catalogue.json";

    public static class Product {
        public String id;
        public String title;
        public String description;
        public String price;
        public long priceMicros;
        public String currency;
        /** Amazon's ProductType name: CONSUMABLE, ENTITLED or SUBSCRIPTION. */
        public String type;
    }

    public static Map<String, Product> load() {
        Map<String, Product> products = new LinkedHashMap<>();
        try (Reader reader = new FileReader(FILE)) {
            for (Product product : new Gson().fromJson(reader, Product[].class)) {
                products.put(product.id, product);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Store catalogue not readable: " + FILE, e);
        }
        return products;
    }
}
