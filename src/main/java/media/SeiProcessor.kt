/*
 * Holds the value consumers that decoded caption data is sent to.
 */
package media

import util.ValueConsumer

class SeiProcessor(@JvmField val outputs: List<ValueConsumer>)
