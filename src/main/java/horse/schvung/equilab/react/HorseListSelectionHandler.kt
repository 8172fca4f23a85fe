/*
 * Turns a selected horse-list row into a React Native response. invoke delegates to
 * handleHorseListValue, which builds the payload via horseMap and, for every row that is not a
 * stable, sends a localDataChanged event and then resolves the promise with the map or null.
 */
package horse.schvung.equilab.react

import android.app.Activity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import app.lannetro.HorseListAdapter
import app.lannetro.HorseSelector
import app.lannetro.PremiumNavigator
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.social.SharedHorsesSelectorActivity
import horse.schvung.equilab.ReactCommunicator

/**
 * Processes the user's selection from the horse / stable list. A horse
 * resolves the promise with its map (or opens the premium screen when it
 * cannot be selected); a stable opens the shared horses selector.
 */
internal class HorseListSelectionHandler(
    private val activity: Activity,
    private val module: ReactCommunicator.ReactCommunicatorModule,
    private val promise: Promise,
) : (HorseListAdapter.HorseListAdapterValue) -> Unit {

    private fun horseMap(horseListAdapterValue: HorseListAdapter.HorseListAdapterValue): WritableMap? = when (horseListAdapterValue.type) {
        HorseListAdapter.RowType.HORSE -> {
            // An unselectable horse opens the premium screen instead and contributes null, so the
            // promise resolves with null.
            val map: WritableMap? = if (horseListAdapterValue.isAvailableForSelection) {
                (horseListAdapterValue.data as? Horse)?.let { horse ->
                    ReactCommunicator.horseToMap(horse)?.apply {
                        putBoolean("isPremiumHorse", horseListAdapterValue.isPremiumHorse)
                    }
                }
            } else {
                PremiumNavigator.launch(activity, SubscriptionReason.UnlimitedHorses, null, null)
                null
            }
            // Screen tracking runs for every horse row, selectable or not.
            HorseSelector.trackHorseScreen(activity)
            map
        }

        // Stable rows only start the selector activity; a missing stable id starts nothing.
        HorseListAdapter.RowType.STABLE -> {
            (horseListAdapterValue.data as? Stable)?.id?.let { stableId ->
                activity.startActivity(
                    SharedHorsesSelectorActivity.createIntent(activity, stableId),

                )
            }
            null
        }

        else -> null
    }

    fun handleHorseListValue(horseListAdapterValue: HorseListAdapter.HorseListAdapterValue) {
        val map = horseMap(horseListAdapterValue)
        // Stable rows neither send the event nor touch the promise here.
        if (horseListAdapterValue.type != HorseListAdapter.RowType.STABLE) {
            module.sendEvent(
                module.reactApplicationContext,
                "localDataChanged",
                null,
            )
            // Rows of any other type reach this with a null map.
            if (map != null) promise.resolve(map) else promise.resolve(null)
        }
    }

    override fun invoke(horseListAdapterValue: HorseListAdapter.HorseListAdapterValue) {
        handleHorseListValue(horseListAdapterValue)
    }
}
