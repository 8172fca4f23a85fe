/*
 * Tests the horse energy screen for a newly signed-in user whose active horse has one training.
 * The shown megajoules must equal HorseEnergyModel's feed plus daily feed for the horse's weight,
 * follow a weight entered in the dialog, and that weight must reach the horse's document once the
 * screen is left. On another rider's horse, the type and tools-weight fields open no dialog, and a
 * rider weight of zero leaves the shown value as it was. open sets up the user, cache, active
 * horse and saved training before it builds the activity.
 */
package horse.schvung.equilab.energy

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.horse.HorseEnergyModel
import app.lannetro.TrainingRepository
import app.lannetro.format
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.WeightUnit
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.DataCache
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import training.Training
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EnergyActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(training: Training, owner: String?): Pair<Horse, EnergyActivity> {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        // Account creation is not awaited here; idling lets it finish before currentUser is read.
        auth.createUserWithEmailAndPassword("energy-${UUID.randomUUID()}@example.com", "secret123")
        idle()
        val uid = auth.currentUser!!.uid
        // A null owner makes the signed-in user the owner; the second test passes another id.
        val horse = Horse(id = "horse-$uid", ownerId = owner ?: uid, trainings = hashMapOf(training.id to true))
        DataCache.getInstance().saveUserData(UserData(id = uid, horses = hashMapOf(horse.id to true)))
        ActiveHorseHandler.setActiveHorse(horse)
        TrainingRepository().saveTraining(training)
        return horse to Robolectric.buildActivity(EnergyActivity::class.java).setup().get()
    }

    @Test fun theHorsesEnergyFollowsItsTrainingsAndTheWeightEntered() {
        val training = Training(id = "energy-${UUID.randomUUID()}", date = Timestamp.now(), horseEnergyMj = 14.0)
        val (horse, activity) = open(training, null)
        val mj = activity.findViewById<TextView>(R.id.valueMJ)
        // Recomputes the expected text with the same model and one decimal; only the weight
        // varies, the other arguments stay fixed.
        fun shown(weight: Double) = HorseEnergyModel(weight, 70.0, 30.0, false, false, 50)
            .apply { updateDailyEnergy(arrayListOf(training)) }.values.let { (it.feed + it.dailyFeed).format(1) }
        assertEquals(shown(600.0), mj.text.toString())

        activity.findViewById<TextView>(R.id.valueHorseWeight).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.text)!!.setText("900")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // 900 is read in the chosen weight unit and converted to SI, so the check holds for
        // whichever unit is chosen.
        val weight = WeightUnit.chosen().convertToSI(900)
        assertEquals(shown(weight), mj.text.toString())

        // Leaving through the back button is what writes the weight; the document is read
        // afterwards, and idle lets the success listener run.
        activity.findViewById<android.view.View>(R.id.backButtonEnergy).performClick()
        idle()
        var saved: Horse? = null
        Horse.documentRef(horse.id).get().addOnSuccessListener { saved = it.toObject(Horse::class.java) }
        idle()
        assertEquals(weight, saved!!.weight!!, 1e-9)
    }

    @Test fun anotherRidersHorseKeepsItsTypeAndAZeroWeightChangesNothing() {
        val (_, activity) = open(Training(id = "energy-${UUID.randomUUID()}", date = Timestamp.now()), "someone-else")
        // The latest dialog before the clicks; if it is unchanged afterwards, neither click opened
        // a dialog.
        val before = ShadowDialog.getLatestDialog()
        activity.findViewById<TextView>(R.id.valueHorseType).performClick()
        activity.findViewById<TextView>(R.id.valueToolsWeight).performClick()
        assertEquals(before, ShadowDialog.getLatestDialog())

        val rider = activity.findViewById<TextView>(R.id.valueRiderWeight)
        val shown = rider.text.toString()
        rider.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.text)!!.setText("0")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // A rider weight of 0 is ignored, so the text stays as before.
        assertEquals(shown, rider.text.toString())
    }
}
