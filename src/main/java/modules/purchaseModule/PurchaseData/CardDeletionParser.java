/*
 * Only logs the response and returns 0; nothing in it is stored or checked. A null response makes
 * the logging call throw, which returns 2 with a ParserException under "exception".
 */
package modules.purchaseModule.PurchaseData;

import android.content.Context;
import android.os.Bundle;

import util.Logger;

import core.communication.HttpRequestHelper;

import exceptions.ParserException;

import org.json.JSONObject;

public class CardDeletionParser extends HttpRequestHelper.ResponseParser {
    @Override
    public int processResponse(Context context, JSONObject jObj, Bundle problem) {
        try {
            Logger.debug(jObj.toString());

        } catch (Exception e) {
            problem.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }
        return 0;
    }
}
