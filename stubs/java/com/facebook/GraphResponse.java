/*
 * Stand-in for the Facebook SDK's GraphResponse (Facebook login is a sign-in service that can't be
 * had here): the object a Graph request answered.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: 200, graphObject: " + object + "}";
    }
}
