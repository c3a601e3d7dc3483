/*
 * Base type for events FcmManager posts to its relay.
 */
package flipboard.fcm

sealed class FcmEvent
