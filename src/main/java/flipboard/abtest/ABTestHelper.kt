package flipboard.abtest

import java.security.MessageDigest

object ABTestHelper {
    /**
     * Puts the device in a bucket from 1 to bucketCount that depends only on the experiment and
     * the device id, so a device stays in the same bucket across launches, and tells whether that
     * bucket lies in minBucket..maxBucket.
     */
    @JvmStatic
    fun isInBucket(experimentId: Int, deviceId: String?, bucketCount: Int, minBucket: Int, maxBucket: Int): Boolean {
        val digest = MessageDigest.getInstance("MD5").digest("$experimentId:$deviceId".toByteArray(Charsets.UTF_8))
        var hash = 0L
        for (i in 0 until 4) {
            // Packs the first four digest bytes big-endian and unsigned, so hash is 0..2^32-1 and
            // never negative.
            hash = (hash shl 8) or (digest[i].toLong() and 0xff)
        }
        // With hash 261 and bucketCount 100 the bucket is 61 + 1 = 62. A bucketCount of zero
        // throws ArithmeticException.
        val bucket = (hash % bucketCount).toInt() + 1
        return bucket in minBucket..maxBucket
    }
}
