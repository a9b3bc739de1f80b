/*
 * Shows a consent screen and reports the user's choice to a ConsentListener. onCreateView inflates
 * the layout, records the screen name on the shared SDK config, gives every control the same click
 * handler and fills the description from the config's extra data. onClick flips a checked flag,
 * which swaps the tick's icon and tint and the confirm button's background. Checking enables
 * confirm and unchecking disables it. Confirm and cancel go straight to the listener.
 */
package com.solvania.sdk.capture;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.config.SdkConfig;
import com.solvania.sdk.config.SdkHolder;
import com.solvania.sdk.listeners.ConsentListener;
import com.solvania.sdk.utils.SPUtils;

public class ConsentFragment extends Fragment implements View.OnClickListener {
    private ConsentListener listener;
    TextView linkText;
    Button confirmButton,cancelButton;
    TextView descriptionText;
    ConstraintLayout agreeLayout;
    ImageView checkIcon;
    boolean checked = false;

    /**
     * Both parameters are ignored and no arguments bundle is set, so the fragment keeps no state
     * from them.
     */
    public static ConsentFragment newInstance(String supportedType, String imageType) {
        ConsentFragment fragment = new ConsentFragment();
        return fragment;
    }

    public void setListener(ConsentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // A tap on the tick icon, the whole agree row or the link text flips the same flag. The
        // icon, the tint, the confirm background and confirm's enabled state always change
        // together, so they cannot drift apart.
        if (view == checkIcon || view == agreeLayout || view == linkText) {
            if (checked) {
                checkIcon.setImageResource(R.drawable.sp_radio_icon_uncheck);
                checkIcon.setImageTintList(ContextCompat.getColorStateList(getContext(),R.color.image_background));
                confirmButton.setBackgroundResource(R.drawable.sp_account_type_border_grey);
                confirmButton.setEnabled(false);
                checked = false;
            } else {
                checkIcon.setImageResource(R.drawable.sp_ic_tick);
                checkIcon.setImageTintList(ContextCompat.getColorStateList(getContext(),R.color.white_color));
                checkIcon.setDrawingCacheBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_button_color));
                confirmButton.setBackgroundResource(R.drawable.sp_blue_round_button);
                confirmButton.setEnabled(true);
                checked = true;
            }
        }
        else if(view == confirmButton){
            // The listener is called without a null check, so setListener must run before the
            // buttons can be tapped.
            listener.onConsentAccepted();
        } else if (view == cancelButton){
            listener.onConsentCancelled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_consent, container, false);
        SPUtils.setFooter(view);

        // The shared config's transaction id is overwritten with this screen's name each time the
        // view is built.
        SdkHolder.config.setTransactionId("ConsentScreen");

        confirmButton = view.findViewById(R.id.con_btn);
        cancelButton = view.findViewById(R.id.cancel_btn);
        checkIcon = view.findViewById(R.id.check);
        descriptionText = view.findViewById(R.id.consent_description);
        linkText = view.findViewById(R.id.link_tv);
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        linkText.setOnClickListener(this);

        checkIcon.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        agreeLayout = view.findViewById(R.id.agree_layout);
        agreeLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The consent sentence takes the config's extra data as its format argument.
        descriptionText.setText(getString(R.string.sp_declaration_of_consent, SdkHolder.config.getExtraData()));
        return view;
    }

}
