/*
 * Checks under Robolectric that R.java ids resolve to the linked resources: the app name string,
 * the incoming-call notification layout and its four views, a status drawable and a colour
 * compared as a packed ARGB int.
 */
package gr.peldero.hellas

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** aapt linked the app's resources under the ids that R.java gives. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun resourcesResolveThroughRJavaIds() {
        assertEquals("See2P", ctx.getString(R.string.app_name))
        // A null parent is enough here, since only findViewById on the inflated view is checked.
        val v = LayoutInflater.from(ctx).inflate(R.layout.notif_incoming_call, null)
        for (id in listOf(R.id.call_title, R.id.call_sub, R.id.call_answer, R.id.call_decline))
            assertNotNull(v.findViewById<TextView>(id))
        assertNotNull(ctx.getDrawable(R.drawable.ic_stat_see2p))
        assertEquals(0xFF0B1E3F.toInt(), ctx.getColor(R.color.see2p_navy))
    }
}
