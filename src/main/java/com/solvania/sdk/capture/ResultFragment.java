/*
 * Shows the final result screen of a verification flow: a title, a message, an optional privacy
 * link, an SVG icon and a continue button. newInstance packs the title, message and policy flag
 * into the argument bundle, and onCreate copies them into fields and shows the shared overlay
 * layout. onCreateView then builds the screen from those fields plus state read from
 * SdkHolder.config. The title string chooses the text, colour and icon, and the button only
 * notifies the listener set through setListener.
 */
package com.solvania.sdk.capture;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.activities.ShuftiVerifyActivity;
import com.solvania.sdk.config.SdkConfig;
import com.solvania.sdk.config.SdkHolder;
import com.solvania.sdk.utils.SPUtils;

public class ResultFragment extends Fragment {


    /**
     * Notified when the continue button is pressed; until setListener runs it is null and a press
     * is ignored.
     */
    OnContinueListener mListener;

    TextView title_tv;
    TextView message;
    TextView privacy_tv;
    Button process_btn;
    WebView iconWebView;
    private String title;
    private String messageText;
    private String policy;

    public ResultFragment() {
        // Required empty public constructor
    }

    /**
     * The activity is stored as the OnContinueListener, so ShuftiVerifyActivity has to implement
     * that interface for this assignment to compile.
     */
    public void setListener(ShuftiVerifyActivity activity) {
        mListener = activity;
    }


    public interface OnContinueListener {
        void onContinue();
    }

    /**
     * title and policy_visibility must be non-null, because onCreateView calls equalsIgnoreCase on
     * both; a policy value of "0" hides the privacy link, and any other value shows it.
     */
    public static ResultFragment newInstance(String title, String message, String policy_visibility) {
        ResultFragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("privacy", policy_visibility);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            SdkHolder.config.getOverlayLayout().setVisibility(View.VISIBLE);
            title = getArguments().getString("title");
            messageText = getArguments().getString("message");
            policy = getArguments().getString("privacy");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_result, container, false);
        SPUtils.setFooter(view);

        // When no message was given the log text is null, rather than the string "Result:null".
        SPUtils.sendLog("SPMOB7", messageText != null ? "Result:" + messageText : null, "Result Screen");
        SdkHolder.config.setTransactionId("ResultScreen");

        title_tv = view.findViewById(R.id.main_tv);
        message = view.findViewById(R.id.secound_tv);
        privacy_tv = view.findViewById(R.id.link_tv);
        process_btn = view.findViewById(R.id.processed_btn);

        privacy_tv.setMovementMethod(LinkMovementMethod.getInstance());
        iconWebView = view.findViewById(R.id.webView);

        privacy_tv.setVisibility(policy.equalsIgnoreCase("0") ? View.GONE : View.VISIBLE);

        process_btn.setOnClickListener(view1 -> {
            if (mListener != null) {
                mListener.onContinue();
            }
        });


        title_tv.setText(title);
        message.setText(messageText);
        iconWebView.clearCache(true);
        // Red is the default title colour, and only the Success and Verification Completed
        // branches switch it to green. For example, "Request Timeout" keeps the red title and the
        // passed message and only changes the icon.
        this.title_tv.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_error_red));
        SdkConfig sdk = SdkHolder.config;
        // Titles are matched case-insensitively, so "success" also takes this branch. Here both
        // the passed title and message are replaced, and the message depends on whether
        // sdk.getUserName() equals "face", "document" or anything else.
        if (title.equalsIgnoreCase("Success")) {
            this.title_tv.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_success_green));
            this.title_tv.setText(getString(R.string.sp_Verified));
            if (sdk.getUserName().equalsIgnoreCase("face")) {
                this.message.setText(R.string.sp_your_face_liveness_has_been_verified);
            } else if (sdk.getUserName().equalsIgnoreCase("document")) {
                this.message.setText(R.string.sp_your_document_has_been_verified);
            } else
                this.message.setText(getString(R.string.sp_your_identity_has_been_verified));

            iconWebView.loadUrl("file:///android_asset/tick.svg");
        } else if (title.equalsIgnoreCase("Failure")) {
            this.title_tv.setText(getString(R.string.sp_Verification_Unsuccessful));
            // On failure the message shown is the workflow id from the config, not the message
            // argument.
            this.message.setText(sdk.getWorkflowId());
            iconWebView.loadUrl("file:///android_asset/cross.svg");
        } else if (title.equalsIgnoreCase("Verification Completed")) {
            this.title_tv.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_success_green));
            if (sdk.getStatus().equals("1")) {
                iconWebView.loadUrl("file:///android_asset/like_dark.svg");
            } else {
                iconWebView.loadUrl("file:///android_asset/like.svg");
            }
        } else if (title.equalsIgnoreCase("Invalid Request")) {
            iconWebView.loadUrl("file:///android_asset/warning.svg");

        } else if (title.equalsIgnoreCase("Request Unauthorized")) {
            this.title_tv.setText(R.string.sp_unauthorized_request);
            iconWebView.loadUrl("file:///android_asset/warning.svg");
        } else if (title.equalsIgnoreCase("Request Timeout")) {
            iconWebView.loadUrl("file:///android_asset/timeout.svg");
        } else {
            iconWebView.loadUrl("file:///android_asset/cross.svg");
        }

        // Set the background color programmatically
        if (sdk.getStatus().equals("1")) {
            // A status of "1" selects the dark variants, both here and for the like icon chosen
            // above.
            int darkColor = ContextCompat.getColor(requireActivity(), R.color.dark_background);

            iconWebView.setBackgroundColor(darkColor);
        }

        return view;
    }


}
