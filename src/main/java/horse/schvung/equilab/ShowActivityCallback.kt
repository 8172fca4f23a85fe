package horse.schvung.equilab

import android.app.Activity
import com.facebook.react.bridge.Promise
import equilab.app.core.BuyScreenCallback
import equilab.app.core.PurchaseManager

/**
 * Callback taking an Int. It ignores the value and opens the buy screen for the activity, passing
 * itself wrapped in a BuyScreenCallback.
 */
class ShowActivityCallback(
    val purchaseManager: PurchaseManager,
    val activity: Activity,
    val promise: Promise,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        purchaseManager.showBuyScreen(activity, BuyScreenCallback(this))
    }
}
