// Stand-in for AndroidX AppCompat's AppCompatActivity, served only as an AAR that this Maven build can't use: a plain Activity.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
