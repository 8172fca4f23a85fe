/*
 * Shows the "LanneTroSettings" React Native component with the same layout and title as
 * AudioCoachSettingsActivity. The saved LanneTroSetting bundle is passed directly as the
 * component's initial properties, and each resume records the screen and the Segment AudioStats
 * screen.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class LanneTroSettingsActivity : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_react_base_with_toolbar)
        val toolbar = findViewById<Toolbar>(R.id.react_base_toolbar)
        toolbar.title = getString(R.string.audio_cue_coach)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.chevron_left_bordeaux)
        toolbar.setNavigationOnClickListener { finish() }
        val frameLayout = findViewById<FrameLayout>(R.id.react_native_base_view)
        frameLayout.addView(reactRootView())

        val savedSetting = LanneTroSetting.getSavedSetting()
        // Each field of this bundle becomes its own top-level property of the component, so the
        // component reads the setting without a wrapping key.
        val setting: Bundle = savedSetting.toBundle()

        reactRootView()?.startReactApplication(reactInstanceManager(), "LanneTroSettings", setting)
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "LanneTroSettings")
        // Segment tracking uses the AudioStats screen here even though the toolbar title is the
        // same as the audio coach screen's.
        SegmentAnalyticsScreen.AudioStats.trackScreen()
        super.onResume()
    }
}
