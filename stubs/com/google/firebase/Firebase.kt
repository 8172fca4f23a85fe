// Stand-in for Firebase's Kotlin entry object (Firebase is not served here), which the products extend.
package com.google.firebase

object Firebase
