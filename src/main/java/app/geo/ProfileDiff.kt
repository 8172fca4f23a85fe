/*
 * Compares two snapshots of a user profile field by field and lists the names of the fields that
 * differ, in a fixed order.
 */
package app.geo

import app.lannetro.CrashReporter
import horse.schvung.equilab.models.UserData

fun CrashReporter.changedFields(userData: UserData, prevUserData: UserData): List<String> {
    return buildList {
        if (prevUserData.picture != userData.picture) add("picture")
        if (prevUserData.firstName != userData.firstName) add("firstName")
        if (prevUserData.lastName != userData.lastName) add("lastName")
        if (prevUserData.bio != userData.bio) add("bio")
        // The name reported for this field is "city", not the property's own name.
        if (prevUserData.userSubmittedCity != userData.userSubmittedCity) add("city")
        if (prevUserData.discipline != userData.discipline) add("discipline")
        if (prevUserData.gender != userData.gender) add("gender")
        if (prevUserData.weight != userData.weight) add("weight")
    }

}
