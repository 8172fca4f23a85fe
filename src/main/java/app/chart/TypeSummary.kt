/*
 * Shows the five most frequent training types in fixed slots. Each used slot gets an inflated name
 * and abbreviation view plus a count text, unused slots are emptied, and an empty result reveals
 * the no-data text.
 */
package app.chart

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.TrainingType
import starttraining.TrainingStats

class TypeSummary(private val activity: Activity?, private val trainingCalculator: TrainingStats) {

    fun bindSummary(holders: List<LinearLayout>, times: List<TextView>, noDataText: TextView) {
        // Without an activity there is no inflater, so nothing is bound at all.
        activity ?: return
        val inflater = activity.layoutInflater
        val trainingTypeCounts = trainingCalculator.trainingTypeCounts()
        val subjects = ArrayList<TypeCount>()
        for (name in trainingTypeCounts.keys) {
            val subject = TypeCount()
            subject.name = name
            subject.count = trainingTypeCounts[name]!!
            subjects.add(subject)
        }
        // Subtracting the counts sorts in descending order, so counts 2 and 5 put 5 first.
        subjects.sortWith(Comparator { subject1, subject2 -> subject2.count - subject1.count })
        noDataText.visibility = if (subjects.size == 0) View.VISIBLE else View.GONE
        // holders and times must each hold at least five items, because indices 0 to 4 are
        // accessed in both branches. A count of 3 is shown as " 3X".
        for (i in 0..4) {
            if (subjects.size > i) {
                holders[i].removeAllViews()
                val subject = subjects[i]
                val holderView = inflater.inflate(R.layout.type_training_holder, null)
                val nameTv = holderView.findViewById<TextView>(R.id.nameOfType)
                val abbTv = holderView.findViewById<TextView>(R.id.abbOfType)
                val type = TrainingType.getWithKey(subject.name!!)
                if (type != null) {
                    nameTv.text = type.getTranslated(activity)
                    abbTv.text = type.abbTranslated
                }
                holders[i].addView(holderView)
                times[i].text = " " + subject.count + "X"
            } else {
                holders[i].removeAllViews()
                times[i].text = ""
            }
        }
    }

    inner class TypeCount {
        var name: String? = null
        var count: Int = 0
    }
}
