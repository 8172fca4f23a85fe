package app.lannetro

import com.google.firebase.Timestamp
import elrelio.Gait
import training.Training
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class TrainingMapper {
    // Summary fields identifying a training, its privacy and its owner.
    fun toDocumentFields(training: Training): Map<String, Any> {
        // createdAt and date both take training.date, updatedAt is the time of this call, and a
        // null privacy or user becomes an empty string so no value is null.
        return mapOf(
            "createdAt" to training.date,
            "date" to training.date,
            "trainingId" to training.id,
            "privacy" to (training.privacy ?: ""),
            "updatedAt" to Timestamp(Date()),
            "userId" to (training.user ?: ""),
        )
    }

    // Full training document: totals, per-gait data, media and calendar fields.
    fun toMap(training: Training): Map<String, Any?> {
        val data = mutableMapOf<String, Any?>()

        val totalData = mutableMapOf(
            "time" to training.total.time,
            "counter" to training.total.counter,
            "distance" to training.total.distance,
            "pace" to training.total.pace,
            "leftTurnsDuration" to training.total.leftTurnsDuration,
            "rightTurnsDuration" to training.total.rightTurnsDuration
        )
        data["total"] = totalData

        if (training.transitionData.isNotEmpty()) {
            // The transitions key is left out entirely when there is no transition data.
            data["transitions"] = training.transitionData
        }

        val typesData = linkedMapOf<String, Boolean>()
        // Only the keys of trainingTypes are kept, each mapped to true; a null or empty
        // trainingTypes still writes an empty map.
        training.trainingTypes?.forEach { (typeId, _) ->
            typesData[typeId] = true
        }
        data["trainingTypes"] = typesData

        // One entry per gait from Gait.movingGaits(true), keyed by the gait's toString().
        Gait.movingGaits(true).forEach { gait ->
            val gaitMVA = training.gaitData(gait)
            // Unlike the totals, each gait entry also carries stride and beat.
            val trainingDetails = mapOf(
                "time" to gaitMVA.time,
                "counter" to gaitMVA.counter,
                "distance" to gaitMVA.distance,
                "pace" to gaitMVA.pace,
                "stride" to gaitMVA.stride,
                "beat" to gaitMVA.beat,
                "leftTurnsDuration" to gaitMVA.leftTurnsDuration,
                "rightTurnsDuration" to gaitMVA.rightTurnsDuration
            )
            data[gait.toString()] = trainingDetails
        }

        // The literal 'Z' only holds because the zone is set to UTC on the next line; an instant
        // of 14:05:00.250 UTC gives a time part of T14:05:00.250Z.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

        val trainingDate = dateFormat.format(training.date.toDate())

        val registrationMap: MutableMap<String, Any?> = mutableMapOf()
        registrationMap["id"] = training.id
        registrationMap["startsAt"] = trainingDate
        registrationMap["date"] = trainingDate
        registrationMap["updatedAt"] = trainingDate
        registrationMap["trainingId"] = training.id
        registrationMap["note"] = training.writtenText ?: ""
        training.trainingTypes?.let {
            // Only the first key in trainingTypes' iteration order is stored, as a single value;
            // with no types the key is absent.
            if (it.size > 0) registrationMap["trainingTypeIds"] = it.keys.iterator().next()
        }
        registrationMap["horseId"] = training.horse ?: ""
        registrationMap["userId"] = training.user ?: ""

        registrationMap["training"] = data
        registrationMap["images"] = training.images
        val videosData = HashMap<String, Any?>()
        // Each video becomes a map of five fields under its own key; no other video property is
        // written.
        training.videos.forEach { (key, video) ->
            videosData[key] = mapOf(
                "videoUrl" to video.videoUrl,
                "userId" to video.userId,
                "addedAt" to video.addedAt,
                "duration" to video.duration,
                "takenAt" to video.takenAt
            )
        }
        registrationMap["videos"] = videosData
        // Absent calendar values become empty strings rather than nulls.
        registrationMap["calendarRecurringId"] = training.calendarRecurringId ?: ""
        registrationMap["calendarItem"] = training.calendarItem ?: ""

        return registrationMap
    }
}
