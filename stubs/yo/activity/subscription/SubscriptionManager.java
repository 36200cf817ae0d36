// Stand-in for the app's store subscriptions (Google Play Billing), which are absent here: there is
// never a current subscription; managing one opens the store's subscription page for the app.
package yo.activity.subscription;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SubscriptionManager {
    public static Subscription getCurrentSubscription() {
        return null;
    }

    public static Intent createManageIntent(Activity activity) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName()));
    }
}
