/*
 * Wraps the Callable work that CallbackRunnable runs for kind 2.
 */
package loader

import java.util.concurrent.Callable

class FetchRequest(@JvmField val work: Callable<Any?>)
