package modules.AtacPurchaseModule.AttackPurchaseDataManagers;

import exceptions.SerializableException;

/**
 * A purchase step misses its data: no purchase URL saved by the update, no purchase session GUID,
 * no language.
 */
public class PurchaseProcessException extends SerializableException {

	public PurchaseProcessException(String message) {
		super(message);
	}
}
