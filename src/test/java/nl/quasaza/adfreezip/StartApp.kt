package nl.quasaza.adfreezip

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start, with Robolectric as the Android host (not one of the tests: its name keeps it
 * out of `mvn test`). Run it as
 *   mvn -B test -Dtest=StartApp [-Durls=URL,URL] [-Dwhitelist=PATTERN,PATTERN] [-Dextrahosts=HOST,HOST]
 * Without -Durls it serves an example hosts list on this machine. It opens MainActivity, answers
 * the folder picker with a folder of the stub storage provider, fills in the fields, presses
 * Create zip and prints the status and the zip that landed in the folder.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AppHarness.startWorkManager()
        val server = AppHarness.serve(mapOf("/hosts.txt" to "# example list\n127.0.0.1 localhost\n127.0.0.1 ads.example.com\n0.0.0.0 x.tracker.example.net # tracker\n"))
        val setting = { key: String, default: String -> System.getProperty(key, default).replace(",", "\n") }
        val (dir, tree) = AppHarness.newFolder()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.urls)!!.text = setting("urls", AppHarness.baseUrl(server) + "/hosts.txt")
        activity.findViewById<TextView>(R.id.whitelist)!!.text = setting("whitelist", "*.tracker.example.net")
        activity.findViewById<TextView>(R.id.extra_hosts)!!.text = setting("extrahosts", "extra.example.org")
        activity.findViewById<TextView>(R.id.choose_folder)!!.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        activity.findViewById<TextView>(R.id.create_zip)!!.performClick()

        val status = activity.findViewById<TextView>(R.id.status)!!
        AppHarness.idleUntil(600) { status.text.contains("lines read") }
        println("Status:\n${status.text}\n")
        val zip = File(dir, "hosts.zip")
        println("$zip:")
        AppHarness.entries(zip).forEach { (name, text) -> println("  $name (${text.length} bytes)") }
        println("hosts, first lines:")
        AppHarness.entries(zip).getValue("hosts").lines().take(10).forEach { println("  $it") }
        server.stop(0)
        AppHarness.stopWorkManager()
    }
}
