/*
 * Runs a verification from the stored request to the caller's listener, with every screen
 * reporting back to this one activity through the listener interfaces it implements. onCreate
 * reads the SdkConfig kept under "key_datas" and queues the request's sections in pendingStates.
 * Each screen callback shows the next screen, and onUpload writes each proof into requestData
 * before it moves on. When the queue is empty, submit sends requestData through
 * network.PermissionChecker, and its answer reaches showResult. Every ending (result, cancel,
 * exit) builds verificationData and passes through finishWithResult, which also shares state with
 * other screens through SdkHolder.config and the static instance.
 */
package com.solvania.sdk.activities;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.capture.AutoCaptureFragment;
import com.solvania.sdk.capture.ConsentFragment;
import com.solvania.sdk.capture.CountrySelectionFragment;
import com.solvania.sdk.capture.ProofSelectorFragment;
import com.solvania.sdk.capture.RequirementFragment;
import com.solvania.sdk.capture.ResultFragment;
import com.solvania.sdk.capture.SupportedTypesFragment;
import com.solvania.sdk.capture.UploadFragment;
import com.solvania.sdk.config.SdkHolder;
import com.solvania.sdk.listeners.AsyncListener;
import com.solvania.sdk.listeners.ConsentListener;
import com.solvania.sdk.listeners.CountryClickListener;
import com.solvania.sdk.listeners.ExitListener;
import com.solvania.sdk.listeners.RequirementListener;
import com.solvania.sdk.listeners.UploadCallback;
import com.solvania.sdk.model.SdkConfig;
import com.solvania.sdk.network.PermissionChecker;
import com.solvania.sdk.storage.SecureStorage;
import com.solvania.sdk.utils.SPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The capture flow: the requirement and consent screens, then for each section of the request
 * (by state: 0 face, 1 document, 2 address, 3 consent, 4 document_two) the supported types, the
 * country, the proof selector and the capture or upload screen. The proofs go into the request,
 * which is sent once the last section is done; the result screen hands the answer to the
 * caller's listener.
 */
public class ShuftiVerifyActivity extends AppCompatActivity implements ResultFragment.OnContinueListener,
        CountryClickListener, UploadCallback, ConsentListener, RequirementListener, ExitListener, AsyncListener {

    /**
     * Indexed by state number, so SECTIONS[state] is the request key of that section;
     * SECTION_ORDER and onUpload rely on this order.
     */
    private static final String[] SECTIONS = {"face", "document", "address", "consent", "document_two"};
    /** The order in which the sections are walked. */
    private static final int[] SECTION_ORDER = {0, 1, 4, 2, 3};
    /**
     * Types that need a back side: in states 1 and 4, onUpload opens a second capture for these
     * after the front.
     */
    private static final List<String> TWO_SIDED_TYPES = Arrays.asList("id_card", "driving_license", "credit_or_debit_card");

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer activity's reference is kept.
     */
    private static ShuftiVerifyActivity instance;

    /**
     * Stays null when storage has no "key_datas"; finishWithResult then calls no listener.
     */
    private SdkConfig sdkConfig;
    /**
     * Starts empty so the optString reads below work without a stored config; otherwise it is the
     * object from SdkConfig.getRequestData, and onUpload writes proofs into that same object.
     */
    private JSONObject requestData = new JSONObject();
    private String clientId, secretKey, accessToken;
    private String mode;
    /**
     * Sections still to do, in walking order; the head is the section on screen and is removed
     * only once all its sides are uploaded.
     */
    private final List<Integer> pendingStates = new ArrayList<>();
    /**
     * Country picked for the current section; nextSection resets it so one section's country never
     * lands in the next.
     */
    private String country = "";
    /**
     * What the caller's listener receives; each ending clears it and fills it again.
     */
    private final HashMap<String, String> verificationData = new HashMap<>();

    public static ShuftiVerifyActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.solvania.sdk.config.SdkConfig config = SdkHolder.config;
        // A status of "1" selects the dark theme; any other value selects the light one.
        setTheme(config.getStatus().equals("1") ? R.style.darkTheme : R.style.lightTheme);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.sp_activity_shufti_verify);
        instance = this;
        // Other screens reach these layouts through SdkHolder.config, so they must be registered
        // before any fragment is shown.
        config.setContentLayout((ConstraintLayout) findViewById(R.id.sp_content_layout));
        config.setOverlayLayout((RelativeLayout) findViewById(R.id.sp_overlay_layout));

        if (SecureStorage.getInstance().contains("key_datas")) {
            sdkConfig = (SdkConfig) SecureStorage.getInstance().get("key_datas");
            requestData = sdkConfig.getRequestData();
            JSONObject credentials = sdkConfig.getCredentials();
            // A missing key gives null here; authorization() uses a non-empty access_token and
            // otherwise builds Basic credentials from client_id and secret_key.
            clientId = credentials.optString("client_id", null);
            secretKey = credentials.optString("secret_key", null);
            accessToken = credentials.optString("access_token", null);
        }
        // The capture screens send the session token as the reference of their frames.
        config.setSessionToken(requestData.optString("reference"));
        // Without verification_mode the session runs in "any" mode; the supported types, proof
        // selector and upload screens all receive this value.
        mode = requestData.optString("verification_mode", "any");
        // Example: a request holding "address", "face" and "document" gives pendingStates [0, 1,
        // 2]; one holding "document_two" and "document" gives [1, 4].
        for (int state : SECTION_ORDER) {
            if (requestData.has(SECTIONS[state])) {
                pendingStates.add(state);
            }
        }
        // The user name is set only for a lone face or document section: [1] gives "document",
        // while [0, 1] or [2] give "".
        config.setUserName(pendingStates.size() == 1 && pendingStates.get(0) <= 1 ? SECTIONS[pendingStates.get(0)] : "");

        RequirementFragment requirement = RequirementFragment.newInstance(requestData);
        requirement.setListener(this);
        // Shown as root, so a back press here cancels the verification.
        show(requirement, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Pushed screens return on back; a root screen first clears the whole back stack, and
     * onBackPressed treats an empty stack as a cancel.
     */
    private void show(Fragment fragment, boolean addToBackStack) {
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction().replace(R.id.sp_fragment_container, fragment).addToBackStack(null).commit();
        } else {
            getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(R.id.sp_fragment_container, fragment).commit();
        }
    }

    @Override
    public void onProceed() {
        ConsentFragment consent = ConsentFragment.newInstance("", "");
        consent.setListener(this);
        show(consent, false);
    }

    @Override
    public void onConsentAccepted() {
        // Accepting consent starts the first queued section; with none queued, the request is sent
        // straight away.
        nextSection();
    }

    @Override
    public void onConsentCancelled() {
        // Also reached by a back press on any root screen; it reports a cancelled event with the
        // request's reference.
        verificationData.clear();
        verificationData.put("reference", requestData.optString("reference"));
        verificationData.put("event", "verification.cancelled");
        verificationData.put("message", "User has cancelled verification.");
        finishWithResult();
    }

    /** Opens the next section, or sends the request once every section has its proofs. */
    private void nextSection() {
        // Also true for a request with no sections at all, which is then sent as it is.
        if (pendingStates.isEmpty()) {
            submit();
            return;
        }
        int state = pendingStates.get(0);
        country = "";
        // Face has no type or country: onProofCaptured with state 0 skips the country list, and
        // onCountryClick then opens the proof selector with country "".
        if (state == 0) {
            onProofCaptured(state, "face", mode, "");
            return;
        }
        // Each non-face section starts on its own root screen, so back from its type list cancels.
        SupportedTypesFragment supportedTypes = SupportedTypesFragment.newInstance(state, requestData, mode);
        supportedTypes.setContext(this);
        supportedTypes.setListener(this);
        show(supportedTypes, false);
    }

    @Override
    public void onProofCaptured(int state, String supportedType, String imageType, String countryCode) {
        // A country list is pushed only when no country came with the pick, and never for face (0)
        // or consent (3); its pick comes back through onCountryClick.
        if ((countryCode == null || countryCode.isEmpty()) && state != 0 && state != 3) {
            show(CountrySelectionFragment.newInstance(this, state, supportedType, imageType), true);
            return;
        }
        onCountryClick(state, supportedType, imageType, countryCode);
    }

    @Override
    public void onCountryClick(int state, String supportedType, String imageType, String countryCode) {
        // A null country is stored as "", so onUpload adds no "country" key.
        country = countryCode == null ? "" : countryCode;
        ProofSelectorFragment selector = ProofSelectorFragment.newInstance(state, supportedType, mode);
        selector.setListener(this);
        show(selector, true);
    }

    @Override
    public void onOptionSelected(int state, String supportedType, String option, String extra) {
        // Always the front side; onUpload opens the back side itself when the type needs one.
        show(captureScreen(state, supportedType, option, false), true);
    }

    private Fragment captureScreen(int state, String supportedType, String option, boolean backSide) {
        // Only "capture" opens the camera screen; "record", "upload" and any other option open the
        // upload screen.
        if ("capture".equals(option)) {
            AutoCaptureFragment capture = AutoCaptureFragment.newInstance(state, supportedType, backSide);
            capture.setContext(this);
            capture.setUploadListener(this);
            capture.setExitListener(this);
            return capture;
        }
        // "record" forces "video_only"; other options keep the session mode.
        UploadFragment upload = UploadFragment.newInstance(state, "record".equals(option) ? "video_only" : mode, supportedType, country, backSide);
        upload.setContext(this);
        upload.setListener(this);
        return upload;
    }

    @Override
    public void onUpload(File file, String data, String source, String format, String type, String side,
                         String note, Button okButton, Button retakeButton) {
        // The proof belongs to the head of the queue; the queue advances only at the end of this
        // method.
        int state = pendingStates.get(0);
        try {
            JSONObject section = requestData.optJSONObject(SECTIONS[state]);
            // A section object is created when the request names no object under that key, so the
            // proof still has a place.
            if (section == null) {
                section = new JSONObject();
                requestData.put(SECTIONS[state], section);
            }
            boolean back = "back".equals(side);
            // The front goes under "proof" and the back under "additional_proof", so a retake of
            // one side replaces only that side.
            section.put(back ? "additional_proof" : "proof", data);
            // Face keeps no selected_type; every other section records the type just uploaded.
            if (state != 0) {
                section.put("selected_type", type);
            }
            if (!country.isEmpty()) {
                section.put("country", country);
            }
            okButton.setEnabled(true);
            retakeButton.setEnabled(true);
            // Example: an id_card front in state 1 uploaded from a file pushes an upload screen
            // for the back; that callback has side "back", skips this branch and completes the
            // section.
            if (!back && (state == 1 || state == 4) && TWO_SIDED_TYPES.contains(type)) {
                show(captureScreen(state, type, "upload".equals(source) ? "upload" : "capture", true), true);
                return;
            }
        } catch (JSONException e) {
            // A JSON failure ends the whole verification with the exception's message as the
            // error.
            onExit(e.getMessage());
            return;
        }
        // Removing the finished section before nextSection makes the next head current, or sends
        // the request when none is left.
        pendingStates.remove(0);
        nextSection();
    }

    private void submit() {
        com.solvania.sdk.config.SdkConfig config = SdkHolder.config;
        // The loader page appears only when both the root view and the WebView have been
        // registered in SdkHolder.config.
        if (config.getRootView() != null && config.getWebView() != null) {
            config.getRootView().setVisibility(View.VISIBLE);
            config.getWebView().setVisibility(View.VISIBLE);
            config.getWebView().loadDataWithBaseURL("", SPUtils.setVerificationLoader(this), "text/html", "UTF-8", "");
        }
        // The selected document value is the URL the request goes to; the answer comes back on the
        // main thread through the AsyncListener methods below.
        boolean sent = PermissionChecker.getInstance(clientId, secretKey, accessToken)
                .sendRequest(com.solvania.sdk.config.SdkConfig.getSelectedDocument(), requestData, this, this);
        // Offline nothing is sent, and the flow ends with the no-internet message as its error.
        if (!sent) {
            onExit(getString(R.string.sp_no_internet_connection));
        }
    }

    private void showResult(String result, boolean refused) {
        verificationData.clear();
        String event = "";
        String message = "";
        try {
            // Every top-level key is copied as text, nested objects as their JSON; an error
            // object's message wins over declined_reason.
            JSONObject answer = new JSONObject(result);
            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                verificationData.put(key, answer.get(key).toString());
            }
            event = answer.optString("event");
            JSONObject error = answer.optJSONObject("error");
            message = error != null ? error.optString("message") : answer.optString("declined_reason");
        } catch (JSONException e) {
            // Unparseable text leaves the event "", so a refused answer gets "Invalid Request" and
            // any other gets "Verification Completed".
            message = e.getMessage();
        }
        String title;
        // Refused answers come from onVerificationFailed; example: event "request.timeout" gives
        // "Request Timeout".
        if (refused) {
            title = event.equals("request.unauthorized") ? "Request Unauthorized"
                    : event.equals("request.timeout") ? "Request Timeout" : "Invalid Request";
        } else if (event.equals("verification.accepted")) {
            title = "Success";
        } else if (event.equals("verification.declined")) {
            title = "Failure";
            // The declined reason is handed to setWorkflowId.
            SdkHolder.config.setWorkflowId(message);
        } else {
            title = "Verification Completed";
        }
        // The result becomes the only screen; its continue button sends the verificationData built
        // here.
        ResultFragment resultFragment = ResultFragment.newInstance(title, message, "0");
        resultFragment.setListener(this);
        show(resultFragment, false);
    }

    @Override
    public void onVerificationResponse(String result) {
        // A 2xx answer to the request itself goes through the same handling as a status answer.
        showResult(result, false);
    }

    @Override
    public void onVerificationFailed(String result) {
        showResult(result, true);
    }

    @Override
    public void onVerificationSuccess(String result) {
        showResult(result, false);
    }

    @Override
    public void onContinue() {
        finishWithResult();
    }

    @Override
    public void onExit(String message) {
        // Exits carry an empty event and the message under "error", so the caller can tell them
        // from results and cancels.
        verificationData.clear();
        verificationData.put("reference", requestData.optString("reference"));
        verificationData.put("event", "");
        verificationData.put("error", message);
        finishWithResult();
    }

    private void finishWithResult() {
        // The activity finishes even when there is no listener to tell.
        if (sdkConfig != null && sdkConfig.getVerificationListener() != null) {
            sdkConfig.getVerificationListener().verificationStatus(verificationData);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Read before the pop, so the checks below see the screen being left.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.sp_fragment_container);
        // Leaving the camera screen by back notifies the capture callback with a fixed reason.
        if (current instanceof AutoCaptureFragment && SdkHolder.config.getCallback() != null) {
            SdkHolder.config.getCallback().onCaptureAborted("sp_sdk_backpress");
        }
        // With an empty back stack the screen is a root one, and back cancels the verification.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            onConsentCancelled();
            return;
        }
        getSupportFragmentManager().popBackStackImmediate();
        // After leaving a capture or upload screen, the event listener enables the options
        // screen's choices again.
        if ((current instanceof AutoCaptureFragment || current instanceof UploadFragment) && SdkHolder.config.getEventListener() != null) {
            SdkHolder.config.getEventListener().enableOptions();
        }
    }

    /** Asks the user whether the capture works for them and records the answer. */
    public void openFeedback() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.sp_dialog_sdk);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.sp_feedback);
        ((TextView) dialog.findViewById(R.id.sub_title)).setText(R.string.sp_feedback_question);
        Button reject = dialog.findViewById(R.id.reject);
        Button accept = dialog.findViewById(R.id.accept);
        reject.setText(R.string.sp_no);
        accept.setText(R.string.sp_yes);
        reject.setOnClickListener(v -> {
            // The transaction id is passed in the screen slot of sendLog; both answers log and
            // then close the dialog.
            SPUtils.sendLog("Feedback", "negative", SdkHolder.config.getTransactionId());
            dialog.dismiss();
        });
        accept.setOnClickListener(v -> {
            SPUtils.sendLog("Feedback", "positive", SdkHolder.config.getTransactionId());
            dialog.dismiss();
        });
        dialog.show();
    }

    @Override
    public int describeContents() {
        // Needed because CountryClickListener is Parcelable; no special contents are described.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flow lives in this activity; nothing of it is written out.
    }
}
