/*
 * Declares an empty class with no members, constructor arguments or behavior.
 */
package Y0

class T_2
