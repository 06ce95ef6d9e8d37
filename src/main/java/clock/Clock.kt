/*
 * Declares an event clock class that keeps nothing from its kind argument.
 */
package clock

class EventClock(kind: Int)
