/*
 * Builds its view in code as a single button with no layout file. A tap opens the premium screen
 * with the trends promotion reason and entry point, then closes the sheet.
 */
package trends2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.lannetro.PremiumNavigator
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.reactActivities.PremiumEntryPoint

/**
 * The premium repackaging pop-up of the trends tab: one button that opens the paywall.
 */
class PremiumSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        Button(inflater.context).apply {
            setText(R.string.feed_promo_premium_title)
            setOnClickListener {
                PremiumNavigator.launch(requireActivity(), SubscriptionReason.PromotionDialogTrends, PremiumEntryPoint.OpenedFromTrends)
                // Dismissing after the launch means the sheet is gone when the user comes back
                // from the premium screen.
                dismiss()
            }
        }
}
