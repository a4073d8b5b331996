/*
 * Pairs the sink that receives results with a nullable service reference.
 */
package connectivity

import events.ResultSink

class ServiceRef(@JvmField val service: Any?)

class NetworkWatcher(@JvmField val sink: ResultSink, @JvmField val serviceRef: ServiceRef)
