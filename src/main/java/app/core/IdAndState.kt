/*
 * Pairs a string id with an integer state code and gives the pair value equality, so two instances
 * with the same id and code compare equal and hash alike.
 */
package app.core

import androidx.media3.extractor.text.webvtt.a_2
import app.state.OutputDeviceChecker

/**
 * A simple class to hold ID and state
 */
class IdAndState {
    @JvmField
    var idValue: String? = null

    @JvmField
    var stateCode: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is IdAndState) {
                if (idValue == other.idValue && stateCode == other.stateCode) {
                    return true
                }
            }
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // idValue must be set before hashing, because the non-null assertion throws on null.
        val hash = idValue!!.hashCode() * 31
        return OutputDeviceChecker.stateHash(stateCode) + hash
    }

    override fun toString(): String {
        return "IdAndState(id=" + idValue + ", state=" + a_2.C(stateCode) + ")"
    }
}
