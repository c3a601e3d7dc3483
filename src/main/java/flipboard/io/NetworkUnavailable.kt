/*
 * Network state event posted when networking should not be used.
 */
package flipboard.io

class NetworkUnavailable : NetworkState()
