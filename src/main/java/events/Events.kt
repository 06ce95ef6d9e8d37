/*
 * Bundles what an event delivery needs: the backend name, optional extra bytes and a priority,
 * together with the runtime's clocks, scheduler, uploader and initializer.
 */
package events

import adapters.UptimeClock
import app.launcher.EventPriority
import clock.EventClock
import scheduling.Scheduler
import uploading.Uploader
import uploading.WorkInitializer

class DeliveryContext(val backendName: String, val extras: ByteArray?, val priority: EventPriority)

class EventRuntime(val eventClock: EventClock, val uptimeClock: UptimeClock, val scheduler: Scheduler, val uploader: Uploader, val initializer: WorkInitializer)
