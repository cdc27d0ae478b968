/*
 * Tests BLEBluetoothHelper under Robolectric against BlePeripheralStub. The tests cover the LE
 * scan, the companion-chooser scan, connect with its retry, framed transfer in 20-byte writes,
 * direct GATT subscribe, read and write, custom tx and rx characteristics, a rejected MTU, and a
 * device without a serial service. Each test starts with a fresh activity and helper with a
 * RecordingListener attached. events() runs the main looper and then drains the recorded event
 * names, so each assertion sees only the events since the last call.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.stubs.BlePeripheralStub;
import com.norretro.bluetoothunityapi.stubs.CompanionChooserStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEBluetoothHelperTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    private static final String FFE0 = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String FFE1 = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * The UART service has separate tx and rx characteristics, while FFE0 is built with FFE1
     * serving as both.
     */
    private static final String UART = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String UART_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String UART_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    private Activity activity;
    private BLEBluetoothHelper helper;
    private RecordingListener listener;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // true makes GetInstance return a BLEBluetoothHelper, so the cast holds and getGatt can be
        // called.
        helper = (BLEBluetoothHelper) BluetoothHelper.GetInstance(activity, "HM-10", true);
        listener = new RecordingListener();
        helper.setOnDataReceivedListener(listener);
    }

    /**
     * Builds a service with the given tx and rx characteristics; rxProperty sets whether rx
     * notifies or indicates.
     */
    private static BluetoothGattService serial(String service, String tx, String rx, int rxProperty) {
        return BlePeripheralStub.serialService(UUID.fromString(service), UUID.fromString(tx), UUID.fromString(rx), rxProperty);
    }

    /**
     * The service can be given as a full UUID or in short form, as "A000" is further down.
     */
    private static BluetoothHelperCharacteristic characteristic(String service, String name) {
        BluetoothHelperCharacteristic characteristic = new BluetoothHelperCharacteristic(name);
        characteristic.setService(service);
        return characteristic;
    }

    /**
     * Moves the looper clock forward, running delayed tasks such as the scan's end and connect
     * timeouts.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<String> events() {
        // idle runs the tasks that are due without moving the clock; drainTo then empties the
        // queue.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        listener.events.drainTo(events);
        return events;
    }

    // Finds the peripheral with an LE scan, then connects; answers the events of the connect.
    private List<String> scanAndConnect(BlePeripheralStub peripheral) {
        // The granted permission makes the helper scan itself rather than open the chooser.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(helper.scanNearbyDevices());
        peripheral.advertise(-50);
        idleFor(8);
        // The scan must produce exactly one event, the scan end, before the connect starts.
        assertEquals(List.of("ScanEnded"), events());

        helper.connect();
        // All events of the connect are returned, and callers look for Connected or
        // ConnectionFailed among them.
        return events();
    }

    @Test
    public void leScanListsNamedDevicesOnceWithAveragedRssi() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BlePeripheralStub peripheral = new BlePeripheralStub("HM-10", ADDRESS);
        BlePeripheralStub unnamed = new BlePeripheralStub(null, "11:22:33:44:55:66");

        assertTrue(helper.scanNearbyDevices());
        // A scan already under way refuses a second one.
        assertFalse(helper.scanNearbyDevices());
        peripheral.advertise(-61);
        unnamed.advertise(-40);
        // The unnamed device is left out, and the two advertisements of the same address are
        // averaged: (-61 + -80) / 2 = -141 / 2, which Java integer division truncates to -70.
        peripheral.advertise(-80);
        idleFor(8);

        assertEquals(List.of("ScanEnded"), events());
        assertEquals(1, listener.scanned.size());
        assertEquals(ADDRESS, listener.scanned.get(0).getDeviceAddress());
        assertEquals(-70, listener.scanned.get(0).getRssi());
        // For the BLE helper, finding the named device in the scan is enough for isDevicePaired to
        // be true.
        assertTrue(helper.isDevicePaired());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // A disabled adapter throws instead of returning false.
        assertThrows(BluetoothHelper.BlueToothNotEnabledException.class, helper::scanNearbyDevices);
    }

    @Test
    public void companionChooserFindsTheDeviceWithoutLocationPermission() {
        BlePeripheralStub peripheral = new BlePeripheralStub("HM-10", ADDRESS);

        // Below API 26 there is no chooser: the scan is refused, and a later one may run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        assertFalse(helper.scanNearbyDevices());
        // SDK_INT is set back to a level with the chooser before the next scan.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);

        assertTrue(helper.scanNearbyDevices());
        // Without location permission, the scan starts EmptyActivity to show the chooser.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmptyActivity.class.getName(), started.getComponent().getClassName());

        // The chooser covers the activity, which stops until the choice comes back.
        ActivityController<EmptyActivity> chooser = Robolectric.buildActivity(EmptyActivity.class, started).setup();
        chooser.pause().stop();
        // Stopping the chooser activity alone does not end the scan.
        assertEquals(List.of(), events());
        chooser.restart().resume();
        // The scan ends when a device is picked.
        CompanionChooserStub.pick(chooser.get(), peripheral.getDevice());

        assertEquals(List.of("ScanEnded"), events());
        assertEquals(ADDRESS, listener.scanned.get(0).getDeviceAddress());
        assertTrue(helper.isDevicePaired());
        assertTrue(chooser.get().isFinishing());
        chooser.pause().stop().destroy();
        // Destroying the activity after the choice sends no second scan end.
        assertEquals(List.of(), events());

        // A failed association ends the scan once and closes the activity.
        assertTrue(helper.scanNearbyDevices());
        ActivityController<EmptyActivity> failing = Robolectric.buildActivity(EmptyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // The failure is delivered through the association callback the CompanionDeviceManager
        // last received.
        shadowOf(failing.get().getSystemService(CompanionDeviceManager.class)).getLastAssociationCallback().onFailure("none");
        assertEquals(List.of("ScanEnded"), events());
        assertTrue(failing.get().isFinishing());
        failing.pause().stop().destroy();
        assertEquals(List.of(), events());
    }

    @Test
    public void connectSubscribesToTheSerialServiceAndDisconnectClosesTheGatt() {
        BlePeripheralStub peripheral = new BlePeripheralStub("HM-10", ADDRESS,
                serial(FFE0, FFE1, FFE1, BluetoothGattCharacteristic.PROPERTY_NOTIFY));

        List<String> events = scanAndConnect(peripheral);
        assertTrue(events.contains("Connected"));
        assertFalse(events.contains("ConnectionFailed"));
        BluetoothGatt gatt = helper.getGatt();
        // Connecting wrote the enable-notification value into FFE1's client config descriptor.
        BluetoothGattDescriptor config = gatt.getService(UUID.fromString(FFE0)).getCharacteristic(UUID.fromString(FFE1))
                .getDescriptor(BlePeripheralStub.CLIENT_CONFIG);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

        helper.disconnect();
        assertTrue(shadowOf(gatt).isClosed());
        // A disconnect the host asked for closes the gatt and sends no ConnectionFailed.
        assertEquals(List.of(), events());
    }

    @Test
    public void unansweredConnectIsTriedOnceMoreThenFails() {
        // A device with no services fails the first connect at once.
        BlePeripheralStub peripheral = new BlePeripheralStub("HM-10", ADDRESS);
        // The first connect fails on its own and leaves a gatt behind, which counts toward the
        // totals below.
        assertTrue(scanAndConnect(peripheral).contains("ConnectionFailed"));
        idleFor(5);

        // The first connect's timeout, due now, leaves this one alone.
        peripheral.setAnswering(false);
        helper.connect();
        idleFor(5);
        assertEquals(List.of(), events());
        // Five seconds in, the silent second connect has opened one gatt, the second in all, and
        // reported nothing.
        assertEquals(2, shadowOf(peripheral.getDevice()).getBluetoothGatts().size());

        idleFor(5);
        assertEquals(List.of(), events());
        // By ten seconds one retry has been made, which is the third gatt, still without an event.
        assertEquals(3, shadowOf(peripheral.getDevice()).getBluetoothGatts().size());

        idleFor(10);
        // After the retry also goes unanswered, a single ConnectionFailed is sent.
        assertEquals(List.of("ConnectionFailed"), events());
    }

    @Test
    public void framedMessagesGoOutInTwentyByteWritesAndComeBackWhole() throws Exception {
        BlePeripheralStub peripheral = new BlePeripheralStub("HM-10", ADDRESS,
                serial(UART, UART_TX, UART_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        assertTrue(scanAndConnect(peripheral).contains("Connected"));
        // The stack refuses a write until the one before is answered.
        peripheral.setWriteAnswerMillis(50);

        BluetoothStreamManager manager = new BluetoothLengthStreamManager(helper);
        manager.Listen();
        String message = "a message longer than twenty"; // 28 bytes, 32 with the header
        manager.set(message);
        manager.sendData();

        assertEquals(message, listener.nextMessage());
        assertEquals(12, shadowOf(helper.getGatt()).getLatestWrittenBytes().length);

        // Bytes from 0x80 up go out and come back as they are.
        BluetoothStreamManager terminator = new BluetoothTerminatorCharStreamManager(helper, "\n", true);
        terminator.Listen();
        terminator.set(new byte[]{(byte) 0xE9});
        terminator.sendData();
        // The terminator is sent right after the payload byte, and the byte 0xE9 is not changed on
        // the way out.
        assertArrayEquals(new byte[]{(byte) 0xE9, '\n'}, shadowOf(helper.getGatt()).getLatestWrittenBytes());
        // The byte comes back as the single char U+00E9, one char per byte.
        assertEquals("\u00e9", listener.nextMessage());
        // Messages are recorded apart from events, so a transfer adds no events.
        assertEquals(List.of(), events());
    }

    @Test
    public void gattCallsSubscribeReadAndWriteCharacteristics() {
        BlePeripheralStub peripheral = new BlePeripheralStub("HM-10", ADDRESS,
                serial(FFE0, FFE1, FFE1, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                serial(UART, UART_TX, UART_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        BluetoothHelperCharacteristic ffe1 = characteristic(FFE0, FFE1);
        // Before a connection, a characteristic write throws rather than queueing.
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, () -> helper.writeCharacteristic(ffe1, new byte[]{1}));
        // The BLE helper has no list of paired devices.
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, helper::getPairedDevicesList);

        BluetoothHelperService service = new BluetoothHelperService(FFE0);
        service.addCharacteristic(new BluetoothHelperCharacteristic(FFE1));
        // A subscription can be registered before connecting; the connect then sends only
        // Connected.
        helper.subscribe(service);
        assertEquals(List.of("Connected"), scanAndConnect(peripheral));

        List<BluetoothHelperService> services = helper.getGattServices();
        assertEquals(2, services.size());
        // Both services are listed, and UART is listed with its two characteristics.
        assertEquals(2, services.get(services.indexOf(new BluetoothHelperService(UART))).getCharacteristics().size());

        helper.writeCharacteristic(ffe1, "hi".getBytes());
        helper.readCharacteristic(ffe1);
        // FFE1 is subscribed, so the write is reported as a change and the read is reported again,
        // giving two identical events.
        assertEquals(List.of("Changed " + FFE1 + " hi", "Changed " + FFE1 + " hi"), events());

        helper.subscribe(characteristic(UART, UART_RX));
        helper.writeCharacteristic(characteristic(UART, UART_TX), "yo".getBytes());
        // Subscribing after the connect still works: the write to UART_TX comes back as a change
        // on UART_RX.
        assertEquals(List.of("Changed " + UART_RX + " yo"), events());

        // An unknown service or characteristic throws at once from readCharacteristic; during
        // connect they are reported as events instead, as the next test shows.
        assertThrows(BluetoothHelper.ServiceNotFoundException.class, () -> helper.readCharacteristic(characteristic("180f", "2a19")));
        assertThrows(BluetoothHelper.CharacteristicNotFoundException.class, () -> helper.readCharacteristic(characteristic(FFE0, "ffe9")));
    }

    @Test
    public void customPairWithShortNamesCarriesMessagesAndMissingPartsAreReported() throws Exception {
        BlePeripheralStub peripheral = new BlePeripheralStub("HM-10", ADDRESS,
                serial("0000a000-0000-1000-8000-00805f9b34fb", "0000a001-0000-1000-8000-00805f9b34fb",
                        "0000a002-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE));
        // Short-form names are accepted for the tx and rx characteristics set before connecting.
        helper.setTxCharacteristic(characteristic("A000", "A001"));
        helper.setRxCharacteristic(characteristic("A000", "A002"));
        assertTrue(scanAndConnect(peripheral).contains("Connected"));

        BluetoothStreamManager manager = new BluetoothOneCharStreamManager(helper, "\n", true);
        manager.Listen();
        manager.set("PING");
        manager.sendData();
        assertEquals("PING", listener.nextMessage());

        helper.disconnect();
        // After disconnect, connect throws until the device is found again, which the name set on
        // the next line and isDevicePaired do.
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, helper::connect);
        helper.setDeviceName("HM-10");
        assertTrue(helper.isDevicePaired());
        helper.setTxCharacteristic(characteristic("B000", "A001"));
        helper.setRxCharacteristic(characteristic("A000", "A009"));
        helper.connect();
        List<String> events = events();
        assertTrue(events.contains("ServiceNotFound B000"));
        // A missing tx service and a missing rx characteristic are each sent as an event; the
        // characteristic is reported in its full UUID form.
        assertTrue(events.contains("CharacteristicNotFound 0000a009-0000-1000-8000-00805f9b34fb"));
    }

    @Test
    public void rejectedMtuClosesTheLink() {
        BlePeripheralStub peripheral = new BlePeripheralStub("HM-10", ADDRESS,
                serial(FFE0, FFE1, FFE1, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        peripheral.setMtuAccepted(false);

        List<String> events = scanAndConnect(peripheral);
        // A rejected MTU ends the connect with ConnectionFailed as the last event, and the link is
        // not usable afterwards.
        assertEquals("ConnectionFailed", events.get(events.size() - 1));
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, () -> helper.readCharacteristic(characteristic(FFE0, FFE1)));
    }

    @Test
    public void deviceWithoutSerialServiceConnectsWithNothingToSendOn() {
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BlePeripheralStub peripheral = new BlePeripheralStub("HM-10", ADDRESS, battery);

        // A device with only service 180f still connects, with no failure event.
        assertEquals(List.of("Connected"), scanAndConnect(peripheral));

        BluetoothStreamManager manager = new BluetoothOneCharStreamManager(helper, "\n", true);
        manager.set("PING");
        // With no serial characteristic found, sending throws instead of writing.
        assertThrows(BluetoothHelper.BluetoothTransmissionCharacteristicNotSetException.class, manager::sendData);
    }
}
