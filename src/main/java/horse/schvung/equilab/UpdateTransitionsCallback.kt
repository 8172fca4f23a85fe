package horse.schvung.equilab

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.google.firebase.firestore.FirebaseFirestore

class UpdateTransitionsCallback(
    private val trainingId: String,
    private val promise: Promise?,
) : (HashMap<String, HashMap<String, Int>>) -> Unit {
    override fun invoke(transitions: HashMap<String, HashMap<String, Int>>) {
        // Firestore's update fails when the document is missing; as the write isn't awaited, the
        // promise resolves anyway.
        val docRef = FirebaseFirestore.getInstance().collection("trainings").document(trainingId)
        // The promise is resolved right away, without waiting for the write to finish
        docRef.update("transitionData", transitions)
        promise?.resolve(Arguments.makeNativeMap(transitions))
    }
}
