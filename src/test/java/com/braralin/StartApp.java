/*
 * Runs SplashScreen and each activity it starts in turn, stepping the main looper 50 ms for every
 * 50 ms of wall time so server answers from other threads land in step. Each pass grants a new
 * permission request, prints new toasts and builds any started activity as the current one. It
 * then describes the current activity and showing dialog, and when that description changes prints
 * it and redraws target/screen.png. answer() fills in the language list or a text dialog from
 * system properties, once per dialog. The loop stops when nothing changed for 15 s on the splash
 * or 3 s elsewhere, or when the activity finishes with no dialog showing.
 */
package com.braralin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (start.sh), not a test: runs the app from its launcher activity in Robolectric
 * as a phone would, answers as its user (start.language, start.account, start.device), prints what
 * the screen shows as it changes and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The current activity, replaced whenever one is started; draw() renders it.
     */
    private Activity activity;

    @Test
    public void start() throws Exception {
        StandIn.server();
        // Declared so connecting as a slave can ask for the camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity.PermissionsRequest asked = null;
        Dialog answered = null, dialog = null;
        String shown = "";
        int toasts = 0;
        // Wall time of the last screen change; the splash gets 15000 ms without one, other
        // activities 3000 ms.
        long changed = System.currentTimeMillis();
        while (System.currentTimeMillis() - changed < (activity instanceof SplashScreen ? 15000 : 3000)) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50)); // the looper keeps time with the wall clock
            ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
            // The same request keeps coming back from the shadow, so identity with the last
            // granted one keeps each request granted once.
            if (ask != null && ask != asked) { // the user taps Allow
                asked = ask;
                System.out.println("allow: " + Arrays.toString(ask.requestedPermissions));
                allow(activity, ask);
            }
            // toasts counts those printed; only the latest text can be read, so several toasts in
            // one step print that text each time.
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            // An intent naming a class is built and set up as the new current activity, with that
            // intent as its own.
            if (started != null && started.getComponent() != null) {
                System.out.println("start: " + started.getComponent().getShortClassName() + " " + started.getExtras());
                activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
            } else if (started != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                System.out.println("start: " + started);
            }
            dialog = ShadowDialog.getLatestDialog();
            // A dismissed dialog stays the latest, so only a showing one counts.
            dialog = dialog != null && dialog.isShowing() ? dialog : null;
            String screen = "screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
                    + (dialog instanceof AlertDialog ? describe((AlertDialog) dialog) : "");
            // Printing and drawing happen only on a change, which also restarts the time limit.
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
                changed = System.currentTimeMillis();
                draw(dialog);
            }
            // answered keeps the same dialog from being answered again on later passes.
            if (dialog instanceof AlertDialog && dialog != answered) {
                answered = dialog;
                answer((AlertDialog) dialog);
            }
            if (activity.isFinishing() && dialog == null) {
                break;
            }
        }
        // One last drawing of what the screen showed at the end.
        draw(dialog);
    }

    /** Grants what the activity asked for and hands it the answer as Android does. */
    static void allow(Activity activity, ShadowActivity.PermissionsRequest ask) {
        // Granted on the application's shadow so later permission checks report them granted.
        shadowOf(activity.getApplication()).grantPermissions(ask.requestedPermissions);
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[ask.requestedPermissions.length]);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", ask.requestCode, Activity.RESULT_OK, result);
    }

    private String describe(AlertDialog dialog) {
        ShadowAlertDialog d = shadowOf(dialog);
        StringBuilder sb = new StringBuilder("\n  dialog: ").append(d.getTitle());
        // The message line appears only when it is not empty.
        if (d.getMessage() != null && d.getMessage().length() > 0) {
            sb.append("\n  message: ").append(d.getMessage());
        }
        // Only item-list dialogs have a list view.
        if (dialog.getListView() != null) {
            sb.append("\n  items: ").append(Arrays.toString(d.getItems()));
        }
        if (d.getView() instanceof EditText) {
            sb.append("\n  input: [").append(((EditText) d.getView()).getText()).append("]");
        }
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            // Only buttons the dialog shows are listed, in positive, neutral, negative order.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                sb.append("\n  button: ").append(button.getText());
            }
        }
        return sb.toString();
    }

    /** The user's answers: the language, the account code and a new device's name. */
    private void answer(AlertDialog dialog) {
        ShadowAlertDialog d = shadowOf(dialog);
        String title = String.valueOf(d.getTitle());
        // Empty defaults leave those dialogs unanswered, so the run waits until its time limit.
        String language = System.getProperty("start.language", "");
        String code = System.getProperty("start.account", "");
        if (title.equals("Select Language") && !language.isEmpty()) {
            System.out.println("answer: " + language);
            // The list is assumed to hold the languages in this order.
            d.clickOnItem(Arrays.asList("ar", "en", "fr").indexOf(language));
        } else if (d.getView() instanceof EditText && dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().equals(app.getString(R.string.OK))) {
            // The account-code dialog gets start.account; any other text dialog, such as a new
            // device's name, gets start.device or "My phone".
            String text = title.equals(app.getString(R.string.enteraccountcode)) ? code : System.getProperty("start.device", "My phone");
            if (!text.isEmpty()) {
                System.out.println("answer: " + text);
                ((EditText) d.getView()).setText(text);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
    }

    /** Draws the activity, and a dialog over it, to target/screen.png. */
    private void draw(Dialog dialog) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // At least 1 × 1 pixel, since createBitmap rejects a zero width or height from a view not
        // yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // The dialog window is centred over the activity, as on a phone.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The file is overwritten on every change, so it always holds the latest screen.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
