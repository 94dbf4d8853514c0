/*
 * Runs UpdateZipWorker through WorkManager after storing settings as MainActivity would. It checks
 * the rebuilt zip and the notifications the worker posts, that a second run soon after leaves a
 * fresh zip alone, and that the notification's Cancel action stops a slow download before anything
 * is written. WorkManager is started before each test and reset after it.
 */
package nl.quasaza.adfreezip

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateZipWorkerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * The shadow records every posted notification, so tests can read titles, texts and actions.
     */
    private val notifications = shadowOf(notificationManager)

    @Before
    fun start() = AppHarness.startWorkManager()

    @After
    fun stop() = AppHarness.stopWorkManager()

    /** Stores the settings as the main screen does. */
    private fun settings(tree: Uri, vararg urls: String) {
        SharedPreferenceHelper.setSharedPreferenceString(context, SharedPreferenceHelper.KEY_SAVEPATH, tree.toString())
        SharedPreferenceHelper.setSharedPreferenceStringSet(context, SharedPreferenceHelper.KEY_URLS, urls.toSet())
        SharedPreferenceHelper.setSharedPreferenceStringSet(context, SharedPreferenceHelper.KEY_WHITELIST_HOSTS, setOf("*.ads.net"))
        SharedPreferenceHelper.setSharedPreferenceStringSet(context, SharedPreferenceHelper.KEY_EXTRA_HOSTS, setOf("extra.example.org"))
    }

    /** Runs the worker through WorkManager, doing [whileRunning] once it is enqueued. */
    private fun runWorker(whileRunning: () -> Unit = {}): WorkInfo.State {
        // A one-time request runs at once, unlike the daily schedule.
        val request = OneTimeWorkRequest.Builder(UpdateZipWorker::class.java).build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)
        // Runs before the looper is idled, so the worker may still be mid-run.
        whileRunning()
        val state = { workManager.getWorkInfoById(request.id).get()!!.state }
        // isFinished covers SUCCEEDED, FAILED and CANCELLED.
        AppHarness.idleUntil { state().isFinished }
        return state()
    }

    private fun last(): Notification = notifications.allNotifications.last()

    @Test
    fun rebuildsTheZipAndSkipsWhileItIsFresh() {
        val server = AppHarness.serve(mapOf("/list" to "127.0.0.1 ads.example.com\n0.0.0.0 x.ads.net\n"))
        val (dir, tree) = AppHarness.newFolder()
        settings(tree, AppHarness.baseUrl(server) + "/list")

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        // The server is stopped here, so the second run can pass only if it downloads nothing.
        server.stop(0)
        val zip = File(dir, "hosts.zip")
        assertEquals(
            setOf("127.0.0.1\tlocalhost", "::1\tlocalhost", "0.0.0.0\tads.example.com", "0.0.0.0\textra.example.org"),
            AppHarness.hostsIn(zip)
        )
        assertEquals("Zip file updated.", last().extras.getString(Notification.EXTRA_TITLE))
        val text = last().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
        // The two hosts are ads.example.com and the extra host; x.ads.net is whitelisted.
        assertTrue(text, text.startsWith("0 KB read, 2 lines read, 1 lines skipped.\nhosts file: 0 KB, 2 hosts."))

        // Cleared so that only the second run's notifications are seen.
        notificationManager.cancelAll()
        val written = zip.lastModified()
        // Right after a rebuild the zip counts as fresh: there is no notification and the file is
        // untouched.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertEquals(listOf<String>(), notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) + it.extras.getCharSequence(Notification.EXTRA_TEXT) })
        assertEquals(written, zip.lastModified())
        // false means no receiver is registered, so the worker has let go of its cancel receiver.
        assertFalse(LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.example.adfreezip.CANCEL_DOWNLOAD")))
    }

    @Test
    fun cancelActionStopsTheRebuildBeforeTheZipIsWritten() {
        // sent opens once part of the body is out. release holds the response open until the
        // cancel has been sent.
        val sent = CountDownLatch(1)
        val release = CountDownLatch(1)
        val server = AppHarness.serve(mapOf())
        server.createContext("/slow") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { out ->
                out.write((1..1500).joinToString("") { "0.0.0.0 host$it.example\n" }.toByteArray())
                out.flush()
                sent.countDown()
                release.await(30, TimeUnit.SECONDS)
                out.write((1501..2100).joinToString("") { "0.0.0.0 host$it.example\n" }.toByteArray())
            }
        }
        val (dir, tree) = AppHarness.newFolder()
        settings(tree, AppHarness.baseUrl(server) + "/slow")

        val state = runWorker {
            // Waits until part of the list has arrived and the progress notification is up.
            AppHarness.idleUntil { sent.count == 0L && notifications.allNotifications.isNotEmpty() }
            val progress = last()
            assertEquals("Updating zip file...", progress.extras.getString(Notification.EXTRA_TITLE))
            // The single action is Cancel. Its intent reaches CancelDownloadReceiver, and the next
            // idle delivers the relayed broadcast.
            progress.actions.single().actionIntent.send()
            AppHarness.idleUntil { true }
            // The rest of the body is let through only after the cancel.
            release.countDown()
        }
        server.stop(0)
        // A cancelled rebuild still ends SUCCEEDED, not CANCELLED.
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        assertEquals("Zip file download cancelled.", last().extras.getString(Notification.EXTRA_TITLE))
        assertFalse(File(dir, "hosts.zip").exists())
    }
}
