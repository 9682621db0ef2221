/*
 * Keeps a server time correction value and an applied flag in a PreferenceStore, under keys that
 * are SHA-1 hex hashes of fixed names.
 */
package modules.serverTimeCorrectionModule.ServerTimeCorrectionData;

import app.db.PreferenceStore;

import app.secure.CryptoUtils;

public class CorrectionFactor {
	
	public static void reset(PreferenceStore ps){
		ps.putInt(CorrectionKeys.factorKey, 0);
		ps.putBoolean(CorrectionKeys.stateKey, false);
	}
	
	public static void markCorrectionApplied(PreferenceStore ps){
		ps.putBoolean(CorrectionKeys.stateKey,true);
	}

	/**
	 * A missing flag counts as true, so a store that was never reset returns the saved factor, or
	 * 0. After reset the result stays 0 until markCorrectionApplied is called.
	 */
	public static int getCorrectionFactor(PreferenceStore ps) {
		if (ps.getBoolean(CorrectionKeys.stateKey, true)) {
			return ps.getInt(CorrectionKeys.factorKey, 0);
		}
		return 0;
	}
	
	/**
	 * Leaves the applied flag as it is.
	 */
	public static void setCorrectionFactor(PreferenceStore ps, int correctionFactor){
		ps.putInt(CorrectionKeys.factorKey, correctionFactor);
	}
	
	public static class CorrectionKeys {
		private static final String factorKey = CryptoUtils.sha1Hex("correction_factor");
		private static final String stateKey = CryptoUtils.sha1Hex("correction_factor_state");
	}

}
