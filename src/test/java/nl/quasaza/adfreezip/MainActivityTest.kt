package nl.quasaza.adfreezip

import android.app.Activity
import android.content.Intent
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
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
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

    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id)!!.setText(text)

    private fun scheduled() = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(MainActivity.WORK_NAME).get()

    @Test
    fun createZipBuildsTheZipKeepsTheSettingsAndSchedulesTheRebuild() {
        val (dir, tree) = AppHarness.newFolder()
        val activity = launch()
        activity.type(R.id.urls, url)
        activity.type(R.id.whitelist, "*.ads.net")
        activity.type(R.id.extra_hosts, "extra.example.org")
        activity.findViewById<TextView>(R.id.choose_folder)!!.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        activity.findViewById<TextView>(R.id.create_zip)!!.performClick()

        AppHarness.idleUntil { activity.text(R.id.status).contains("lines read") }
        assertTrue(activity.text(R.id.status).startsWith("0 KB read, 2 lines read, 1 lines skipped."))
        val hosts = AppHarness.entries(File(dir, "hosts.zip")).getValue("hosts").lines().toSet()
        assertEquals(setOf("127.0.0.1\tlocalhost", "::1\tlocalhost", "0.0.0.0\tads.example.com", "0.0.0.0\textra.example.org", ""), hosts)

        val again = launch()
        assertEquals(url, again.text(R.id.urls))
        assertEquals("*.ads.net", again.text(R.id.whitelist))
        assertEquals("extra.example.org", again.text(R.id.extra_hosts))
        assertEquals(tree.toString(), again.text(R.id.folder))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), scheduled().map { it.state })
    }

    @Test
    fun createZipWithNoFolderStartsNothing() {
        val activity = launch()
        activity.type(R.id.urls, url)
        activity.findViewById<TextView>(R.id.create_zip)!!.performClick()
        AppHarness.idleUntil { true }
        assertEquals(activity.getString(R.string.no_folder), activity.text(R.id.status))
        assertEquals(listOf<WorkInfo>(), scheduled())
    }
}
