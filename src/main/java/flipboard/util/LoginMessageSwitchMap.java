/*
 * Holds one lookup table indexed by FlipboardManager.LoginMessage ordinal that maps MAINTENANCE,
 * ACCOUNT_DISABLED, WRONG_CREDENTIALS and OFFLINE to 1 through 4; it is sized by the enum's value
 * count, so every other message stays 0.
 */
package flipboard.util;

import flipboard.service.FlipboardManager;

public final class LoginMessageSwitchMap {
    public static final int[] $SwitchMap$flipboard$service$FlipboardManager$LoginMessage = new int[FlipboardManager.LoginMessage.values().length];

    static {
        $SwitchMap$flipboard$service$FlipboardManager$LoginMessage[FlipboardManager.LoginMessage.MAINTENANCE.ordinal()] = 1;
        $SwitchMap$flipboard$service$FlipboardManager$LoginMessage[FlipboardManager.LoginMessage.ACCOUNT_DISABLED.ordinal()] = 2;
        $SwitchMap$flipboard$service$FlipboardManager$LoginMessage[FlipboardManager.LoginMessage.WRONG_CREDENTIALS.ordinal()] = 3;
        $SwitchMap$flipboard$service$FlipboardManager$LoginMessage[FlipboardManager.LoginMessage.OFFLINE.ordinal()] = 4;
    }
}
