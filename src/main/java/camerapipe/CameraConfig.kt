/*
 * Declares an empty camera configuration class with no members.
 */
package camerapipe

class CameraConfig
