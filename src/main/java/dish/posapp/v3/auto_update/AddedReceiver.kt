/*
 * Launches an app right after it has been installed. It handles the package-added broadcast, and
 * AutoUpdatePlugin registers it on the activity while one is attached.
 */
package dish.posapp.v3.auto_update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class AddedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_PACKAGE_ADDED -> {
                // The broadcast's data is a package URI, and dropping its scheme prefix leaves the
                // bare package name, so "package:a.b" becomes "a.b".
                val launchIntent = context.packageManager
                    .getLaunchIntentForPackage(
                        intent.data.toString().replaceFirst("package:", "")
                    )
                // The result is null if the package has no launchable activity, and then nothing
                // is started.
                launchIntent?.let {
                    it.addCategory(Intent.CATEGORY_DEFAULT)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        it.addCategory(Intent.CATEGORY_LAUNCHER)
                    }
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    context.startActivity(it)
                }
            }
        }
    }
}
