package com.solvania.sdk.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.config.SdkHolder;
import com.solvania.sdk.listeners.CountryClickListener;
import com.solvania.sdk.listeners.EventListener;
import com.solvania.sdk.utils.SPUtils;

/**
 * A fragment to choose between capturing a new image, recording a video or uploading an image from the gallery or
 * storage
 */
public class ProofSelectorFragment extends Fragment implements EventListener {

    /**
     * The Type.
     */
    private String type;
    /**
     * The Mode.
     */
    private String mode;
    /**
     * The State.
     */
    private int state;
    /**
     * The Listener.
     */
    private CountryClickListener listener;
    /**
     * The Capture layout.
     */
    RelativeLayout captureLayout, /**
     * The Upload layout.
     */
    uploadLayout, /**
     * The Record layout.
     */
    recordLayout;

    /**
     * Create a new instance of the proof selector fragment and sets the parameter.
     *
     * @param state the state
     * @param type  the type
     * @param mode  the mode
     * @return the proof selector fragment
     */
    public static ProofSelectorFragment newInstance(int state, String type, String mode) {
        // state and type are passed unchanged to onOptionSelected when an option is tapped.
        ProofSelectorFragment fragment = new ProofSelectorFragment();
        Bundle args = new Bundle();
        args.putInt("state", state);
        args.putString("type", type);
        args.putString("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called through the EventListener registered in onCreateView to undo disableOptions once the
     * chosen flow returns.
     */
    @Override
    public void enableOptions() {
        captureLayout.setEnabled(true);
        recordLayout.setEnabled(true);
        uploadLayout.setEnabled(true);

    }

    public void setListener(CountryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Disable layout options to disable the click listener and don't get trigger the click event when the layout is
     * clicked more than one time.
     */
    void disableOptions() {
        // All three are disabled together, so a double tap cannot start two flows before
        // enableOptions runs.
        captureLayout.setEnabled(false);
        recordLayout.setEnabled(false);
        uploadLayout.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String eventName = "ProofSelectorScreen";
        if (getArguments() != null) {
            state = getArguments().getInt("state");
            type = getArguments().getString("type");
            mode = getArguments().getString("mode");
            eventName = SPUtils.getType(state) + "ProofSelectorScreen";
            SdkHolder.config.setTransactionId(eventName);
        } else {
            SdkHolder.config.setTransactionId(eventName);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_proof_select, container, false);
        SPUtils.setFooter(view);
        SdkHolder.config.getContentLayout().setVisibility(View.VISIBLE);
        // Registers this fragment so the SDK can re-enable the options later.
        SdkHolder.config.setEventListener(this);
        captureLayout = view.findViewById(R.id.captureImage);
        uploadLayout = view.findViewById(R.id.uploadImage);
        recordLayout = view.findViewById(R.id.record_video);


        // mode must not be null. Any value other than these two leaves all three options as
        // inflated.
        if (mode.equalsIgnoreCase("image_only")) {
            recordLayout.setVisibility(View.GONE);
            captureLayout.setVisibility(View.VISIBLE);
            uploadLayout.setVisibility(View.VISIBLE);
        } else if (mode.equalsIgnoreCase("video_only")) {
            recordLayout.setVisibility(View.VISIBLE);
            captureLayout.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.VISIBLE);
        }


        // Options are disabled before the listener runs, so a repeated tap during the callback is
        // ignored.
        captureLayout.setOnClickListener(view1 -> {
            disableOptions();
            // The fourth argument is always an empty string from this screen.
            listener.onOptionSelected(state, type, "capture", "");
        });

        recordLayout.setOnClickListener(view1 -> {
            disableOptions();
            listener.onOptionSelected(state, type, "record", "");
        });

        uploadLayout.setOnClickListener(view1 -> {
            disableOptions();
            listener.onOptionSelected(state, type, "upload", "");
        });


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
