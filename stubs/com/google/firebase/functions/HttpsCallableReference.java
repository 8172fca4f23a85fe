// Stand-in for Cloud Functions for Firebase's callable (the app's server functions, not served here): each
// function the app calls answers here from what it is sent and the in-memory Firestore. Store purchases
// are not checked here, so the premium functions answer unpaid.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches each call by function name once the caller's uid is found, and answers on the spot
 * instead of sending the request to a server. Failures come back as plain FirebaseExceptions with
 * the error code inside the message text. The real library gives a FirebaseFunctionsException
 * whose getCode() returns the code.
 */
public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        Map<?, ?> params = data instanceof Map ? (Map<?, ?>) data : Collections.emptyMap();
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) return Tasks.forException(new FirebaseException("UNAUTHENTICATED"));
        switch (name) {
            case "getPremiumState":
                HashMap<String, Object> state = new HashMap<>();
                state.put("hasPremium", false);
                state.put("eligibleForTrial", false);
                return Tasks.forResult(new HttpsCallableResult(state));
            case "getTokenWithLatestExpiry":
                return Tasks.forResult(new HttpsCallableResult(new HashMap<String, Object>()));
            case "addOrRemoveCorider":
                return addOrRemoveCorider(params);
            case "exportTrainingsToCSV":
                try {
                    return exportTrainingsToCsv(params, uid);
                } catch (RuntimeException e) {
                    return Tasks.forException(new FirebaseException("INVALID_ARGUMENT: " + e.getMessage()));
                }
            default:
                return Tasks.forException(new FirebaseException("NOT_FOUND: " + name));
        }
    }

    /** The co-rider's user and profile documents list the horse, or no longer list it when isRemove is true. */
    private Task<HttpsCallableResult> addOrRemoveCorider(Map<?, ?> params) {
        Object corider = params.get("coriderId");
        Object horse = params.get("horseId");
        if (!(corider instanceof String) || !(horse instanceof String)) return Tasks.forException(new FirebaseException("INVALID_ARGUMENT"));
        Object value = Boolean.TRUE.equals(params.get("isRemove")) ? FieldValue.delete() : true;
        Map<String, Object> change = Collections.singletonMap("horses", Collections.singletonMap(horse, value));
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.batch()
                .set(db.collection("users").document((String) corider), change, SetOptions.merge())
                .set(db.collection("profiles").document((String) corider), change, SetOptions.merge())
                .commit();
        return Tasks.forResult(new HttpsCallableResult(null));
    }

    /** The caller's trainings between the ISO dates sent, of the horse sent if any, one CSV line each, dates in the caller's UTC offset. */
    private Task<HttpsCallableResult> exportTrainingsToCsv(Map<?, ?> params, String uid) {
        Query query = FirebaseFirestore.getInstance().collection("trainings").whereEqualTo("user", uid);
        if (params.get("horseId") != null) query = query.whereEqualTo("horse", params.get("horseId"));
        if (params.get("startDate") != null) query = query.whereGreaterThanOrEqualTo("date", new Timestamp(Date.from(Instant.parse((String) params.get("startDate")))));
        if (params.get("endDate") != null) query = query.whereLessThanOrEqualTo("date", new Timestamp(Date.from(Instant.parse((String) params.get("endDate")))));
        QuerySnapshot trainings = query.orderBy("date").get().getResult();
        int offset = params.get("utcOffset") instanceof Number ? ((Number) params.get("utcOffset")).intValue() : 0;
        StringBuilder csv = new StringBuilder("date,horse,duration,distance\n");
        for (DocumentSnapshot training : trainings.getDocuments()) {
            csv.append(training.getTimestamp("date").toDate().toInstant().atOffset(ZoneOffset.ofHours(offset)).toLocalDateTime())
                    .append(',').append(training.getString("horse") == null ? "" : training.getString("horse"))
                    .append(',').append(training.get("total.time") == null ? "" : training.get("total.time"))
                    .append(',').append(training.get("total.distance") == null ? "" : training.get("total.distance"))
                    .append('\n');
        }
        return Tasks.forResult(new HttpsCallableResult(csv.toString()));
    }
}
