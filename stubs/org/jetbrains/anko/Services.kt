// Replacement for Anko's powerManager extension (Anko is not served): the PowerManager system service.
package org.jetbrains.anko

import android.content.Context
import android.os.PowerManager

val Context.powerManager: PowerManager
    get() = getSystemService(Context.POWER_SERVICE) as PowerManager
