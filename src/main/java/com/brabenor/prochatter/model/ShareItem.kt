/*
 * Share target with a display name plus its enabled and disabled drawable resource ids.
 */
package com.brabenor.prochatter.model

data class ShareItem (val name: String = "",
                 val drawableId: Int = 0,
                 val disabledDrawableId: Int = 0
)
