/*
 * Relays the notification's cancel to the app's local broadcasts so the running worker hears it.
 * Only the action is copied; the intent's extras and data are dropped.
 */
package nl.quasaza.adfreezip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Target of the Cancel action on UpdateZipWorker's progress notification: hands the cancel on
 * as the local broadcast that the worker registered for.
 */
class CancelDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(intent.action))
    }
}
