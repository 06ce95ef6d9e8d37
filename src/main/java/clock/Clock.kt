package clock

class EventClock(val kind: Int)
