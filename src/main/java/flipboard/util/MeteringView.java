/*
 * Contract for a metering view that records how the user left it and reports its usage type.
 */
package flipboard.util;

public interface MeteringView {
    public void setExitPath(MeteringHelper.ExitPath path);

    public MeteringHelper.MeteringViewUsageType getViewType();
}
