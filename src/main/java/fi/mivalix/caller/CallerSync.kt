package fi.mivalix.caller

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import org.json.JSONObject
import java.net.URL

class CallerSync : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            // Any failure ends this run quietly, with no notification.
            runCatching {
                val connection = URL(getString(R.string.server) + "/api/caller-index").openConnection()
                connection.setRequestProperty("Authorization", "Bearer " + SecureStore.get(this, "session")!!.getString("token"))
                CallerIndex.save(this, JSONObject(connection.getInputStream().reader().use { it.readText() }))
                CallerNotifications.deliverPending(this)
            }
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters) = true

    companion object {
        fun enabled(context: Context) =
            context.getSharedPreferences("caller", Context.MODE_PRIVATE).getBoolean("enabled", false)

        fun recordIncoming(context: Context, phone: String) {
            val session = SecureStore.get(context, "session") ?: return
            SecureStore.put(context, "pending", JSONObject().put("phone", phone)
                .put("org", session.getString("org")).put("user_id", session.getString("user_id"))
                .put("expires", System.currentTimeMillis() + CallerPolicy.PENDING_MAX_AGE_MS))
        }

        fun schedule(context: Context) {
            context.getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(1, ComponentName(context, CallerSync::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build()
            )
        }
    }
}
