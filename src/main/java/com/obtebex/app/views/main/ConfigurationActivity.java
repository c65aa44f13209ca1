/*
 * Lists the saved devices from SaveAPI, each with the LAN address the UDP listener has heard for
 * it, and handles the screen's buttons. loadList rebuilds the whole adapter from SaveAPI each time
 * it runs: at start, two seconds later, after a removal and after LoginActivity returns. SaveAPI's
 * current device index decides which row is selected and whether the settings button shows. A
 * removal keeps that index pointing at the same device. The UDP listener lives from onCreate until
 * onDestroy stops it.
 */
package com.obtebex.app.views.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.miratra.core.SaveAPI;
import com.miratra.core.UDP;
import com.miratra.core.devices;
import com.obtebex.app.R;
import com.obtebex.app.adapters.GroupAdapter;
import com.obtebex.app.models.Group;
import com.obtebex.app.views.init.LoginActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved devices: a row makes that device current and returns to HomeActivity, the remove
 * icon deletes one after confirmation, "add" opens LoginActivity, and a model "2" current device
 * opens its settings.
 */
public class ConfigurationActivity extends Activity implements View.OnClickListener {

    public interface BtnClickListener {
        void onBtnClick(Group g, Integer pos);

        void onDeleteClick(Group g, Integer pos);
    }

    private SaveAPI deviceList;
    private UDP udp;
    private RecyclerView recycler;
    private TextView settingsButton;

    private final BtnClickListener listener = new BtnClickListener() {
        @Override
        public void onBtnClick(Group g, Integer pos) {
            // The position is used directly as SaveAPI's index, which holds because loadList adds
            // rows in that index order.
            deviceList.saveCurrentDevice(pos);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

        @Override
        public void onDeleteClick(final Group g, Integer pos) {
            MessageDialog.build()
                    .setTitle(R.string.remove_device)
                    .setMessage(getString(R.string.remove_device_ask) + " " + g.getName())
                    .setOkButton(R.string.yes, new OnDialogButtonClickListener<MessageDialog>() {
                        @Override
                        public boolean onClick(MessageDialog baseDialog, View v) {
                            // The current device keeps being current at its new position; if it
                            // is the one removed, position 0 is.
                            String current = deviceList.getDevice(deviceList.getCurrentDevice()).gggID;
                            deviceList.removeDevice(deviceList.getDeviceByUDI(g.getUdi()));
                            // Example: saved A, B, C with C current at 2. Removing A shifts C to
                            // 1, the loop finds it there and 1 is saved. Removing C itself finds
                            // no match, so at stays 0, and an emptied list also gives 0.
                            int at = 0;
                            for (int i = 0; i < deviceList.getCount(); i++) {
                                if (deviceList.getDevice(i).gggID.equals(current)) at = i;
                            }
                            deviceList.saveCurrentDevice(at);
                            loadList();
                            return false;
                        }
                    })
                    .setCancelButton(R.string.no).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_configuration);

        ((TextView) findViewById(R.id.head_text)).setText(getIntent().getStringExtra("group_name"));
        findViewById(R.id.lcerrar).setOnClickListener(this);
        findViewById(R.id.new_button).setOnClickListener(this);
        settingsButton = findViewById(R.id.linfo);
        settingsButton.setOnClickListener(this);
        recycler = findViewById(R.id.view_container);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // SaveAPI is initialised with a Context before any read; the same object then serves every
        // click and reload.
        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(this);
        udp = new UDP(this);
        loadList();
        // The listener needs a moment to hear the devices on the LAN and know their IPs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // udp is null once onDestroy has run, so a screen closed within the two seconds is
                // not reloaded.
                if (udp != null) loadList();
            }
        }, 2000);
    }

    private void loadList() {
        List<Group> groups = new ArrayList<>();
        int current = deviceList.getCurrentDevice();
        for (int i = 0; i < deviceList.getCount(); i++) {
            devices d = deviceList.getDevice(i);
            // selected is true only for the row at SaveAPI's current index; the IP comes from the
            // listener and is empty while the listener has not heard the device.
            groups.add(new Group(d.gggName, d.gggID, d.gggLog, d.gggModel, udp.findIPForThisID(d.gggID), i == current));
        }
        recycler.setAdapter(new GroupAdapter(this, groups, listener));
        // Settings are offered only when the current device is model "2".
        settingsButton.setVisibility(deviceList.getDevice(current).gggModel.equals("2") ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_button) {
            startActivityForResult(new Intent(this, LoginActivity.class), 100);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } else if (v.getId() == R.id.linfo) {
            devices d = deviceList.getDevice(deviceList.getCurrentDevice());
            String ip = udp.findIPForThisID(d.gggID);
            Intent intent = new Intent(this, SettingsActivity.class);
            // On the LAN the device is reached over plain HTTP at its address; otherwise an HTTPS
            // host built from its UDI is used.
            intent.putExtra("address", ip.equals("") ? "https://" + d.gggID + ".remote-access.example" : "http://" + ip);
            intent.putExtra("UDI", d.gggID);
            intent.putExtra("login", d.gggLog);
            intent.putExtra("pass", d.gggPass);
            intent.putExtra("model", d.gggModel);
            intent.putExtra("name", d.gggName);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } else {
            // The close button and any other click end the screen with a fade.
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 triggers the reload; SaveAPI is initialised again before the list
        // is rebuilt.
        if (resultCode == 100) {
            deviceList.initSaveAPI(this);
            loadList();
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the listener and nulling the field also keeps the delayed reload from running.
        if (udp != null) {
            udp.stop();
            udp = null;
        }
        super.onDestroy();
    }
}
