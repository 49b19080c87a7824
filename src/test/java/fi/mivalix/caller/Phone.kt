package fi.mivalix.caller

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.net.Uri
import android.telecom.Call
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.CallDetailsBuilder

// The start, playing the phone and its user: mvn -q test -Dtest=Phone "-Dcalls=NUMBER,NUMBER" [-Dtoken=TOKEN]
@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun run() {
        signIn(System.getProperty("token", "token-anna"))
        for (number in System.getProperty("calls", "").split(",").filter { it.isNotBlank() })
            println("$number: " + (ring(number) ?: "no notification"))
        IndexServer.stop()
    }

    companion object {
        private lateinit var main: ActivityController<MainActivity>
        private val app get() = RuntimeEnvironment.getApplication()

        fun signIn(token: String): MainActivity {
            AndroidKeyStore.install()
            IndexServer.start()
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            main = Robolectric.buildActivity(MainActivity::class.java).setup()
            main.get().session("""{"org":"acme","user_id":"anna","token":"$token"}""")
            main.get().enable(true)
            return main.get()
        }

        // Gives the page that the notification opens, or null.
        fun ring(number: String, direction: Int = Call.Details.DIRECTION_INCOMING): String? {
            Robolectric.setupService(CallerService::class.java).onScreenCall(CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", number, null)).setCallDirection(direction).build())
            val scheduler = app.getSystemService(JobScheduler::class.java)
            if (shadowOf(scheduler).getPendingJob(1) != null) {
                val sync = Robolectric.setupService(CallerSync::class.java)
                sync.onStartJob(JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
                while (!shadowOf(sync).isJobFinished) Thread.sleep(10)
                scheduler.cancel(1)
            }
            val notifications = app.getSystemService(NotificationManager::class.java)
            val notification = shadowOf(notifications).allNotifications.lastOrNull() ?: return null
            notifications.cancelAll()
            main.newIntent(shadowOf(notification.contentIntent).savedIntent)
            return page(main.get())
        }

        fun page(activity: MainActivity): String =
            shadowOf(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl
    }
}
