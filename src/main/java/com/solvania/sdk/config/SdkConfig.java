/*
 * Holds the state of one SDK session: tokens, ids, URLs, flags, views, the socket, and the
 * captured images and results. Most fields are static, so every instance shares their values even
 * when they are written through instance setters such as setWorkflowId. The remaining fields
 * belong to the instance, which SdkHolder exposes as one shared object. Setters with bodies store
 * their argument as given and getters return it, so a getter reads null or its default until the
 * matching setter has run.
 */
package com.solvania.sdk.config;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solvania.sdk.listeners.CaptureListener;
import com.solvania.sdk.listeners.EventHandler;
import com.solvania.sdk.listeners.EventListener;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkConfig {

    /**
     * Static, and null until setSupportedTypes stores the caller's list. The list object itself is
     * kept, so later changes the caller makes show through getSupportedTypes.
     */
    static ArrayList<String> supportedTypes;

    /**
     * A static int, so it reads 0 until setRetryCount runs.
     */
    static int retryCount;

    /**
     * These static strings keep the last value stored through any instance. Those without an
     * initializer, such as workflowId, serverUrl, redirectUrl, countryCode and referenceId, read
     * as null until set.
     */
    static String userId = "";
    /**
     * Per instance, unlike the static strings around it.
     */
    String sessionId = "";
    static String sessionToken = "";
    static String workflowId;
    static String serverUrl;
    static String clientToken = "";
    static String captureMode = "image";
    static String status = "0";
    static String language = "";
    static String transactionId = "";
    /**
     * Per instance, and null until setFileName runs.
     */
    String fileName;
    static String selectedDocument = "";
    static String selectedCategory = "";
    static String redirectUrl;
    /**
     * Static, so this WebView reference is shared by all instances, even though setSharedWebView
     * writes it through this.
     */
    static WebView sharedWebView;
    static String countryCode;
    static String referenceId;

    static String callbackUrl = "";
    /**
     * A per-instance listener, stored by setCallback and returned by getCallback.
     */
    CaptureListener listener;

    /**
     * Static with no initializer, so getExtraData returns null until it is assigned.
     */
    static JSONObject extraData;

    /**
     * Static, so a setter called on any instance changes what the matching getter returns on every
     * instance.
     */
    static boolean cameraEnabled = false;
    static boolean showWelcome = true;
    static boolean showHelp = true;
    static boolean skipReview = false;

    String flowVersion = "1";

    int step = 0;

    /**
     * Static even though isBusy and setBusy are instance methods, so it is one flag for all
     * instances.
     */
    static private boolean busy;
    private View rootView;

    private WebView webView;

    EventListener eventListener;

    private ConstraintLayout contentLayout;

    private RelativeLayout overlayLayout;

    private ArrayList<String> documentList;

    /**
     * Per-instance flags, both false until their setters run.
     */
    private boolean uploading = false;
    private boolean finished = false;

    public String getSessionId() {
        return sessionId;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    /**
     * Takes an Integer and unboxes it into the static int, so passing null throws
     * NullPointerException.
     */
    public static void setRetryCount(Integer retryCount) {
        SdkConfig.retryCount = retryCount;
    }

    public static void setSelectedDocument(String selectedDocument) {
        SdkConfig.selectedDocument = selectedDocument;
    }

    /**
     * Boxes the static int, so it never returns null and gives 0 before any set.
     */
    public static Integer getRetryCount() {
        return retryCount;
    }

    private boolean preview = false;

    public JSONObject getExtraData() {
        return extraData;
    }

    public static String getSelectedDocument() {
        return selectedDocument;
    }

    /**
     * Static and false until setCancelled(true); isCancelled reads it without needing an instance.
     */
    static private boolean cancelled ;

    public static void setCancelled(boolean cancelled) {
        SdkConfig.cancelled = cancelled;
    }

    /**
     * Static and defaults to false: the onsite flow then sends its request to the selected
     * document's address instead of the real-time endpoint.
     */
    static private boolean realTime;

    public static boolean isRealTime() {
        return realTime;
    }

    public static void setRealTime(boolean realTime) {
        SdkConfig.realTime = realTime;
    }

    private boolean frontCamera = false;

    public WebView getWebView() {
        return webView;
    }

    /**
     * Created once per instance and never replaced. getJsonResults hands out this same list, so
     * callers add to it directly.
     */
    private List<JSONObject> jsonResults = new ArrayList<>();

    public ArrayList<String> getDocumentList() {
        return documentList;
    }

    public ConstraintLayout getContentLayout() {
        return contentLayout;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public RelativeLayout getOverlayLayout() {
        return overlayLayout;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public static void setSelectedCategory(String selectedCategory) {
        SdkConfig.selectedCategory = selectedCategory;
    }

    public static String getSelectedCategory() {
        return selectedCategory;
    }

    public String getUserName() {
        return userName;
    }

    public WebView getSharedWebView() {
        return sharedWebView;
    }


    public String getLanguage() {
        return language;
    }

    public String getStatus() {
        return status;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Null until setSocket runs.
     */
    private Socket socket;
    /**
     * A boxed Boolean, so setSuccess(null) is accepted and getSuccess can then return null.
     */
    private Boolean success = false;

    /**
     * Each starts as an empty JSONArray per instance. The setters replace the whole array, and the
     * getters return the live array rather than a copy.
     */
    private JSONArray frontImages = new JSONArray();
    private JSONArray backImages = new JSONArray();
    private JSONArray faceImages = new JSONArray();
    private JSONArray otherImages = new JSONArray();

    private String userName = "";

    public String getFlowVersion() {
        return flowVersion;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setFlowVersion(String flowVersion) {
        this.flowVersion = flowVersion;
    }

    public boolean isSkipReview() {
        return skipReview;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public boolean isBusy() {
        return busy;
    }

    public Boolean getSuccess() {
        return success;
    }

    public JSONArray getFaceImages() {
        return faceImages;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setOverlayLayout(RelativeLayout overlayLayout) {
        this.overlayLayout = overlayLayout;
    }

    public void setContentLayout(ConstraintLayout contentLayout) {
        this.contentLayout = contentLayout;
    }

    public void setHint(String hint) {

    }

    public void setDescription(String s) {
    }

    public void setMessage(String s) {
    }

    public void setLabel(String s) {
    }

    public void setCallback(CaptureListener callback) {
        this.listener = callback;
    }

    public CaptureListener getCallback()
    {
        return listener;
    }

    public void setPendingHandler(EventHandler eventHandler) {
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    /**
     * Writes the static field through this, so every instance sees the new list.
     */
    public void setSupportedTypes(ArrayList<String> supportedTypes) {
        this.supportedTypes = supportedTypes;
    }

    public void setFaceImages(JSONArray faceImages) {
        this.faceImages = faceImages;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public void setSharedWebView(WebView sharedWebView) {
        this.sharedWebView = sharedWebView;
    }

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    public void setDocumentList(ArrayList<String> documentList) {
        this.documentList = documentList;
    }

    public void setOtherImages(JSONArray otherImages) {
        this.otherImages = otherImages;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setFrontImages(JSONArray frontImages) {
        this.frontImages = frontImages;
    }

    public void setShowWelcome(boolean showWelcome) {
        this.showWelcome = showWelcome;
    }

    public String getClientToken() {
        return clientToken;
    }

    public void setBackImages(JSONArray backImages) {
        this.backImages = backImages;
    }


    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public JSONArray getOtherImages() {
        return otherImages;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setShowHelp(boolean showHelp) {
        this.showHelp = showHelp;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setSkipReview(boolean skipReview) {
        this.skipReview = skipReview;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setUserId(String userId) {
        SdkConfig.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public int getStep() {
        return step;
    }

    public void setCaptureMode(String captureMode) {
        this.captureMode = captureMode;
    }

    public JSONArray getFrontImages() {
        return frontImages;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public JSONArray getBackImages() {
        return backImages;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public boolean isShowWelcome() {
        return showWelcome;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public ArrayList<String> getSupportedTypes() {
        return supportedTypes;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCaptureMode() {
        return captureMode;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isShowHelp() {
        return showHelp;
    }

    public View getRootView() {
        return rootView;
    }

    public List<JSONObject> getJsonResults() {
        return jsonResults;
    }

}
