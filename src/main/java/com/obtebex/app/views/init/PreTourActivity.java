/*
 * Lets the user pick which kind of device to set up, then makes sure the setup can run before
 * opening the tour. A tap stores the model in a field and calls chooseMode, which checks
 * permissions and location. When permissions are missing, chooseMode asks for them and stops, and
 * onRequestPermissionsResult calls it again once all are granted. startTour then sends the stored
 * model and the automatic or manual choice.
 */
package com.obtebex.app.views.init;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.obtebex.app.R;
import com.obtebex.app.utils.Utils;

/**
 * Chooses the type of the new device, and on Android 13 and later automatic or manual Wi-Fi
 * joining, then opens TourActivity with "model" and "oldSetup" (true = automatic).
 */
public class PreTourActivity extends Activity implements View.OnClickListener {

    /**
     * Kept in a field rather than passed along, so the retry after the permission prompt still
     * uses the type tapped before it.
     */
    private String model = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tour_select);
        findViewById(R.id.areaObteBex).setOnClickListener(this);
        findViewById(R.id.areaSOMwi).setOnClickListener(this);
        findViewById(R.id.areaObteBex32).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.areaSOMwi) {
            model = "2";
        } else if (v.getId() == R.id.areaObteBex32) {
            model = "4";
        } else {
            // Any other tap, which means the remaining area, gives model "0".
            model = "0";
        }
        chooseMode();
    }

    /**
     * The Wi-Fi scan needs the permissions and location first; without them nothing opens.
     */
    private void chooseMode() {
        if (!Utils.checkPermissions(this)) {
            Utils.requestPermission(this, this);
            return;
        }
        if (!Utils.checkAndEnableLocation(this)) {
            return;
        }
        // Below Android 13 there is no choice to make: the tour always starts in manual mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startTour(false);
            return;
        }
        MessageDialog.build()
                .setTitle(R.string.setupA13Title)
                .setMessage(R.string.setupA13MSG)
                .setOkButton(R.string.setupA13AUTO, new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog baseDialog, View v) {
                        startTour(true);
                        return false;
                    }
                })
                .setCancelButton(R.string.setupA13USUAL, new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog baseDialog, View v) {
                        startTour(false);
                        return false;
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 101 is handled, and chooseMode is retried only if no result is a
        // denial; a single denial leaves the screen waiting for another tap.
        if (requestCode != 101) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        chooseMode();
    }

    private void startTour(boolean automatic) {
        Intent intent = new Intent(this, TourActivity.class);
        intent.putExtra("model", model);
        intent.putExtra("oldSetup", automatic);
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
}
