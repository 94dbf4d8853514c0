/*
 * Drives MainActivity through AppHarness against a one-list loopback server. WorkManager is
 * started before each test and reset after, because createZip schedules real unique work.
 * scheduled reads back what was enqueued under WORK_NAME.
 */
package nl.quasaza.adfreezip

import android.app.Activity
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The second line matches the whitelist that the first test types.
     */
    private val server = AppHarness.serve(mapOf("/list" to "127.0.0.1 ads.example.com\n0.0.0.0 x.ads.net\n"))
    private val url = AppHarness.baseUrl(server) + "/list"

    @Before
    fun start() = AppHarness.startWorkManager()

    @After
    fun stop() {
        AppHarness.stopWorkManager()
        server.stop(0)
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * get blocks until WorkManager answers with the work under that name.
     */
    private fun scheduled() = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(MainActivity.WORK_NAME).get()

    @Test
    fun createZipBuildsTheZipKeepsTheSettingsAndSchedulesTheRebuild() {
        val (dir, tree) = AppHarness.newFolder()
        val activity = launch()
        AppHarness.createZip(activity, tree, url, "*.ads.net", "extra.example.org")

        AppHarness.idleUntil { activity.text(R.id.status).contains("lines read") }
        // One line is skipped because x.ads.net matches *.ads.net. Under 1 KB read shows as 0 KB.
        assertTrue(activity.text(R.id.status).startsWith("0 KB read, 2 lines read, 1 lines skipped."))
        // Both localhost lines appear, although the served list has none.
        assertEquals(
            setOf("127.0.0.1\tlocalhost", "::1\tlocalhost", "0.0.0.0\tads.example.com", "0.0.0.0\textra.example.org"),
            AppHarness.hostsIn(File(dir, "hosts.zip"))
        )

        // A second launch shows that the fields and folder are reloaded from preferences.
        val again = launch()
        assertEquals(url, again.text(R.id.urls))
        assertEquals("*.ads.net", again.text(R.id.whitelist))
        assertEquals("extra.example.org", again.text(R.id.extra_hosts))
        assertEquals(tree.toString(), again.text(R.id.folder))
        // The rebuild waits a day, so it is still ENQUEUED.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), scheduled().map { it.state })
    }

    @Test
    fun createZipWithNoFolderStartsNothing() {
        val activity = launch()
        activity.findViewById<TextView>(R.id.urls)!!.text = url
        activity.findViewById<TextView>(R.id.create_zip)!!.performClick()
        // One pass of the looper, so anything started would have begun.
        AppHarness.idleUntil { true }
        assertEquals(activity.getString(R.string.no_folder), activity.text(R.id.status))
        // Nothing is scheduled, because createZip returns before enqueueing.
        assertEquals(listOf<WorkInfo>(), scheduled())
    }
}
