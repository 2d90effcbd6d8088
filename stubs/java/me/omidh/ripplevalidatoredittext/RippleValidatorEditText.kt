/*
 * Stand-in for RippleValidatorEditText (me.omidh:ripplevalidatoredittext), which no public registry
 * serves: an EditText that checks its text with the validators added to it and shows the first
 * failing one's message as its error. Only the members the app calls.
 */
package me.omidh.ripplevalidatoredittext

import android.content.Context
import android.util.AttributeSet
import android.util.Patterns
import android.widget.EditText

abstract class RVEValidator(val errorMessage: String) {
    abstract fun isValid(text: String): Boolean
}

object RVEValidatorFactory {
    private const val TYPE_EMAIL = 1
    private const val TYPE_NOT_EMPTY = 2

    /** type 1: an e-mail address; type 2: not empty. */
    @JvmStatic
    fun getValidator(type: Int, errorMessage: String, argument: String?): RVEValidator = when (type) {
        TYPE_EMAIL -> object : RVEValidator(errorMessage) {
            override fun isValid(text: String) = Patterns.EMAIL_ADDRESS.matcher(text).matches()
        }
        TYPE_NOT_EMPTY -> object : RVEValidator(errorMessage) {
            override fun isValid(text: String) = text.isNotEmpty()
        }
        else -> throw IllegalArgumentException("Unknown validator type $type")
    }
}

class RippleValidatorEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
    private val validators = mutableListOf<RVEValidator>()

    fun addValidator(vararg validator: RVEValidator) {
        validators.addAll(validator)
    }

    /** Checks every validator in order; the first that fails sets its message as the error, unless quiet. */
    fun isValid(quiet: Boolean): Boolean {
        val failed = validators.firstOrNull { !it.isValid(text.toString()) }
        if (!quiet) error = failed?.errorMessage
        return failed == null
    }
}
