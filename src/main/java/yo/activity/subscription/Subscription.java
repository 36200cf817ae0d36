/*
 * Holds only the product id, fixed at construction.
 */
package yo.activity.subscription;

/**
 * A store subscription the user holds; the product it was bought as.
 */
public class Subscription {
    public final String productId;

    public Subscription(String productId) {
        this.productId = productId;
    }
}
