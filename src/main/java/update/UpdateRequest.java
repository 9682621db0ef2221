/*
 * Runs as a chain of posts. start dispatches the configuration request, and each success comes
 * back through the callback to onStepDone, which records the result and dispatches whatever
 * nextStep picks. The step in flight is kept in operation and the configuration's versions in
 * versions, and both are read when the reply arrives. A failure, an error or an exception while
 * posting sends one message and dispatches nothing more, so the chain stops there.
 */
package update;

import android.content.Context;
import android.os.Bundle;

import app.db.PreferenceStore;
import app.db.ServiceUrls;

import common.CommunicationResponse;

import core.communication.ApiResponse;
import core.communication.BaseCommunicationTask;
import core.communication.DownloadService;
import core.communication.HttpRequestHelper;

import exceptions.IncorrectDeviceIDException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.dataUpdateModule.PrivateKeysData.PrivateKeyConstants;
import modules.dataUpdateModule.PrivateKeysData.PrivateKeyParser;
import modules.dataUpdateModule.VersionData.ConfigurationParser;
import modules.dataUpdateModule.VersionData.ConfigurationVersionHolder;
import modules.dataUpdateModule.VersionData.JsonObjects;
import modules.flashPassManagerModule.FlashPassAnimData.FlashPassAnimation;
import modules.flashPassManagerModule.FlashPassAnimData.FlashPassAnimationParser;
import modules.flashPassManagerModule.FlashPassAnimData.FlashPassJsonFactory;
import modules.topologyManagerModule.topologyData.JsonObjectFactory;
import modules.topologyManagerModule.topologyData.TopologyConstants;
import modules.topologyManagerModule.topologyData.TopologyParser;
import modules.uiStyleSheetModule.styleData.TicketStyleParser;
import modules.uiStyleSheetModule.styleData.UIStyleParser;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.MessageSender;

/**
 * Brings the SDK's data up to date: first the configuration, whose version ids tell which of the
 * topology (with the style sheets), the private key and the flash-pass animations have changed;
 * then each changed one, in that order. A version is stored once its data is stored. Ends with a
 * success message, or the first failure or error.
 */
public class UpdateRequest extends BaseCommunicationTask {

    /**
     * The steps run in this numeric order. nextStep relies on it by comparing with <, so a new
     * step has to be placed by its value, not only by its name.
     */
    private static final int CONFIGURATION = 0;
    private static final int TOPOLOGY = 1;
    private static final int PRIVATE_KEY = 2;
    private static final int FLASH_PASS = 3;
    private static final int DONE = 4;

    /**
     * Set only by a successful CONFIGURATION step. nextStep and the version writes dereference it,
     * so no other step may run first.
     */
    private ConfigurationVersionHolder versions;

    public UpdateRequest(int requestId, Context context, MessageSender sender) {
        super(requestId, context, sender);
    }

    public void start() {
        dispatch(CONFIGURATION);
    }

    private void post(JSONObject request, String url, Class<?> parser) throws JSONException, SDKNotInitializedException, IncorrectDeviceIDException {
        new DownloadService().startPostRequest(context, request, url, parser, createCallback());
    }

    @Override
    protected void dispatch(int step) {
        // Recorded before posting, because onStepDone reads it to learn which reply came back.
        this.operation = step;
        try {
            switch (step) {
                case CONFIGURATION:
                    post(JsonObjects.orEmptyJson(null), ServiceUrls.getConfigurationUrl(context), ConfigurationParser.class);
                    break;
                case TOPOLOGY:
                    post(JsonObjectFactory.create(), ServiceUrls.getTicketTypesUrl(context), TopologyAndStylesParser.class);
                    break;
                case PRIVATE_KEY:
                    // Written out in full because the imported JsonObjectFactory is the topology
                    // package's one.
                    post(modules.dataUpdateModule.PrivateKeysData.JsonObjectFactory.create(),
                            ServiceUrls.getActualClientPrivateKeyUrl(context), PrivateKeyParser.class);
                    break;
                case FLASH_PASS:
                    post(FlashPassJsonFactory.create(), ServiceUrls.getFlashPassAnimationUrl(context), FlashPassAnimationParser.class);
                    break;
                default:
                    // DONE, or any value outside the four steps, ends the chain with the single
                    // success message.
                    messageSender.send(CommunicationResponse.success(requestId, "SDK data up to date"));
                    break;
            }
        } catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
            // The step's request was not sent, so no callback comes and the chain ends here.
            reportError(e);
        }
    }

    /**
     * The first step after the given one whose stored version differs from the configuration's.
     */
    private int nextStep(int step) {
        PreferenceStore store = getPassPhraseSource();
        // -1 is read when no version has been stored yet, so a first run fetches every part unless
        // the server itself reports -1. Example: stored versions 4, 2 and 7 against configuration
        // versions 4, 3 and 7 give nextStep(CONFIGURATION) = PRIVATE_KEY, skipping topology, and
        // then nextStep(PRIVATE_KEY) = DONE.
        if (step < TOPOLOGY && store.getInt(TopologyConstants.LATEST_TOPOLOGY_VERSION_KEY, -1) != versions.getTopologyVersionId())
            return TOPOLOGY;
        if (step < PRIVATE_KEY && store.getInt(PrivateKeyConstants.latestPrivateKey, -1) != versions.getRsaKeyId())
            return PRIVATE_KEY;
        if (step < FLASH_PASS && store.getInt(FlashPassAnimation.AnimationKeys.latestAnimationsKey, -1) != versions.getFlashPassAnimationId())
            return FLASH_PASS;
        return DONE;
    }

    private void onStepDone(Bundle result) {
        PreferenceStore store = getPassPhraseSource();
        switch (operation) {
            case CONFIGURATION:
                // The parser's reply travels in the result bundle under "response", and its
                // receiver is the version holder.
                versions = (ConfigurationVersionHolder) ((ApiResponse) result.getSerializable("response")).getReceiver();
                break;
            case TOPOLOGY:
                // Stored only after the data step has succeeded, so a failed step keeps the old
                // version and is fetched again on the next update.
                store.putInt(TopologyConstants.LATEST_TOPOLOGY_VERSION_KEY, versions.getTopologyVersionId());
                break;
            case PRIVATE_KEY:
                store.putInt(PrivateKeyConstants.latestPrivateKey, versions.getRsaKeyId());
                break;
            case FLASH_PASS:
                store.putInt(FlashPassAnimation.AnimationKeys.latestAnimationsKey, versions.getFlashPassAnimationId());
                break;
        }
        dispatch(nextStep(operation));
    }

    /**
     * The topology's answer carries the style sheets too: the UI's and the tickets'.
     */
    public static class TopologyAndStylesParser extends HttpRequestHelper.ResponseParser {
        @Override
        public int processResponse(Context context, JSONObject json, Bundle result) {
            // All three parsers fill the same result bundle. Each later one runs only while the
            // outcome is 0, and the first nonzero outcome is the one returned.
            int outcome = new TopologyParser().processResponse(context, json, result);
            if (outcome == 0) outcome = new UIStyleParser().processResponse(context, json, result);
            if (outcome == 0) outcome = new TicketStyleParser().processResponse(context, json, result);
            return outcome;
        }
    }

    protected HttpRequestHelper.CallbackReceiver createCallback() {
        return new HttpRequestHelper.CallbackReceiver() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(Bundle resultData) {
                onStepDone(resultData);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // Nothing is dispatched after a failure, so the later steps are skipped and their
                // stored versions stay as they were.
                messageSender.send(CommunicationResponse.failure(requestId, errorCode, errorMessage));
            }

            @Override
            public void onError(SerializableException e) {
                messageSender.send(CommunicationResponse.error(requestId, e));
            }
        };
    }
}
