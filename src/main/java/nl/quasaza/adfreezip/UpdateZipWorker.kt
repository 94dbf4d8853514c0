/*
 * Runs as a WorkManager job that rebuilds hosts.zip in a saved document tree once the existing
 * file is 23 hours old or missing. doWork registers a local cancel receiver, reads the saved URLs,
 * extra hosts and whitelist, and hands them to HostsFetchTask. The task reports back through
 * onDownloadProgress and onDownloadFinished, which both go through showNotification. Each
 * notification uses the same id, so every progress or result message replaces the one before it.
 */
package nl.quasaza.adfreezip

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.documentfile.provider.DocumentFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.hosts.DownloadListener
import app.hosts.DownloadResult
import app.hosts.HostsFetchTask
import java.util.Date

class UpdateZipWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams),
    DownloadListener {

    /**
     * Kept as a field so the cancel receiver can reach the running fetch; it stays null until the
     * task is built below.
     */
    private var downloadTask: HostsFetchTask? = null
    /**
     * Set before fetching so that formatProgress can relate progress to the number of saved URLs.
     */
    var urlCount = 0

    override fun doWork(): Result {
        // A broadcast that arrives before downloadTask is assigned finds null and cancels nothing.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("doWork", "UpdateZipWorker cancelled!")
                downloadTask?.cancel(true)
            }
        }
        val intentFilter = IntentFilter("com.example.adfreezip.CANCEL_DOWNLOAD")

        // Registered before either return, and each return path unregisters it first.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, intentFilter)

        val path = SharedPreferenceHelper.getSharedPreferenceString(applicationContext, SharedPreferenceHelper.KEY_SAVEPATH, Environment.getExternalStorageDirectory().toString())
        val fileName = "hosts.zip"
        // This is null when the tree cannot be opened or holds no hosts.zip.
        val file = DocumentFile.fromTreeUri(applicationContext, Uri.parse(path))?.findFile(fileName)
        val date = Date()
        // A missing file counts as modified at time 0, so diff is the whole epoch time and the
        // download runs. If the file was modified 10 hours ago, diff is 36,000,000 ms, which is
        // below 82,800,000, so the download is skipped.
        val diff = date.getTime() - (file?.lastModified() ?: 0)

        // Skip the download if the zip file was created or modified within the last 23 hours.
        if (diff < 82800 * 1000L) {
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver)
            return Result.success()
        }

        // Retrieve user preferences.
        var urls = SharedPreferenceHelper.getSharedPreferenceStringSet(applicationContext, SharedPreferenceHelper.KEY_URLS, null)
        // The size of the URL set becomes the denominator for the progress text.
        urlCount = urls.size
        var hostsFetchTask = HostsFetchTask(this, path, applicationContext)
        downloadTask = hostsFetchTask

        var extraHosts = SharedPreferenceHelper.getSharedPreferenceStringSet(applicationContext, SharedPreferenceHelper.KEY_EXTRA_HOSTS, emptySet()).toTypedArray()
        hostsFetchTask.extraHosts = extraHosts

        var whiteList = SharedPreferenceHelper.getSharedPreferenceStringSet(applicationContext, SharedPreferenceHelper.KEY_WHITELIST_HOSTS, emptySet()).toTypedArray()
        hostsFetchTask.addWhitelist(whiteList)

        // fetchHosts returns only when the fetch ends, so it blocks this worker thread. Any
        // progress it reports is queued on the main looper meanwhile.
        val result = hostsFetchTask.fetchHosts(*urls.toTypedArray())
        // Progress reaches onDownloadProgress through the main looper; the last notification goes
        // the same way, so that no progress still queued there replaces it.
        Handler(Looper.getMainLooper()).post {
            // A null result (cancelled, or no zip written) is treated as a cancelled download.
            if (result == null)
                showNotification("Zip file download cancelled.", "Zipfile not refreshed.", false, false)
            else
                showNotification("Zip file updated.", HostsFetchTask.formatResult(result), true, false)
        }

        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver)
        // Success is returned even after a cancel, so the next run simply checks the file age
        // again.
        return Result.success()
    }

    fun showNotification(title: String, text: String, expandable: Boolean, showCancel: Boolean) {
        var notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val id = "default"

        // Notification channels exist only from Android O on. Creating a channel whose id already
        // exists is allowed, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "ADFREEZIP"
            val description = "AdfreeZip auto update notifications"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(id, name, importance)
            mChannel.description = description
            notificationManager.createNotificationChannel(mChannel)
        }

        var builder = NotificationCompat.Builder(applicationContext, id)
            .apply {
                setSmallIcon(R.drawable.small_icon)
                setAutoCancel(true)

                setContentTitle(title)
                setContentText(text)
                if (expandable) {
                    setStyle(NotificationCompat.BigTextStyle()
                        .bigText(text))
                }
                if (showCancel) {
                    // The action string matches the filter that doWork's receiver listens for, but
                    // the intent targets CancelDownloadReceiver explicitly.
                    val cancelIntent = Intent(applicationContext, CancelDownloadReceiver::class.java)
                        .setAction("com.example.adfreezip.CANCEL_DOWNLOAD")
                    val cancelPendingIntent = PendingIntent.getBroadcast(applicationContext, 0, cancelIntent, 0)
                    this.addAction(
                        R.drawable.ic_action_create,
                        applicationContext.getString(R.string.cancel),
                        cancelPendingIntent
                    )
                }
            }
        // The fixed id 0 makes every call overwrite the single visible notification.
        notificationManager.notify(0, builder.build())
    }

    override fun onDownloadProgress(vararg values: Int?) {
        // This expects at least one value; an empty vararg would throw here.
        val status: Int? = values[0]
        // Status 5 gets no progress notification.
        if (status == null || status != 5) {
            showNotification("Updating zip file...", HostsFetchTask.formatProgress(arrayOf(*values), urlCount), false, true)
        }
    }

    override fun onDownloadFinished(result: DownloadResult) {
        // This replaces the last progress notification with the expandable result, which has no
        // cancel action.
        showNotification("Zip file updated.", HostsFetchTask.formatResult(result), true, false)
    }
}
