/*
 * Uploads a user photo, or requests it from the server, for a given user id and auth token, and
 * reports results through messageSender. setPhoto resizes a photo to fit 1024x1024, compresses it
 * to JPEG and keeps it as a Base64 string. upload() sends that string and, once the server accepts
 * it, stores the same string through UserSession. Both upload() and download() first check for
 * automatic logout and send nothing if it applies. dispatch() records requestType so the shared
 * callback knows which success path to take, and both success paths clear the account deferral in
 * preferences.
 */
package app.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import app.db.PreferenceStore;
import app.db.ServiceUrls;

import core.communication.BaseCommunicationTask;
import core.communication.DownloadService;
import core.communication.HttpRequestHelper;

import exceptions.AutomaticLogoutException;
import exceptions.IncorrectDeviceIDException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import java.io.ByteArrayOutputStream;

import modules.userAccountManagerModule.UserData.DownloadUserPhotoParser;
import modules.userAccountManagerModule.UserData.UploadUserPhotoParser;
import modules.userAccountManagerModule.UserData.UserRequestFactory;

import org.json.JSONException;

import resources.StringResources;

import sdk.MessageSender;

import common.CommunicationResponse;

public class UserPhotoRequest extends BaseCommunicationTask {

	private static final int UPLOAD = 0;
	private static final int DOWNLOAD = 1;

    private long userId;
	private String authToken;
	/**
	 * Base64 JPEG without line breaks, the form that UserSession.getUserPhoto decodes. It stays
	 * null until setPhoto runs.
	 */
	private String photoData;

	public UserPhotoRequest(
			int responseCode,
			Context context,
			MessageSender sender
	) {
		super(responseCode, context, sender);
	}

	/* ============================= public interface ============================================ */

	public UserPhotoRequest setUserId(long userId) {
		this.userId = userId;
		return this;
	}

	/**
	 * Scaling, compression and encoding all happen here at set time, so upload() only sends the
	 * stored string.
	 */
	public UserPhotoRequest setPhoto(Bitmap userPhoto) {

		Bitmap scaledDownBitmap = scaleBitmap(userPhoto, 1024, 1024);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		scaledDownBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);

		this.photoData = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

		return this;
	}

	public UserPhotoRequest setAuthToken(String authToken) {
		this.authToken = authToken;
		return this;
	}

	/**
	 * Fills the bounding box along one side while keeping the aspect ratio, and enlarges small
	 * images as well as shrinking large ones. Example: 2000x1000 has ratio 2.0; 1024/1024 = 1.0 is
	 * not greater, so height = 1024 / 2.0 = 512 and width = 1024. A 500x500 image becomes
	 * 1024x1024.
	 */
	private Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {

		if (maxHeight > 0 && maxWidth > 0) {

			int width = bm.getWidth();
			int height = bm.getHeight();
			float ratio = (float) width / (float) height;
			// If the box is relatively wider than the image, height is the limiting side. Example:
			// 1000x2000 gives ratio 0.5; 1.0 > 0.5, so width = 1024 * 0.5 = 512 and height = 1024.
			if (((float) maxWidth / (float) maxHeight) > ratio) {
				width = (int) ((float) maxHeight * ratio);
				height = maxHeight;
			} else {
				height = (int) ((float) maxWidth / ratio);
				width = maxWidth;
			}
			bm = Bitmap.createScaledBitmap(bm, width, height, true);
		}
		return bm;
	}

		/**
		 * The automatic-logout check runs before any network call. When it applies, the caller
		 * gets AutomaticLogoutException and dispatch is skipped.
		 */
		public void upload() {
			if (AutomaticLogout.checkAutomaticLogout(context)) {
				messageSender.send(CommunicationResponse.error(requestId, new AutomaticLogoutException()));
				return;
			}
			dispatch(UPLOAD);
		}

		public void download() {
			if (AutomaticLogout.checkAutomaticLogout(context)) {
				messageSender.send(CommunicationResponse.error(requestId, new AutomaticLogoutException()));
				return;
			}
			dispatch(DOWNLOAD);
		}

	/* =========================== internal logic ============================================ */

    private void sendDownloadRequest(){
		try {
			// The body is built from userId and authToken by buildPasswordCheckRequest, posted to
			// the user photo URL, and parsed by DownloadUserPhotoParser.
			new DownloadService().startPostRequest(
					context,
					UserRequestFactory.buildPasswordCheckRequest(userId, authToken),
					ServiceUrls.getUserPhotoUrl(context),
					DownloadUserPhotoParser.class,
					createCallback());
		} catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
			handleError(requestId, e);
		}
    }

    private void onPhotoDownloaded() {
		messageSender.send(CommunicationResponse.success(requestId, context, StringResources.PHOTO_DOWNLOAD_SUCCESS));
    }

	/**
	 * Runs only after the server accepted the upload, so the locally stored photo changes only on
	 * success. A storage exception goes to handleError and suppresses the success message.
	 */
	private void savePhotoLocally() {

		try {
			UserSession.setUserPhoto(PreferenceStore.getInstance(context), photoData);
		} catch (SDKNotInitializedException e) {
			handleError(e);
			return;
		}

		messageSender.send(CommunicationResponse.success(requestId, context, StringResources.PHOTO_UPLOAD_SUCCESS));
	}

	private void sendUploadRequest(){
		try {
			new DownloadService().startPostRequest(
					context,
					UserRequestFactory.buildPhotoUploadRequest(userId, authToken, photoData),
					ServiceUrls.getUploadUserPhotoUrl(context),
					UploadUserPhotoParser.class,
					createCallback());
		} catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
			handleError(requestId, e);
		}
	}

	@Override
	protected void dispatch(int requestType) {
		this.requestType = requestType;

		switch (requestType) {
			case UPLOAD:
				sendUploadRequest();
				break;
			case DOWNLOAD:
				sendDownloadRequest();
				break;
			default:
				break;
		}

	}

	protected HttpRequestHelper.CallbackReceiver createCallback() {
		return new HttpRequestHelper.CallbackReceiver() {

			@Override
			public void onStarted() {
			}

			@Override
			public void onFailure(int responseCode, String alertMessage) {
				messageSender.send(CommunicationResponse.failure(requestId, responseCode, alertMessage));
			}

			@Override
			public void onSuccess(Bundle bundle) {
				switch (requestType) {
					case DOWNLOAD:
						// Both success paths clear the stored account deferral before reporting to
						// the caller.
						UserSession.clearDeferral(getPreferences());
						onPhotoDownloaded();
						break;
					case UPLOAD:
						UserSession.clearDeferral(getPreferences());
						savePhotoLocally();
						break;
					default:
						break;
				}
			}

			@Override
			public void onError(SerializableException e) {
				messageSender.send(CommunicationResponse.error(requestId, e));
			}
		};
	}
}
