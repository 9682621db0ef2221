/*
 * Handles the user deletion reply by only logging it. It returns 0, or 2 with a ParserException
 * stored under "exception" in extras if logging throws.
 */
package modules.userAccountManagerModule.UserData;

import android.content.Context;
import android.os.Bundle;

import util.Logger;

import core.communication.HttpRequestHelper.ResponseParser;
import exceptions.ParserException;

import org.json.JSONObject;

public class UserDeletionParser extends ResponseParser{

    /**
     * Parser for user deletion.
     */
    @Override
    public int processResponse(Context context, JSONObject response, Bundle extras) {
        try {

            Logger.debug(response.toString());

            return 0;

        } catch (Exception e) {
            extras.putSerializable("exception", new ParserException(e.getMessage()));
        }
        return 2;
    }
}
