/*
 * Sealed base type for the network state events that NetworkClient posts.
 */
package flipboard.io

sealed class NetworkState
