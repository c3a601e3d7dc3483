/*
 * Holds two identical lookup tables indexed by Log.Level ordinal, mapping DEBUG, INFO, WARN and
 * ERROR to 1 through 4. Both arrays are sized by the enum's value count, so any other level maps
 * to 0.
 */
package flipboard.util;

public final class LogLevelSwitchMap {
    public static final int[] $SwitchMap$flipboard$util$Log$Level = new int[Log.Level.values().length];
    public static final int[] $SwitchMap$flipboard$util$Log$Level$;

    static {
        $SwitchMap$flipboard$util$Log$Level[Log.Level.DEBUG.ordinal()] = 1;
        $SwitchMap$flipboard$util$Log$Level[Log.Level.INFO.ordinal()] = 2;
        $SwitchMap$flipboard$util$Log$Level[Log.Level.WARN.ordinal()] = 3;
        $SwitchMap$flipboard$util$Log$Level[Log.Level.ERROR.ordinal()] = 4;
        // The second array is a final field with no initializer, so it is created here in the
        // static block.
        $SwitchMap$flipboard$util$Log$Level$ = new int[Log.Level.values().length];
        $SwitchMap$flipboard$util$Log$Level$[Log.Level.DEBUG.ordinal()] = 1;
        $SwitchMap$flipboard$util$Log$Level$[Log.Level.INFO.ordinal()] = 2;
        $SwitchMap$flipboard$util$Log$Level$[Log.Level.WARN.ordinal()] = 3;
        $SwitchMap$flipboard$util$Log$Level$[Log.Level.ERROR.ordinal()] = 4;
    }
}
