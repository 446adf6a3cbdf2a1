/*
 * Links a proxy API to an instance manager through its registrar, and carries channel errors and
 * pending Result callbacks as plain values.
 */
package app.channel.handlers

import webkit.InstanceManager

class ProxyApi(@JvmField val registrar: ApiRegistrar)

class ApiRegistrar(@JvmField val instanceManager: InstanceManager)

class ApiInstance(@JvmField val api: ProxyApi)

class ChannelError(@JvmField val code: String, override val message: String?, @JvmField val details: Any?) : Throwable(message)

class PendingCallback(@JvmField val callback: (Result<Unit>) -> Unit)
