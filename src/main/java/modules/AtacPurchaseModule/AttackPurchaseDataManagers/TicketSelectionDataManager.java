/*
 * Persists purchase state in the preference store under hashed keys: a per-purchase GUID that can
 * be generated, read and cleared, and the purchase URL. Both readers throw
 * PurchaseProcessException when nothing is stored. getPurchaseUrl rethrows it without declaring
 * it, so callers such as the PurchaseUrlBuilder constructor need no catch.
 */
package modules.AtacPurchaseModule.AttackPurchaseDataManagers;

import android.content.Context;

import app.db.PreferenceStore;

import app.secure.CryptoUtils;

import java.util.UUID;

/**
 * Class that manages the TicketSelection data to the disk
 * 
 */
public class TicketSelectionDataManager {

	/**
	 * Each call replaces any stored GUID with a new random UUID and returns the same value.
	 */
	public static String generateGuid(Context c) {
		String result = UUID.randomUUID().toString();
		saveGuid(c, result);
		return result;
	}

	public static void savePurchaseUrl(Context c, String purchaseUrl) {
		PreferenceStore.getInstance(c).putString(StorageKeys.purchaseUrlKey, purchaseUrl);
	}

	public static void saveGuid(Context c, String guid) {
		PreferenceStore.getInstance(c).putString(StorageKeys.guidKey, guid);
	}

	/**
	 * Null means no GUID was ever saved, or it was cleared after a successful purchase.
	 */
	public static String getGuid(Context c) throws PurchaseProcessException {
		String result = PreferenceStore.getInstance(c).getString(StorageKeys.guidKey, null);
		if (result == null) {
			throw new PurchaseProcessException("GUID Exception");
		}
		return result;
	}

	public static String getPurchaseUrl(Context c) {
		try {
			String result = PreferenceStore.getInstance(c).getString(StorageKeys.purchaseUrlKey, null);
			if (result == null) {
				throw new PurchaseProcessException("No purchase URL Exception.");
			}
			return result;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public static void clearGuid(Context c) {
		PreferenceStore.getInstance(c).remove(StorageKeys.guidKey);
	}

	/* Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * The keys are SHA-1 hex digests of fixed labels, computed once at class load. Changing a
	 * label leaves values stored under the old key unreachable.
	 */
	public static class StorageKeys {
		private static final String purchaseUrlKey = CryptoUtils.sha1Hex("stored_Purchase_URL");
		private static final String guidKey = CryptoUtils.sha1Hex("stored_guid");
	}
}
