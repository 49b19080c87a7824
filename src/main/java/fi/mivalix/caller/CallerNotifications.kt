/*
 * Turns the one-shot "pending" call record into a single notification with id 1. The record is
 * read and removed under the object's lock, so two concurrent calls cannot both use it. It is
 * dropped unless it has not expired, its org and user_id equal the stored session's, and
 * CallerIndex.match finds rows for its phone. When the rows span several companies, the record is
 * saved again as "selection" and the notification opens a generic path. Otherwise it opens a link
 * carrying the org and company. MainActivity receives the path as the "path" extra.
 */
package fi.mivalix.caller

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.util.UUID

object CallerNotifications {

    @Synchronized
    fun deliverPending(context: Context) {
        val pending = SecureStore.get(context, "pending") ?: return
        // Removal comes before every check, so any early return below still discards the record.
        SecureStore.remove(context, "pending")
        if (pending.getLong("expires") <= System.currentTimeMillis()) return
        val session = SecureStore.get(context, "session") ?: return
        // optString yields "" for a missing org or user_id, which sameContext rejects.
        if (!CallerPolicy.sameContext(
                pending.optString("org"),
                pending.optString("user_id"),
                session.getString("org"),
                session.getString("user_id")
            )
        ) return
        val match = CallerIndex.match(context, pending.getString("phone")) ?: return
        // From Android 13 posting needs the runtime POST_NOTIFICATIONS grant; without it the match
        // is silently dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val nm = context.getSystemService(NotificationManager::class.java)
        if (!nm.areNotificationsEnabled()) return
        val channel = NotificationChannel("known-caller", "Puhelu-ilmoitukset", NotificationManager.IMPORTANCE_DEFAULT)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        nm.createNotificationChannel(channel)
        val rows = match.getJSONArray("rows")
        // Rows with company ids A, A give one company and a direct link; A, B give two, the
        // generic path and a saved selection.
        val companies = (0 until rows.length()).map { rows.getJSONObject(it).getString("company_id") }.distinct()
        val path = if (companies.size == 1)
            Uri.Builder().path("/saapuva-linkki").appendQueryParameter("org", match.getString("org"))
                .appendQueryParameter("company", companies[0]).build().toString()
        else "/saapuva-puhelu"
        if (companies.size > 1) SecureStore.put(context, "selection", pending)
        val contentIntent = Intent(context, MainActivity::class.java)
            .putExtra("path", path)
            .setData(Uri.parse("salesdesk-internal://caller/" + UUID.randomUUID()))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val action = PendingIntent.getActivity(context, 1, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The lock screen shows this version, which has no hint of which company is calling.
        val public = Notification.Builder(context, "known-caller").setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Viimo SalesDesk").setContentText("Saapuva puhelu").build()
        // Cancelling first replaces any earlier caller notification instead of stacking a second
        // one.
        nm.cancel(1)
        nm.notify(1, Notification.Builder(context, "known-caller")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Viimo SalesDesk")
            .setContentText(if (companies.size == 1) "Tunnettu yritys soittaa" else "Numerolle löytyi useita asiakkaita")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public).setContentIntent(action)
            .addAction(Notification.Action.Builder(null, "Avaa asiakaskortti", action).build())
            .setAutoCancel(true).build())
    }
}
