/*
 * Plays both the caller and the user of the verification activity. The constructor registers
 * PickerProvider and stores the server URL and a config holding the credentials. start() then
 * launches the activity. Every later step acts on that activity and runs idle(), so the screen has
 * changed before the next step looks at it. Uploads answer the picker's request with a generated
 * PNG served through PickerProvider.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.shuftipro.R;
import com.solvania.sdk.activities.ShuftiVerifyActivity;
import com.solvania.sdk.config.SdkConfig;
import com.solvania.sdk.listeners.VerificationListener;
import com.solvania.sdk.storage.SecureStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the SDK caller's and the user's part in the capture flow: stores the config, starts
 * ShuftiVerifyActivity, taps through its screens and picks files as the system picker would.
 */
public class SdkFlow {
    public ShuftiVerifyActivity activity;
    /**
     * Counts the screenshots written and gives their file names a running number.
     */
    private int shot;

    public SdkFlow(String serverUrl, JSONObject request, String clientId, String secretKey, VerificationListener listener) throws JSONException {
        Robolectric.setupContentProvider(PickerProvider.class, PickerProvider.AUTHORITY);
        SdkConfig.setSelectedDocument(serverUrl);
        SecureStorage.getInstance().put("key_datas", new com.solvania.sdk.model.SdkConfig(request,
                new JSONObject().put("client_id", clientId).put("secret_key", secretKey), new JSONObject(), listener, false));
    }

    /**
     * Must follow the constructor; activity stays null until this runs, and every other step uses
     * it.
     */
    public SdkFlow start() throws InterruptedException {
        activity = Robolectric.buildActivity(ShuftiVerifyActivity.class).setup().get();
        idle();
        return this;
    }

    /**
     * Ten passes of running the main looper dry, 20 ms apart, about 200 ms in all, give other
     * threads time to post their work back to the main thread.
     */
    public void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Throws NullPointerException when the current screen has no view with this id.
     */
    public void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        idle();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row of the supported-types list that shows this title. */
    public void pickType(String title) throws InterruptedException {
        ListView list = activity.findViewById(R.id.list);
        // Only rows the list has laid out as child views are searched; a title that matches none
        // throws AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** On the upload screen: opens the picker, picks a new PNG and confirms it. */
    public void upload(String name) throws IOException, InterruptedException {
        click(R.id.dotted_rectangle_container);
        // The tap started the picker for a result; answering that same intent with RESULT_OK and
        // the file's URI returns it as the picker's choice. The declared size equals the PNG's
        // length, so the size column matches the bytes.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        byte[] image = png();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(PickerProvider.put(name, "image/png", image, image.length)));
        idle();
        screenshot("preview-" + name);
        click(R.id.tv_ok);
    }

    /** Waits for the server's answer to reach the result screen. */
    public void awaitResult() throws InterruptedException {
        // Runs up to 50 idle() rounds, about 10 seconds, and stops once main_tv exists; it returns
        // without error if the result screen never shows.
        for (int i = 0; i < 50 && activity.findViewById(R.id.main_tv) == null; i++) {
            idle();
        }
    }

    private static byte[] png() {
        // Builds a 320 by 200 image of one flat colour and encodes it as PNG; PNG is lossless, so
        // the quality of 100 has no effect.
        Bitmap photo = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 220, 255));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Draws the screen into target/screens when the system property sdk.screens is set. */
    public void screenshot(String name) throws IOException {
        if (System.getProperty("sdk.screens") == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // ++shot numbers only the screenshots actually written: the first is 01-requirements.png,
        // the next 02-consent.png, and so on.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shot, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
