package core.communication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApiResponse implements Serializable {
	private List errors;
	private int[] errorCodes = new int[]{5, 1, 2, 9, 10, 11, 164, 116, 165};
	private boolean success;
	private ResponseBase receiver;
	
	public ApiResponse() {
		
	}

	/**
	 * Errors parsed from the response, or null if none were added.
	 */
	public List getErrors() {
		return errors;
	}

	public void setReceiver(ResponseBase receiver) {
		this.receiver = receiver;
	}

	public void addError(ApiError error) {
		if (errors == null)
			errors = new ArrayList();
		errors.add(error);
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * Returns the first error whose code is one of the preferred codes, otherwise the first error.
	 */
	public ApiError findPrimaryError() {
		Iterator iterator = this.getErrors().iterator();

		while (iterator.hasNext()) {
			ApiError error = (ApiError) iterator.next();
			int[] codes = this.errorCodes;
			int count = codes.length;

			for (int index = 0; index < count; ++index) {
				int code = codes[index];
				if (error.getCode() == code) {
					return error;
				}
			}
		}

		return (ApiError) this.getErrors().get(0);
	}

	public ResponseBase getReceiver() {
		return this.receiver;
	}

	public boolean isSuccess() {
		return success;
	}
}
