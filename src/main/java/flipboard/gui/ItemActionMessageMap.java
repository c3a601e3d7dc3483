/*
 * Maps four User.ItemActionMessage constants, by ordinal, to case indexes 1 to 4 (DISINTEREST 1
 * through MUTED_ITEM 4); any other constant keeps the array default of 0.
 */
package flipboard.gui;

import flipboard.service.User;

public final class ItemActionMessageMap {
	// Case index for each item action message
	public static final int[] $SwitchMap$flipboard$service$User$ItemActionMessage = new int[User.ItemActionMessage.values().length];

	static {
		$SwitchMap$flipboard$service$User$ItemActionMessage[User.ItemActionMessage.DISINTEREST.ordinal()] = 1;
		$SwitchMap$flipboard$service$User$ItemActionMessage[User.ItemActionMessage.OFF_TOPIC.ordinal()] = 2;
		$SwitchMap$flipboard$service$User$ItemActionMessage[User.ItemActionMessage.FLAGGED_ITEM.ordinal()] = 3;
		$SwitchMap$flipboard$service$User$ItemActionMessage[User.ItemActionMessage.MUTED_ITEM.ordinal()] = 4;
	}
}
