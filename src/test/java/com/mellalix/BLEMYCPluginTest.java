/*
 * Drives the plugin's setPin action end to end under Robolectric. Each test boots MainActivity and
 * posts the JSON message that cordova.exec sends through the WebView's androidBridge interface. It
 * then plays the bonding system broadcasts and compares the JavaScript callback the bridge
 * evaluates. Shadow Bluetooth devices fix the starting bond state and whether createBond succeeds.
 * Every step idles the main looper before reading the answer, so the message and receivers have
 * run by then.
 */
package com.mellalix;

import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import com.mellalix.myconfig.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BLEMYCPluginTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private WebView webView;

    private void start(boolean bluetoothLe) {
        // Sets the Bluetooth LE feature before the activity is built; with false, setPin answers
        // with the refusal tested at the end.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        webView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
    }

    /** Posts what cordova.exec posts for setPin and returns the JavaScript the bridge answers with. */
    private String setPin(String address, String pin) throws Exception {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("type", "cordova").put("callbackId", "BLEMYCPlugin1").put("service", "BLEMYCPlugin")
                .put("action", "setPin").put("actionArgs", new JSONArray().put(address).put(pin).toString()).toString());
        return answer();
    }

    private String answer() {
        // Idling runs the posted message and any broadcast receivers first; without it the script
        // read could still be the previous answer.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static String callback(boolean ok, String message) {
        // Example: callback(true, "OK") gives
        // cordova.callbackFromNative('BLEMYCPlugin1',true,1,["OK"],false); the status number is 1
        // for success and 9 for failure, and the id matches the one setPin posts.
        return "cordova.callbackFromNative('BLEMYCPlugin1'," + ok + "," + (ok ? 1 : 9) + ",[\"" + message + "\"],false);";
    }

    private static ShadowBluetoothDevice device(String address, int bondState, boolean createsBond) {
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        device.setBondState(bondState);
        // createsBond decides whether createBond on this shadow reports success; false leads to
        // the immediate "CreateBond Error" answer.
        device.setCreatedBond(createsBond);
        return device;
    }

    private String broadcast(String action, int bondState, int previousBondState) {
        // The intent carries only the new and previous bond states, with no device extra.
        Intent intent = new Intent(action).putExtra(EXTRA_BOND_STATE, bondState)
                .putExtra(EXTRA_PREVIOUS_BOND_STATE, previousBondState);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        return answer();
    }

    @Test
    public void bondsANewDeviceWithThePinOrReportsTheRefusal() throws Exception {
        start(true);
        ShadowBluetoothDevice device = device(ADDRESS, BOND_NONE, true);
        // The setPin answer is not checked here; success is asserted only after the bond-state
        // broadcast.
        setPin(ADDRESS, "1234");
        broadcast(ACTION_PAIRING_REQUEST, 0, 0);
        // Checks the pin the device holds after the pairing request broadcast has been handled.
        assertEquals("1234", new String(device.getPin()));
        assertEquals(callback(true, "OK"), broadcast(ACTION_BOND_STATE_CHANGED, BOND_BONDED, BOND_BONDING));

        device("00:11:22:33:44:66", BOND_NONE, true);
        setPin("00:11:22:33:44:66", "1234");
        // A fall from BONDING back to NONE is reported as a bonding failure for the second
        // address.
        assertEquals(callback(false, "Error bonding the device"), broadcast(ACTION_BOND_STATE_CHANGED, BOND_NONE, BOND_BONDING));
    }

    @Test
    public void rebondsABondedDeviceWithANewPin() throws Exception {
        start(true);
        ShadowBluetoothDevice device = device(ADDRESS, BOND_BONDED, true);
        setPin(ADDRESS, "5678");
        // The bonded device is first seen leaving BONDED for NONE, then paired again, so the new
        // pin 5678 ends up on it.
        broadcast(ACTION_BOND_STATE_CHANGED, BOND_NONE, BOND_BONDED);
        broadcast(ACTION_PAIRING_REQUEST, 0, 0);
        assertEquals("5678", new String(device.getPin()));
        assertEquals(callback(true, "OK"), broadcast(ACTION_BOND_STATE_CHANGED, BOND_BONDED, BOND_BONDING));
    }

    @Test
    public void answersAtOnceWhereThereIsNothingToBond() throws Exception {
        start(true);
        device(ADDRESS, BOND_BONDED, false);
        // Each case here answers straight from setPin with no broadcast; an already bonded device
        // answers success even with an empty pin.
        assertEquals(callback(true, "Device is already bonded"), setPin(ADDRESS, ""));
        device(ADDRESS, BOND_BONDING, false);
        assertEquals(callback(false, "Device is already bonding"), setPin(ADDRESS, "1234"));
        device(ADDRESS, BOND_NONE, false);
        assertEquals(callback(false, "CreateBond Error"), setPin(ADDRESS, "1234"));
        // A malformed address yields an error that echoes the address.
        assertEquals(callback(false, "Error: 00:11 is not a valid Bluetooth address"), setPin("00:11", "1234"));
    }

    @Test
    public void refusesWithoutBluetoothLe() throws Exception {
        start(false);
        assertEquals(callback(false, "This hardware does not support Bluetooth Low Energy."), setPin(ADDRESS, "1234"));
    }
}
