/*
 * Picks the device's group for experiment 231 by testing the device id against each group's bucket
 * range out of 100. It records the matching variant as a client experiment and returns that group,
 * whose unloadFlippingBitmaps flag tells callers whether to unload bitmaps.
 */
package flipboard.abtest.testcase;

import flipboard.abtest.ABTestHelper;
import flipboard.abtest.ExperimentManager;
import flipboard.service.FlipboardManager;

public class OOMTest {

    public enum TestGroup {
        KEEP_BITMAPS(1, 10, 1, false),
        CONTROL_1(81, 90, 2, true),
        CONTROL_2(91, 100, 3, true);

        int minBucket;
        int maxBucket;
        int variantId;
        public final boolean unloadFlippingBitmaps;

        TestGroup(int minBucket, int maxBucket, int variantId, boolean unloadFlippingBitmaps) {
            this.minBucket = minBucket;
            this.maxBucket = maxBucket;
            this.variantId = variantId;
            this.unloadFlippingBitmaps = unloadFlippingBitmaps;
        }
    }

    public static TestGroup getTestGroup() {
        String deviceId = FlipboardManager.getInstance().getUdid();
        for (TestGroup group : TestGroup.values()) {
            if (ABTestHelper.isInBucket(231, deviceId, 100, group.minBucket, group.maxBucket)) {
                ExperimentManager.addClientExperiment(String.valueOf(231), String.valueOf(group.variantId));
                return group;
            }
        }
        // A device whose bucket lies in none of the three ranges (for example 11 to 80) gets null,
        // and no experiment is recorded for it.
        return null;
    }
}
