/*
 * Keeps a cached caller index in SecureStore under "index" and looks incoming numbers up in it.
 * save accepts an index only when a session is stored, the index's org and user_id equal the
 * session's, its expiry falls inside the CallerPolicy.fresh window and it has at most MAX_ROWS
 * rows. match checks the same conditions again on every read and wipes the cache through clear
 * when they fail. normalize is applied both to the incoming number and to each stored row's phone,
 * so the two compare in the same E.164 form.
 */
package fi.mivalix.caller

import android.content.Context
import com.google.i18n.phonenumbers.PhoneNumberUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.time.Instant
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object CallerIndex {
    // Returns the number in E.164 form, or null if it is not a valid phone number.
    fun normalize(raw: String) = runCatching {
        // Pre-filter: input may be at most 40 characters, using only digits, plus, parentheses,
        // spaces, dots and dashes, and must start with + or 0 after trimming; "0401234567" passes,
        // while "401234567" is rejected.
        if (raw.length > 40 || !raw.matches(Regex("[+0-9() .-]+")) || !Regex("^(\\+|0)").containsMatchIn(raw.trim())) {
            return@runCatching null
        }
        // A leading "00" becomes "+", so "00358401234567" parses as "+358401234567"; the default
        // region FI resolves national forms that start with 0.
        val parsed = PhoneNumberUtil.getInstance().parse(raw.replace(Regex("^00"), "+"), "FI")
        if (PhoneNumberUtil.getInstance().isValidNumber(parsed))
            PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164) else null
    }.getOrNull()

    /**
     * commit writes synchronously, so the preferences are empty when clear returns.
     */
    fun clear(context: Context) {
        SecureStore.remove(context, "index")
        context.getSharedPreferences("caller", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class, JSONException::class
    )
    fun save(context: Context, value: JSONObject) {
        // expires_at is an ISO-8601 instant; with now at 1,000,000 ms an expiry at 1,070,000 fails
        // fresh because it is more than 65,000 ms ahead.
        val expires = Instant.parse(value.getString("expires_at")).toEpochMilli()
        require(CallerPolicy.fresh(expires, System.currentTimeMillis()))
        val rows = value.getJSONArray("rows")
        require(rows.length() <= CallerPolicy.MAX_ROWS)
        // Without a stored session this throws IllegalStateException("no_session"), and nothing is
        // written.
        val session = SecureStore.get(context, "session") ?: error("no_session")
        require(value.getString("org") == session.getString("org") && value.getString("user_id") == session.getString("user_id"))
        // Rebuilding from toString means stamping updated_at does not alter the caller's object.
        SecureStore.put(context, "index", JSONObject(value.toString()).put("updated_at", System.currentTimeMillis()))
    }

    // Any failure while reading the stored index discards it.
    fun match(context: Context, phone: String): JSONObject? = runCatching {
        // These returns leave match directly because runCatching is inline, so a missing index or
        // session yields null without clearing anything.
        val index = SecureStore.get(context, "index") ?: return null
        val session = SecureStore.get(context, "session") ?: return null
        val expires = Instant.parse(index.getString("expires_at")).toEpochMilli()
        if (!CallerPolicy.fresh(expires, System.currentTimeMillis()) || index.getString("org") != session.getString("org") || index.getString("user_id") != session.getString("user_id")) {
            clear(context); return null
        }
        val rows = index.getJSONArray("rows")
        // A row whose phone does not normalize gives null and never equals phone; a row without a
        // phone key throws, which clears the index.
        val matches = (0 until rows.length()).map { rows.getJSONObject(it) }
            .filter { normalize(it.getString("phone")) == phone }
        if (matches.isEmpty()) return null
        // Only matching rows are returned, together with the index's org.
        JSONObject().put("org", index.getString("org")).put("rows", JSONArray(matches))
    }.getOrElse { clear(context); null }
}
