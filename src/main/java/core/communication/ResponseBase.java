/*
 * Empty serializable base type for response objects held by an API response.
 */
package core.communication;

import java.io.Serializable;

public abstract class ResponseBase implements Serializable {

	public ResponseBase() {
	}
}
