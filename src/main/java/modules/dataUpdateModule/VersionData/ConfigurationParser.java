/*
 * Parses the configuration response, applying its side effects before building the result. The
 * ticket selection address, server time correction and optional ticketing preferences are saved
 * first. The three required ids are then read into a ConfigurationVersionHolder, which is wrapped
 * in an ApiResponse and put under "response". Any exception puts a ParserException under
 * "exception" and returns 2, otherwise the method returns 0. Because the settings are saved before
 * the ids are read, a response lacking TopologyVersionId still saves them, yet returns 2.
 */
package modules.dataUpdateModule.VersionData;

import android.content.Context;
import android.os.Bundle;

import app.db.PreferenceStore;
import app.db.TicketingConfig;
import app.servertime.ServerTime;

import util.DateParser;
import util.Logger;

import core.communication.ApiResponse;
import core.communication.HttpRequestHelper;

import exceptions.ParserException;

import modules.AtacPurchaseModule.AttackPurchaseDataManagers.TicketSelectionDataManager;
import modules.serverTimeCorrectionModule.ServerTimeCorrectionData.CorrectionFactor;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationParser extends HttpRequestHelper.ResponseParser {

	@Override
	public int processResponse(Context context, JSONObject jObj, Bundle bOut) {
		Logger.debug("version parser " + jObj.toString());
		try {
			final ApiResponse response = new ApiResponse();
			final ConfigurationVersionHolder cfgVersion = new ConfigurationVersionHolder();

			// The flag is true exactly when the address was null or missing and nothing was saved.
			cfgVersion.setTicketSelectionAddressAbsent(!activateTicketSelectionAddress(jObj, context));
			adjustServerTime(jObj, context);
			applyOptionalSettings(jObj, context);

			cfgVersion.setTopologyVersionId(jObj.getInt("TopologyVersionId"));
			cfgVersion.setRsaKeyId(jObj.getInt("RsaKeyId"));
			cfgVersion.setFlashPassAnimationId(jObj.getInt("FlashPassAnimationId"));

			response.setReceiver(cfgVersion);
			bOut.putSerializable("response", response);
		} catch (Exception e) {
			bOut.putSerializable("exception", new ParserException(e.getMessage()));
			return 2;
		}

		return 0;
	}

	/**
	 * Each preference is written only when its key is present, so an absent key keeps whatever
	 * value was stored earlier. A present key of the wrong type throws and fails the whole parse.
	 */
	private void applyOptionalSettings(JSONObject jObj, Context context) throws JSONException {
		final PreferenceStore prefs = PreferenceStore.getInstance(context);
		if (jObj.has("OnlineTicketActivation")) {
			TicketingConfig.saveOnlineActivation(prefs,
					jObj.getBoolean("OnlineTicketActivation"));
		}

		if (jObj.has("TicketInstanceValidityTime")) {
			TicketingConfig.saveInstanceValidityTime(prefs,
					jObj.getInt("TicketInstanceValidityTime"));
		}

		if (jObj.has("AutomaticClientDailyLogout")) {//This property might not exist
			TicketingConfig.saveAutoLogout(prefs,
					jObj.getBoolean("AutomaticClientDailyLogout"));
		}

		if (jObj.has("AutomaticClientDailyLogoutTime")) {//This property might not exist
			TicketingConfig.saveLogoutTime(prefs, jObj
					.getInt("AutomaticClientDailyLogoutTime"));
		}
	}

	private boolean activateTicketSelectionAddress(JSONObject jObj, Context context) throws JSONException {
		/*
		 * The property might not exist.
		 * If it exist it else it will be null
		 */
		if (!jObj.isNull("TicketSelectionAddress")) {
			TicketSelectionDataManager.savePurchaseUrl(
					context, jObj.getString("TicketSelectionAddress"));
			return true;
		}

		return false;
	}

	private void adjustServerTime(JSONObject jObj, Context context) throws JSONException {
		// When TimeAdjustmentRequired is true, SystemTimeUtc must also be present, or getString
		// throws and the parse returns 2. A missing or false flag resets the correction instead.
		if (jObj.has("TimeAdjustmentRequired")
				&& jObj.getBoolean("TimeAdjustmentRequired")) {
			CorrectionFactor.markCorrectionApplied(PreferenceStore.getInstance(context));
			ServerTime.setServerTimeOffset(DateParser.parse(jObj.getString("SystemTimeUtc")));
		} else {
			CorrectionFactor.reset(PreferenceStore.getInstance(context));
		}
	}

}
