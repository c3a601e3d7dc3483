/*
 * Network state event for usable networking, flagging whether the connection is Wi-Fi.
 */
package flipboard.io

data class NetworkAvailable(val isWifi: Boolean) : NetworkState()
