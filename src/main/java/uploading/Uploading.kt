/*
 * Declares the uploader and work-initializer classes that the event runtime holds.
 */
package uploading

class Uploader

class WorkInitializer
