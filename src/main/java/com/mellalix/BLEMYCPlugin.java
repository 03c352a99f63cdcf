/*
 * Bonds an Android Bluetooth device to the phone, optionally with a given PIN, on request from the
 * web layer through a Cordova plugin action. execute caches the adapter in a field on its first
 * successful call, then hands the "setPin" action to setPin. setPin reads the device's current
 * bond state and either answers at once or starts bonding, possibly after removing an existing
 * bond. In the bonding cases the answer comes later from a broadcast receiver registered on the
 * webview's context. That receiver supplies the PIN when pairing is requested, reports the final
 * bond state to the callback and then unregisters itself.
 */
package com.mellalix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class BLEMYCPlugin extends CordovaPlugin {

    private static final String TAG = "BLEMYCPlugin";
    /**
     * Stays null until an execute call passes the BLE support check, and is reused by every later
     * call.
     */
    BluetoothAdapter bluetoothAdapter;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing BLEMYCPlugin");
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // If BLE is unsupported the adapter stays null, so every later call repeats this check and
        // fails the same way.
        if (bluetoothAdapter == null) {
            Activity activity = cordova.getActivity();
            // BluetoothManager only exists from API 18 (JELLY_BEAN_MR2), so both the hardware
            // feature and the OS level must hold before it is fetched.
            boolean isBLESupported = activity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                                     Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
            if (!isBLESupported) {
                Log.w(TAG, "This hardware does not support Bluetooth Low Energy.");
                callbackContext.error("This hardware does not support Bluetooth Low Energy.");
                return false;
            }
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        switch (action) {
            case "setPin":
                // Arguments are the device address then the PIN; a missing index makes getString
                // throw JSONException, which leaves execute without calling setPin.
                String deviceAddress = args.getString(0);
                String pin = args.getString(1);
                setPin(callbackContext, deviceAddress, pin);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The callback is resolved either here, for the immediate outcomes and any thrown exception,
     * or later by the registered receiver once the bond state settles.
     */
    private void setPin(final CallbackContext callbackContext, final String deviceAddress, final String pin) {
        try {
            Log.i(TAG, "SETPIN " + deviceAddress);

            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
            int bondState = bluetoothDevice.getBondState();

            Log.i(TAG,"set pin bondState: " + bondState);

            //already bonded and no pin given: nothing to do
            if (bondState == BluetoothDevice.BOND_BONDED && pin.isEmpty()) {

                Log.i(TAG,"device bonded:" + bondState);
                callbackContext.success("Device is already bonded");

            } else if (bondState == BluetoothDevice.BOND_BONDING) {

                Log.i(TAG,"device bonding:" + bondState);
                callbackContext.error("Device is already bonding");

            } else {

                //listen for both bond state change and pair request
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                // Pairing requests are ordered broadcasts, so a high priority lets the receiver
                // see them first and abort them before the system pairing dialog does.
                intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

                // A PIN given for an already bonded device forces a fresh pairing: the old bond is
                // removed and the re-bond receiver creates a new one with this PIN.
                if (!pin.isEmpty() && bondState == BluetoothDevice.BOND_BONDED) {

                    Log.i(TAG,"device unbounding");
                    //receiver re-bonds the device once the old bond is removed
                    webView.getContext().registerReceiver(reBondBroadcastReceiver(callbackContext, bluetoothDevice, deviceAddress, pin), intentFilter);
                    //removeBond is hidden API, so it is called through reflection
                    if (! (boolean) bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null).invoke(bluetoothDevice, (Object[]) null)) {
                        // False means the removal did not start; a missing method or failed
                        // reflective call throws instead and ends in the catch block.
                        Log.e(TAG,"test error unbonding");
                        callbackContext.error("Remove bond error");
                    }

                } else if (bluetoothDevice.createBond()) {

                    //bond state change in this case
                    Log.i(TAG,"device bonding iniciated");
                    // createBond returning true only means bonding started, so the outcome comes
                    // from the receiver.
                    webView.getContext().registerReceiver(getBondingBroadcastReceiver(callbackContext, bluetoothDevice, deviceAddress, pin), intentFilter);

                } else {
                    Log.e(TAG, "CreateBond return Error");
                    // No receiver is registered on this path, so nothing further reaches the
                    // callback.
                    callbackContext.error("CreateBond Error");
                }

            }

        } catch (Exception ex) {

            Log.e(TAG,"setPin error: " + ex.getMessage());
            callbackContext.error("Error: " + ex.getMessage());

        }
    }

    /**
     * Answers the callback on the first terminal bond state: BOND_BONDED succeeds, BOND_NONE
     * fails, and the intermediate BOND_BONDING is ignored.
     */
    private BroadcastReceiver getBondingBroadcastReceiver(final CallbackContext callbackContext, final BluetoothDevice bluetoothDevice, final String deviceAddress, final String pin) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                Log.i(TAG, "broadcast receiver: " + action + " for device: " + deviceAddress );

                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                    Log.i(TAG, "bonded change");

                    // A missing extra yields ERROR, which matches neither branch below, so the
                    // receiver keeps waiting.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    Log.i(TAG, "bonded state: " + bondState);

                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        Log.i(TAG, "device bonded");
                        callbackContext.success("OK");
                        webView.getContext().unregisterReceiver(this);
                    } else if (bondState == BluetoothDevice.BOND_NONE) {
                        callbackContext.error("Error bonding the device");
                        webView.getContext().unregisterReceiver(this);
                    }

                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

                    // With an empty PIN the broadcast is left alone, so the system's own pairing
                    // dialog handles the request.
                    if (!pin.isEmpty()) {
                        // Aborting stops lower-priority receivers, such as the system pairing UI,
                        // from also acting on this request.
                        abortBroadcast();
                        Log.i(TAG,"Setting pin");
                        boolean result = bluetoothDevice.setPin(pin.getBytes());
                        Log.i(TAG,"manual bonding pin set: " + result);
                    }

                } else {
                    Log.i(TAG, "action not controlled WTF");
                }

            }
        };
    }

    /**
     * Driven by the previous and new states together, for example BONDED→NONE (old bond gone)
     * starts createBond, BONDING→BONDED reports success and BONDING→NONE reports failure;
     * transitions such as NONE→BONDING fall through and are ignored.
     */
    private BroadcastReceiver reBondBroadcastReceiver(final CallbackContext callbackContext, final BluetoothDevice bluetoothDevice, final String deviceAddress, final String pin) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                Log.i(TAG, "broadcast receiver: " + action + " for device: " + deviceAddress );

                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                    Log.i(TAG, "bonded change");

                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                    Log.i(TAG, "bonded state: " + bondState);
                    Log.i(TAG, "previous bonded state: " + previousBondState);

                    if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED) {
                        Log.i(TAG, "remove bound successful");
                        bluetoothDevice.createBond();
                        Log.i(TAG,"bonding initiated");
                    } else if (bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {
                        Log.i(TAG,"bonding successful");
                        callbackContext.success("OK");
                        webView.getContext().unregisterReceiver(this);
                    } else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDING) {
                        callbackContext.error("Error bonding the device");
                        webView.getContext().unregisterReceiver(this);
                    }

                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

                    // Unlike the plain bonding receiver there is no empty check, because setPin
                    // registers this receiver only when the PIN is non-empty.
                    bluetoothDevice.setPin(pin.getBytes());
                    abortBroadcast();

                }

            }
        };
    }
}
