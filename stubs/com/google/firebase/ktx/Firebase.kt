// Stand-in for Firebase's older Kotlin entry object (Firebase is not served here), which the products extend.
package com.google.firebase.ktx

object Firebase
