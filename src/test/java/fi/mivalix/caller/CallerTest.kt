package fi.mivalix.caller

import android.content.Intent
import android.telecom.Call
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class CallerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val known = "+358 40 123 4567"

    @After
    fun stop() {
        IndexServer.stop()
    }

    @Test
    fun knownCallerOpensCompanyPage() {
        Phone.signIn("token-anna")
        assertEquals("http://localhost:8080/saapuva-linkki?org=acme&company=c-101", Phone.ring(known))
        assertFalse(app.getSharedPreferences("secure", 0).all.values.any { "token-anna" in it.toString() })
        SecureStore.remove(app, "session")
        assertNull(SecureStore.get(app, "session"))
    }

    @Test
    fun sharedNumberOpensSelection() {
        val activity = Phone.signIn("token-anna")
        assertEquals("http://localhost:8080/saapuva-puhelu", Phone.ring("0942895000"))
        assertEquals("+358942895000", JSONObject(activity.selection()!!).getString("phone"))
    }

    @Test
    fun nothingShown() {
        val activity = Phone.signIn("token-anna")
        assertNull(Phone.ring(known, Call.Details.DIRECTION_OUTGOING))
        assertNull(Phone.ring("+358 40 123 4568"))
        assertNull(Phone.ring("12345"))
        activity.session("""{"org":"acme","user_id":"anna","token":"unknown"}""")
        assertNull(Phone.ring(known))
        activity.enable(false)
        assertNull(Phone.ring(known))
    }

    @Test
    fun unsafePathOpensStartPage() {
        val intent = Intent(app, MainActivity::class.java).putExtra("path", "//elsewhere.example/asetukset")
        assertEquals("http://localhost:8080/", Phone.page(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()))
    }

    private fun index(aheadMs: Long, org: String = "acme", rows: Int = 1) = JSONObject().put("org", org).put("user_id", "anna")
        .put("expires_at", Instant.ofEpochMilli(System.currentTimeMillis() + aheadMs).toString())
        .put("rows", JSONArray(List(rows) { JSONObject().put("phone", known).put("company_id", "c") }))

    @Test
    fun indexRules() {
        val activity = Phone.signIn("token-anna")
        for (bad in listOf(index(-1000), index(70_000), index(30_000, "other"), index(30_000, rows = CallerPolicy.MAX_ROWS + 1)))
            assertThrows(IllegalArgumentException::class.java) { CallerIndex.save(app, bad) }
        CallerIndex.save(app, index(30_000))
        activity.session("""{"org":"acme","user_id":"ben","token":"token-anna"}""")
        assertNull(CallerIndex.match(app, "+358401234567"))
        assertNull(SecureStore.get(app, "index"))
    }

    @Test
    fun edges() {
        assertEquals("+358401234567", CallerIndex.normalize("00358 40 123 4567"))
        assertNull(CallerIndex.normalize("401234567"))
        assertFalse(CallerPolicy.sameContext("", "", "", ""))
        assertTrue(CallerPolicy.fresh(65_000, 0))
        assertFalse(CallerPolicy.fresh(65_001, 0))
        assertFalse(CallerPolicy.safePath("/asetukset#x"))
    }
}
