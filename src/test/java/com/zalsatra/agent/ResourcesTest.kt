/*
 * Walks R's nested type classes by reflection and checks that each int id resolves in the app's
 * resource table to the package, type and entry given by its class name and field name. It also
 * pins the id of the notification title.
 */
package com.zalsatra.agent

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Every id of the hand-written R names the same resource in the aapt-built table. */
    @Test
    fun handWrittenRMatchesTheResourceTable() {
        var checked = 0
        for (typeClass in R::class.java.declaredClasses) {
            for (field in typeClass.declaredFields) {
                // Only int fields hold ids; a field of any other type is skipped.
                if (field.type != Int::class.javaPrimitiveType) continue
                val id = field.getInt(null)
                val res = app.resources
                val name = res.getResourceName(id) // throws if the id is unknown
                assertEquals(name, "com.zalsatra.agent", res.getResourcePackageName(id))
                assertEquals(name, typeClass.simpleName, res.getResourceTypeName(id))
                assertEquals(name, field.name, res.getResourceEntryName(id))
                checked++
            }
        }
        // Exactly eight int fields must have been checked, so a field added to or dropped from R
        // fails here until the count changes.
        assertEquals(8, checked)
    }

    @Test
    fun notificationTitleThroughTheFixedId() {
        assertEquals(0x7f0d0025, R.string.notification_title)
        assertTrue(app.getString(R.string.notification_title).isNotBlank())
    }
}
