/*
 * Shows the React Native "MonthlyRecap" component on a black background, with the current user id
 * and a month date given as an ISO string. Callers pass the string directly or a Date, which is
 * formatted to UTC first.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import com.facebook.react.bridge.Arguments

import base.ReactBaseActivity

import horse.schvung.equilab.R

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import app.lannetro.AppUtils

class MonthlyRecap : ReactBaseActivity() {

    companion object {
        fun createIntent(context: Context?, isoStringDate: String): Intent =
            Intent(context, MonthlyRecap::class.java).also { intent -> intent.putExtra("iso_string_date", isoStringDate) }

        fun createIntentFromDate(context: Context?, date: Date): Intent {
            // The 'Z' is a literal and the zone is set to UTC just below, so the epoch start
            // formats as 1970-01-01T00:00:00.000Z.
            val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val formattedDate = dateFormat.format(date)
            return createIntent(context, formattedDate)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_react_black_background)

        val reactBaseView = findViewById<FrameLayout>(R.id.react_native_base_view)
        reactBaseView.addView(reactRootView)

        val initialProperties = Arguments.createMap().apply {
            putString("userId", AppUtils.currentUserId)
            // Throws if the activity was started without "iso_string_date", i.e. not through
            // createIntent.
            putString("date", intent.getStringExtra("iso_string_date")!!)
        }

        reactRootView?.startReactApplication(instanceManager, "MonthlyRecap", Arguments.toBundle(initialProperties))
    }
}
