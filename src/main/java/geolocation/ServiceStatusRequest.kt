/*
 * Holds the method result that a location service status check answers.
 */
package geolocation

import results.MethodResult

class ServiceStatusRequest(@JvmField val result: MethodResult)
