/*
 * Tests how trigger events are serialised. Every TriggerEvent type is wrapped in a
 * TriggerEventNotification, written to JSON by the shared Moshi adapter, checked for its wire
 * names and formats, and read back equal. A GeoTriggerEvent is then written to a Parcel,
 * recreated, and compared with the original through its JSON and its entry event. The fixtures
 * come from EventStoreTest helpers built around one fixed instant.
 */
package au.com.melmeren.point.net.engine.event

import android.os.Parcel
import au.com.melmeren.point.data.DataModule
import au.com.melmeren.point.data.EventStoreTest
import au.com.melmeren.point.net.engine.event.TriggerEvent.TempoStopEvent.StopReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.Instant
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EventJsonParcelTest {

    /**
     * The instant has milliseconds, so the time check below also covers the three fraction digits
     * and the UTC Z suffix.
     */
    private val at = Instant.parse("2024-05-01T10:15:30.250Z")
    private val state = EventStoreTest.appState(at)
    private val location = EventStoreTest.location(at)

    @Test
    fun notificationOfEachEventTypeTurnsIntoItsJsonAndBack() {
        val events = listOf(
            EventStoreTest.entered(at),
            TriggerEvent.FenceExitedEvent(UUID.randomUUID(), "Gate", 80.0, 50.0, 60_000, listOf(location), state, at, "l"),
            TriggerEvent.TempoUpdateEvent("dest-1", listOf(location), state, at, "l"),
            TriggerEvent.TempoStopEvent("dest-1", StopReason.TEMPO_NOT_ENABLED, state, at, "l"),
            TriggerEvent.SdkInitEvent(state, at, "l"), TriggerEvent.SdkResetEvent(state, at, "l"),
            TriggerEvent.GeoTriggerStartEvent(state, at, "l"), TriggerEvent.GeoTriggerStopEvent(state, at, "l"))
        val adapter = DataModule.moshi.adapter(TriggerEventNotification::class.java)
        for (event in events) {
            // Each event goes alone into a copy of the same notification, so a failing assertion
            // points at a single event type.
            val notification = EventStoreTest.triggerNotification(at).copy(triggerEvents = listOf(event))
            val json = adapter.toJson(notification)
            assertTrue(json, json.contains("\"eventType\":\"${event.eventType.jsonName}\""))
            assertTrue(json, json.contains("\"eventTime\":\"2024-05-01T10:15:30.250Z\""))
            assertTrue(json, json.contains("\"triggerChainId\":\"${notification.triggerChainId}\""))
            // The fixture notification's type and permission must serialise under these lowercase
            // wire names.
            assertTrue(json, json.contains("\"notificationType\":\"entry\""))
            assertTrue(json, json.contains("\"notificationPermission\":\"authorized\""))
            // Reading the JSON back must give a notification equal to the one written, event
            // included.
            assertEquals(notification, adapter.fromJson(json))
        }
        // subList(3, 4) is only the TempoStopEvent, whose TEMPO_NOT_ENABLED reason must appear as
        // "tempoNotEnabled".
        assertTrue(adapter.toJson(EventStoreTest.triggerNotification(at).copy(triggerEvents = events.subList(3, 4)))
            .contains("\"stopReason\":\"tempoNotEnabled\""))
    }

    @Test
    fun geoTriggerEventCrossesAParcel() {
        val event = GeoTriggerEvent(NotificationType.ENTRY, AppInfo("com.example.app", "1.2", mapOf("k" to "v"), "24",
            "35", "35"), listOf(EventStoreTest.entered(at), TriggerEvent.SdkInitEvent(state, at, "l")),
            UUID.randomUUID(), UUID.randomUUID(), DeviceInfo("Android", "15", "Acme_Phone"), UUID.randomUUID(),
            NotificationZoneInfo(UUID.randomUUID(), "Harbour", mapOf("level" to "2")))
        val parcel = Parcel.obtain()
        event.writeToParcel(parcel, 0)
        // The parcel is rewound to position 0 after writing; reading from the end would recreate
        // nothing.
        parcel.setDataPosition(0)
        val back = GeoTriggerEvent.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        // The two events are compared through toJson and entryEvent rather than by equality.
        assertEquals(event.toJson(), back.toJson())
        assertEquals(event.entryEvent(), back.entryEvent())
    }
}
