/*
 * Declares a FileProvider subclass that adds nothing to FileProvider itself.
 */
package com.brabenor.prochatter

import androidx.core.content.FileProvider

class InstagramFileProvider : FileProvider() {

}
