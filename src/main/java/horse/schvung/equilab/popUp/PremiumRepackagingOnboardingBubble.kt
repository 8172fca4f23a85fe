/*
 * Inflates premium_repackaging_onboarding_bubble into this RelativeLayout and exposes its title
 * and description text views.
 */
package horse.schvung.equilab.popUp

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import horse.schvung.equilab.R

class PremiumRepackagingOnboardingBubble
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : RelativeLayout(context, attrs, defStyleAttr) {
        init {
            LayoutInflater.from(context).inflate(
                R.layout.premium_repackaging_onboarding_bubble,
                this,
                true,
            )
        }

        // Kotlin runs init blocks and property initializers in declaration order, so these lookups
        // find the views the init block just inflated.
        val titleView: TextView = findViewById(R.id.onboarding_title)

        val descriptionView: TextView = findViewById(R.id.challenge_desc)
    }
