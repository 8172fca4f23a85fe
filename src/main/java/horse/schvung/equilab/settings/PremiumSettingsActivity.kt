/*
 * Shows the user's current premium plan as a radio selection and switches plans through
 * PremiumBilling. onCreate needs a cached PremiumState and finishes without it. It then checks the
 * matching radio button and registers a purchase listener. Finally it connects asynchronously, and
 * only a response code of 0 sets premiumLoaded, which purchasePlan needs before it calls
 * changeSubscription. The checked-change listener is attached only after the current plan is
 * shown, so restoring the selection never starts a purchase. On cancel the selection is restored;
 * refresh and failure both end the connection and finish, the latter after an alert.
 */
package horse.schvung.equilab.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import app.ui.binding.PremiumSettingsBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.models.PremiumState
import horse.schvung.equilab.network.PremiumCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.lannetro.AppUtils
import app.lannetro.PremiumBilling

class PremiumSettingsActivity : Activity() {

    private var billingManager: PremiumBilling? = null

    private var premiumLoaded = false
    /**
     * Assigned in onCreate before selectCurrentPlan reads it.
     */
    lateinit var premiumState: PremiumState

    private lateinit var binding: PremiumSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PremiumSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        PremiumCache.getInstance().currentPremiumState?.let {
            premiumState = it
        } ?: run {
            // finish alone does not stop onCreate, so the return keeps the view and billing setup
            // from running with premiumState unset.
            finish()
            return
        }

        binding.toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        binding.toolbar.setNavigationOnClickListener(this::onBackClick)
        binding.toolbar.title = getString(R.string.general_premium)

        binding.googlePlay.setOnClickListener(this::onManageSubscriptionClick)

        // Runs before any checked-change listener exists, so checking the current button here
        // starts no purchase.
        selectCurrentPlan()

        billingManager = PremiumBilling(this)

        billingManager?.addListener(object : PremiumBilling.PurchaseListener {
            override fun onCancelled() {
                // Detaching first stops selectCurrentPlan's re-check from firing onPlanChecked and
                // starting another purchase.
                binding.subscriptionRadioGroup.setOnCheckedChangeListener(null)
                selectCurrentPlan()
            }

            override fun onRefreshed() {
                billingManager?.endConnectionIfReady()
                finish()
            }

            override fun onFailed() {
                billingManager?.endConnectionIfReady()
                AppUtils.showAlert(this@PremiumSettingsActivity,
                    getString(R.string.premium_change_failed),
                    getString(R.string.premium_change_failed),
                    onDismiss = {
                        finish()
                    }).show()
            }
        })

        // Plan changes are only allowed once the billing client reports a successful connection
        CoroutineScope(Dispatchers.Main).launch {
            val responseCode = billingManager?.connectClient()

            // Any other code, or a null result, leaves premiumLoaded false, so later plan taps do
            // nothing.
            if (responseCode == 0) {
                premiumLoaded = true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        billingManager?.endConnectionIfReady()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Opens the store's subscription page; if no app handles that view intent, it opens this app's
     * store listing, built from packageName, instead.
     */
    private fun onManageSubscriptionClick(view: View) {
        val packageName = packageName
        try {
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/account/subscriptions")
            ))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            ))
        }
    }

    /**
     * A checked id that matches none of the three buttons leaves the plan null, and nothing is
     * bought.
     */
    private fun onPlanChecked(group: RadioGroup, checkedId: Int) {
        var subscriptionId: SubscriptionPlan? = null
        if (checkedId == binding.radioButtonOne.id) {
            subscriptionId = SubscriptionPlan.OneMonth
        } else if (checkedId == binding.radioButtonSix.id) {
            subscriptionId = SubscriptionPlan.SixMonth
        } else if (checkedId == binding.radioButtonTwelve.id) {
            subscriptionId = SubscriptionPlan.TwelveMonth
        }
        subscriptionId?.let { purchasePlan(it) }
    }

    fun purchasePlan(plan: SubscriptionPlan) {
        // Nothing happens without a current user id or before the connection succeeds; the plan's
        // id is sent, never its oldId.
        val userId = AppUtils.getCurrentUserId() ?: return
        if (premiumLoaded) {
            billingManager?.changeSubscription(
                this,
                plan.id,
                userId
            )
        }
    }


    /**
     * If the stored id is missing or unknown, the method returns before attaching the
     * checked-change listener, so taps never start a purchase.
     */
    fun selectCurrentPlan() {
        when (premiumState.androidSubscriptionId.orEmpty().let { selectedId ->
            SubscriptionPlan.fromId(selectedId)
        }) {
            SubscriptionPlan.OneMonth -> {
                binding.radioButtonOne.isChecked = true
            }
            SubscriptionPlan.SixMonth -> {
                binding.radioButtonSix.isChecked = true
            }
            SubscriptionPlan.TwelveMonth -> {
                binding.radioButtonTwelve.isChecked = true
            }
            null -> return
        }
        binding.subscriptionRadioGroup.setOnCheckedChangeListener(this::onPlanChecked)
    }

    /**
     * fromId recognises both id and oldId, so a subscription under either product id selects the
     * same plan.
     */
    enum class SubscriptionPlan(val id: String, val oldId: String) {
        OneMonth("monthly-premium-subscription", "equilab_subscription_monthly_v1"),
        SixMonth("6month-premium-subscription", "equilab_subscription_6_month_v1"),
        TwelveMonth("annual-premium-subscription", "equilab_subscription_12_month_v1");

        fun getString(context: Context): String {
            return context.getString(when (this) {
                OneMonth -> R.string.premium_one_month
                SixMonth -> R.string.premium_six_months
                TwelveMonth -> R.string.premium_twelve_months
            })
        }

        companion object PlanLookup {
            /**
             * Exact, case-sensitive matches; any other string returns null.
             */
            fun fromId(id: String): SubscriptionPlan? {
                return when {
                    id == OneMonth.id || id == OneMonth.oldId -> OneMonth
                    id == SixMonth.id || id == SixMonth.oldId -> SixMonth
                    id == TwelveMonth.id || id == TwelveMonth.oldId -> TwelveMonth
                    else -> null
                }
            }
        }
    }
}
