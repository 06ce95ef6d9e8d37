/*
 * Names a remote model source. The name is the key of the in-memory model store.
 */
package remote

class RemoteModelSource(val name: String)
