/*
 * Stand-in for the app store's billing service: no store runs here. A purchase is answered at
 * once, and unpaid, unless a test's own call to answerNextPurchasePaid asked for one paid answer.
 */
package billing;

import android.app.Activity;
import android.util.Log;

public final class Billing {

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean paid);
    }

    private static boolean sNextPaid;

    private Billing() {
    }

    /** For tests only: the next purchase is answered paid. */
    public static void answerNextPurchasePaid() {
        sNextPaid = true;
    }

    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        boolean paid = sNextPaid;
        sNextPaid = false;
        Log.i("Billing", "purchase " + productId + (paid ? ": paid" : ": unpaid"));
        listener.onPurchaseFinished(productId, paid);
    }
}
