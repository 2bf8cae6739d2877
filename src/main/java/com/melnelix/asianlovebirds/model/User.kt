/*
 * Profile data for one user, with every field stored as a string, made Parcelable so it can be put
 * into an Intent or Bundle.
 */
package com.melnelix.asianlovebirds.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class User (val name:String,  val nickname:String, val aboutMe:String, val age:String, val country:String,
            val email:String, val profileImageUrl:String, val sex:String, val active: String,
            val profile_pic1:String, val profile_pic2:String, val profile_pic3:String, val profile_pic4:String, val profile_pic5:String,
            val profile_pic6:String) : Parcelable{
    /**
     * No-argument form sets all fifteen fields to empty strings.
     */
    constructor(): this("", "", "", "", "", "",  "" ,"", "", "" , "",
        "", "", "", "")
}
