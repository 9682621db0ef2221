package modules.AtacPurchaseModule.AttackPurchaseDataManagers;

import android.content.Context;

import app.account.AutomaticLogout;

import util.Logger;

import resources.StringResources;

import app.secure.CryptoUtils;

import app.servertime.ServerTime;

import exceptions.AutomaticLogoutException;
import exceptions.InvalidParametersException;
import exceptions.SDKNotInitializedException;

import java.util.Date;

/**
 * Class used to build the purchase url.
 *
 */
public class PurchaseUrlBuilder {
	private String sessionId;
	private long userId;
	private String baseUrl;
	private String lang;
    private Context context;

    /**
     * Builds the purchase url.
     *
     * <p><em>When success:</em><br/>The url as String.</p>
     *
     * <p><em>When fail:</em><br/><ul>
     * <li>Automatic Logout Exception. If the actual user has been automatically logout. </li>
     * <li>Invalid Parameters Exception. If the user ID has not been set</li>
     * </ul></p>
     * 
     * @return the purchase url as String
     */
    public String build() {
        try {
           // Checked first, so a logged-out user gets AutomaticLogoutException even when every
           // parameter is set.
           if(AutomaticLogout.checkAutomaticLogout(context)){
                throw new AutomaticLogoutException();
            }

            // Result has the form base?UserID=42&SessionID=s&Timestamp=1700&Lang=en&Hash=<hex>.
            StringBuilder result = new StringBuilder();
            // One server-time value in milliseconds is used for both the Timestamp parameter and
            // the hash input.
            long referenceTime = new Date(ServerTime.getServerTime(0)).getTime();

            result.append(baseUrl);

            // Zero means setUserId was never called.
            if (userId == 0) {
                throw new InvalidParametersException();
            }

            result.append("?");
            result.append("UserID%PH%".replace("%PH%", "=" +Long.toString(userId)));

            if (sessionId == null || sessionId.length() == 0) {
                throw new PurchaseProcessException("GUID Exception");
            } else {
                result.append("&");
                result.append("SessionID%PH%".replace("%PH%", "=" + sessionId));
            }

            result.append("&");
            result.append("Timestamp%PH%".replace("%PH%", "=" +Long.toString(referenceTime)));

            if (lang == null || lang.length() == 0) {
                throw new PurchaseProcessException("Lang Exception");
            } else {
                result.append("&");
                result.append("Lang%PH%".replace("%PH%", "=" + lang));
            }

            result.append("&");
            // Uses the same values appended above, so the hash input must change whenever an
            // appended value changes.
            result.append("Hash%PH%".replace("%PH%", "=" + computeHash(Long.toString(userId),sessionId, Long.toString(referenceTime),lang)));


            Logger.d("generated purchase url");
            return result.toString();
        } catch (Throwable thrown) {
            // Rethrows checked exceptions such as InvalidParametersException without declaring
            // them.
            throw sneakyThrow(thrown);
        }
	}

	public static String getDefaultBaseUrl(Context c) {
		return c.getString(StringResources.defaultBaseUrl);
	}

	/**
	 * Concatenates the arguments in parameter order plus the salt resource, with no separators.
	 * For example, "42", "s", "1700", "en" hash as "42s1700en" followed by the salt.
	 */
	private String computeHash(String clientId, String guid, String sessionId, String timestamp){
        String salt = context.getString(StringResources.hashSalt);
        return CryptoUtils.sha256Hex(clientId + guid + sessionId + timestamp + salt);
    }

	/**
	 * User ID
	 * @param userId
     */
	public PurchaseUrlBuilder setUserId(long userId) {
		this.userId = userId;
		return this;
	}

	/**
	 * Session ID
	 * @param sessionId
     */
	public PurchaseUrlBuilder setSessionId(String sessionId){
		this.sessionId = sessionId;
		return this;
	}

	/**
	 * Constructor that obtains the base url
	 * @param c
     */
	public PurchaseUrlBuilder(Context c) {
        // A null Context throws SDKNotInitializedException. Construction also fails with
        // PurchaseProcessException when no purchase URL has been saved.
        try {
            if (c == null){
                throw new SDKNotInitializedException();
            } else {
                this.context = c;
            }

            baseUrl = TicketSelectionDataManager.getPurchaseUrl(c);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

	/**
	 * Language
	 * @param lang
     */
	public PurchaseUrlBuilder setLang(String lang){
		this.lang = lang;
		return this;
	}

	/* Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
