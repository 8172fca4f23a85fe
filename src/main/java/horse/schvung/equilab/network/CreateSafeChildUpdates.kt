/*
 * Builds plain key-value maps from Horse and UserData objects so that only a fixed set of named
 * fields goes into a write. putHorseFields fills a map the caller supplies, while
 * createUserDataMap returns a new map that also carries device details read at the moment of the
 * call.
 */
package horse.schvung.equilab.network

import com.google.firebase.Timestamp
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.UserData
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class CreateSafeChildUpdates {

    /**
     * Writes twelve fixed keys into the given map, overwriting entries with those keys and leaving
     * other keys untouched; null fields are stored as null entries rather than skipped.
     */
    fun putHorseFields(horse: Horse, childUpdates: MutableMap<String, Any?>) {
        childUpdates["name"] = horse.name
        childUpdates["nickname"] = horse.nickname
        childUpdates["note"] = horse.note
        childUpdates["birthDate"] = horse.birthDate
        childUpdates["horseBreed"] = horse.horseBreed
        childUpdates["sharedHorse"] = horse.sharedHorse
        childUpdates["weight"] = horse.weight
        childUpdates["toolWeight"] = horse.toolWeight
        childUpdates["type"] = horse.type
        childUpdates["discipline"] = horse.discipline
        childUpdates["category"] = horse.category
        childUpdates["stableId"] = horse.stableId
    }

    fun createUserDataMap(userData: UserData): MutableMap<String, Any?> {
        val data = HashMap<String, Any?>()
        data["firstName"] = userData.firstName
        data["lastName"] = userData.lastName
        data["gender"] = userData.gender
        data["weight"] = userData.weight
        data["updatedAt"] = userData.updatedAt
        // lastPlatform, timezoneOffset, lastSeenAt and deviceLanguage come from the running device
        // and clock, not from userData.
        data["lastPlatform"] = "Android"
        // Offset from UTC in seconds as a Double, daylight saving included; a zone at UTC+1 during
        // summer time gives (3600000 + 3600000) / 1000.0 = 7200.0.
        data["timezoneOffset"] = Calendar.getInstance().let { (it.get(Calendar.DST_OFFSET) + it.get(Calendar.ZONE_OFFSET)) / 1000.0 }
        data["lastSeenAt"] = Timestamp.now()
        data["deviceLanguage"] = Locale.getDefault().language
        data["city"] = userData.city
        data["county"] = userData.county
        data["state"] = userData.state
        data["country"] = userData.country
        data["countryCode"] = userData.countryCode
        data["language"] = userData.language
        data["bio"] = userData.bio
        data["userSubmittedCity"] = userData.userSubmittedCity
        data["discipline"] = userData.discipline
        return data
    }
}
