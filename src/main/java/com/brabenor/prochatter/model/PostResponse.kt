/*
 * Post result that can be passed through an Android Parcel. writeToParcel and CREATOR must handle
 * the three fields in the same order.
 */
package com.brabenor.prochatter.model

import android.os.Parcel
import android.os.Parcelable

data class PostResponse(
    val isSuccess: Boolean,
    val id: String,
    val message: String?
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A Parcel has no boolean writer here, so true is stored as 1 and false as 0.
        parcel.writeInt(if (isSuccess) 1 else 0)
        parcel.writeString(id)
        parcel.writeString(message)
    }

    companion object CREATOR : Parcelable.Creator<PostResponse> {
        /**
         * The reads follow the write order. The !! holds because id is a non-null field when it is
         * written; message may come back null.
         */
        override fun createFromParcel(parcel: Parcel) = PostResponse(
            parcel.readInt() != 0,
            parcel.readString()!!,
            parcel.readString()
        )

        override fun newArray(size: Int): Array<PostResponse?> {
            return arrayOfNulls(size)
        }
    }
}
