/*
 * Shows a list of disciplines, lets the user pick one and returns the pick to the calling activity
 * under the extra key "Discipline" with result code 1513. The current choice comes in through the
 * "PreValue" extra, and the matching row is drawn bold. Back and the toolbar up arrow return the
 * activity's selectedDiscipline. Tapping a row returns the adapter's own selectedDiscipline, which
 * is set to the tapped name. After any of these the activity finishes.
 */
package horse.schvung.equilab.trainingComparator

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import butterknife.ButterKnife
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.Discipline

class TrainingComparatorChooser : AppCompatActivity() {
    /**
     * Starts as a single space and is replaced by the "PreValue" extra in onCreate. Row taps never
     * change it, because the adapter keeps its own field of the same name.
     */
    var selectedDiscipline = " "
    /**
     * Result code passed to setResult on all three exit paths: back, up and row tap.
     */
    private val resultCode = 1513

    /**
     * Returns the activity's current choice, which is still the "PreValue" value, before closing.
     */
    override fun onBackPressed() {
        val dataIntent = Intent()
        val bnd = Bundle()
        bnd.putString("Discipline", selectedDiscipline)
        dataIntent.putExtras(bnd)

        setResult(resultCode, dataIntent)
        finish()
        super.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_training_comparator_menu)
        ButterKnife.bind(this)
        applyStatusBarStyle()

        setSupportActionBar(findViewById<View>(R.id.compareToolbar) as Toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setTitle(R.string.ride_comparator_feature_name)
        }

        val receivedIntent = this.intent
        // Without the extra, onCreate stops here. The toolbar is set up, but no adapter is
        // attached, so the list stays empty and back or up return the initial single space.
        val oldDiscipline = receivedIntent.getStringExtra("PreValue") ?: return


        selectedDiscipline = oldDiscipline
        val listValue = ArrayList<String>()

        // These disciplines are left out; every other constant of Discipline.values() is shown, in
        // that order.
        val removeFromList = listOf(
            Discipline.HORSEBALL,
            Discipline.HARNESS_RACING,
            Discipline.VAULTING,
            Discipline.POLO,
            Discipline.COMBINED_DRIVING,
            Discipline.ICELANDIC_RACING,
            Discipline.TRAIL_RIDING,
            Discipline.HUNTING
        )

        for(type in Discipline.values()) {
            if (type in removeFromList) continue
            // Stores the enum name, not the translated label. getView turns it back into a
            // Discipline with valueOf, so only exact constant names may go in this list.
            listValue.add(type.name)
        }

        val adapter = DisciplineAdapter(
            this, listValue, selectedDiscipline
        )
        val listView = findViewById<View>(R.id.list_View) as ListView
        listView.adapter = adapter
    }

    override fun onSupportNavigateUp(): Boolean {
        val dataIntent = Intent()
        val bnd = Bundle()
        bnd.putString("Discipline", selectedDiscipline)
        dataIntent.putExtras(bnd)

        setResult(resultCode, dataIntent)
        finish()
        return true
    }

    private fun applyStatusBarStyle() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorBlueGray)
    }

    /**
     * Each row shows the translated discipline, and a tap on a row ends the activity with that
     * discipline.
     */
    inner class DisciplineAdapter(context: Context, labels: MutableList<String>, prechoice: String) :
        ArrayAdapter<String>(context, R.layout.listitem_profile_admin, labels) {


        /**
         * Shadows the activity's property, so inside the adapter, including onItemClicked, this
         * name refers to the adapter's copy. It starts at prechoice so the preselected row is
         * bold.
         */
        var selectedDiscipline = prechoice
        private var selectedView: View? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Inflates a fresh row on every call and does not reuse convertView.
            val item = this@TrainingComparatorChooser.layoutInflater.inflate(R.layout.list_item_training_comparator, parent, false)
            val text1 = item.findViewById<View>(R.id.text1) as TextView
            val curDiscipline = Discipline.valueOf(this.getItem(position)!!)
            text1.text = curDiscipline.translated

            Log.i("TrainingComparator", "Item: ${this.getItem(position)}")
            if (this.selectedDiscipline == curDiscipline.name) text1.setTypeface(null, Typeface.BOLD)
            // This tag, keyed by R.id.text1, carries the enum name to onItemClicked, which reads
            // it back with the same key.
            item.setTag(R.id.text1, curDiscipline.name)

            notifyDataSetChanged()

            item.setOnClickListener { view ->
                onItemClicked(
                    R.id.text1,
                    view
                ) }

            return item
        }

        private fun onItemClicked(key: Int, item: View) {
            val discipline = item.getTag(key) as String
            selectedDiscipline = discipline

            // Only a row tapped earlier through this method is recorded. On the first tap
            // selectedView is null, and a row made bold by getView is not reset here.
            if(selectedView != null){
                selectedView!!.setBackgroundColor(resources.getColor(R.color.colorBlueGray, null))
            }

            val togTypeActive = item.findViewById<View>(R.id.text1) as TextView
            togTypeActive.setTypeface(null, Typeface.BOLD)
            selectedView = item

            notifyDataSetChanged()

            // Built from the adapter's selectedDiscipline, which now holds the tapped name.
            val dataIntent = Intent()
            val bnd = Bundle()
            bnd.putString("Discipline", selectedDiscipline)
            dataIntent.putExtras(bnd)

            setResult(resultCode, dataIntent)
            finish()
        }
    }

}
