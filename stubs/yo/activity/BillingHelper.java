// Stand-in for the app's store billing helper (Google Play Billing), which is absent here: there is
// no store to connect to, so nothing is bought and nothing is restored; only the members the app calls.
package yo.activity;

public final class BillingHelper {
    public BillingHelper(MainFragment fragment) {
    }

    /**
     * Would connect to the store and restore purchases: there is no store, so none are found.
     */
    public void start() {
    }
}
