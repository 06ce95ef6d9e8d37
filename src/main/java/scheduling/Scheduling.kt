/*
 * Declares the scheduler class that the event runtime and its provider pass around.
 */
package scheduling

class Scheduler
