/*
 * Tests ClassicBluetoothHelper and the three stream managers against SerialModuleStub. The tests
 * cover lookup of a bonded device by name, address and id, the paired list, a discovery scan,
 * connect with a drop and a reconnect, echo through each framing, and framing fed bytes directly
 * through OnMessageReceived. setUp makes a fresh module and helper for every test, and tearDown
 * disconnects and closes the module even when the test never connected.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.norretro.bluetoothunityapi.stubs.SerialModuleStub;
import com.norretro.bluetoothunityapi.transceiver.SocketTransceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothHelperTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Activity activity;
    private SerialModuleStub module;
    private BluetoothHelper helper;
    private RecordingListener listener;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new SerialModuleStub("HC-05", ADDRESS);
        helper = BluetoothHelper.GetInstance(activity, "HC-05", false);
        listener = new RecordingListener();
        helper.setOnDataReceivedListener(listener);
    }

    @After
    public void tearDown() throws InterruptedException {
        helper.disconnect();
        module.close();
    }

    @Test
    public void factoryHelperFindsBondedDeviceByNameOrAddressAndById() {
        assertTrue(helper.isDevicePaired());

        // Setting the address clears the name, so the search matches by address.
        helper.setDeviceAddress(ADDRESS);
        assertTrue(helper.isDevicePaired());

        helper.setDeviceName("nobody");
        // Setting a name again makes the search match by name, and "nobody" matches no bonded
        // device.
        assertFalse(helper.isDevicePaired());

        // Ids start at 1, so a registered helper never has id 0.
        assertNotEquals(0, helper.getId());
        assertSame(helper, BluetoothHelper.GetInstanceById(helper.getId()));
    }

    @Test
    public void pairedDevicesAreListedWithNameAndAddress() {
        List<BluetoothDeviceAddress> paired = helper.getPairedDevicesList();

        assertEquals(1, paired.size());
        assertEquals("HC-05", paired.get(0).getDeviceName());
        assertEquals(ADDRESS, paired.get(0).getDeviceAddress());
    }

    @Test
    public void scanReportsDevicesFoundAfterEightSeconds() throws Exception {
        assertTrue(helper.scanNearbyDevices());
        // A second scan is refused while discovery is running.
        assertFalse(helper.scanNearbyDevices());

        module.answerDiscovery((short) -60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        assertEquals("ScanEnded", listener.next());
        assertEquals(1, listener.scanned.size());
        assertEquals(ADDRESS, listener.scanned.get(0).getDeviceAddress());
        assertEquals(-60, listener.scanned.get(0).getRssi());
        // Discovery is stopped when the scan ends.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertThrows(BluetoothHelper.BlueToothNotEnabledException.class, helper::scanNearbyDevices);
    }

    @Test
    public void connectReportsDropAndWorksAgainAfterDisconnect() throws Exception {
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class,
                BluetoothHelper.GetInstance(activity, "nobody", false)::connect);

        helper.connect();
        assertEquals("Connected", listener.next());

        BluetoothStreamManager manager = new BluetoothOneCharStreamManager(helper, "\n", true);
        manager.Listen();

        module.drop();
        shadowOf(Looper.getMainLooper()).idle();
        // The drop is reported as ConnectionFailed once the main looper runs.
        assertEquals("ConnectionFailed", listener.next());

        helper.disconnect();
        Thread reader = ((SocketTransceiver) helper.getTransceiver()).getThread();
        // After disconnect, the reader thread ends within a second.
        reader.join(1000);
        assertFalse(reader.isAlive());

        helper.connect();
        assertEquals("Connected", listener.next());
        // Listen is called again after reconnecting, before anything is sent.
        manager.Listen();
        manager.set("PING");
        manager.sendData();
        assertEquals("PING", listener.nextMessage());
    }

    @Test
    public void framedMessagesEchoWholeThroughEachStreamManager() throws Exception {
        helper.connect();
        assertEquals("Connected", listener.next());

        BluetoothStreamManager oneChar = new BluetoothOneCharStreamManager(helper, "\n", true);
        oneChar.Listen();
        oneChar.set("PING");
        oneChar.sendData();
        assertEquals("PING", listener.nextMessage());

        BluetoothStreamManager terminator = new BluetoothTerminatorCharStreamManager(helper, "END", false);
        terminator.Listen();
        terminator.set("HEL");
        terminator.sendData();
        terminator.set("LOENDAENDBEND");
        // The tail "HEL" is kept and joined with the next chunk, so 16 bytes give HELLO, A and B.
        terminator.sendData();
        assertEquals("HELLO", listener.nextMessage());
        assertEquals("A", listener.nextMessage());
        assertEquals("B", listener.nextMessage());

        // Longer than the reader's 100-byte buffer, so it arrives over several reads.
        String payload = "0123456789".repeat(30);
        BluetoothStreamManager length = new BluetoothLengthStreamManager(helper);
        length.Listen();
        length.set(payload);
        length.sendData();
        assertEquals(payload, listener.nextMessage());
    }

    @Test
    public void lengthFramingSkipsJunkAndEmptyFramesAndKeepsLongFramesAcrossChunks() {
        BluetoothLengthStreamManager manager = new BluetoothLengthStreamManager(helper);
        // The stray bytes 1, 0x55 and 7 are skipped, and 0x55 0x55 0 0 is an empty frame, also
        // skipped. Then 0x55 0x55 0x01 0x2C announces 0x012C = 300 bytes, of which 'a' is the
        // first.
        byte[] header = {1, 0x55, 7, 0x55, 0x55, 0, 0, 0x55, 0x55, 0x01, 0x2C, 'a'};
        byte[] rest = new byte[299];
        java.util.Arrays.fill(rest, (byte) 'b');

        manager.OnMessageReceived(header);
        // Only 1 of the 300 bytes has arrived, so nothing is delivered yet.
        assertTrue(listener.messages.isEmpty());

        manager.OnMessageReceived(rest);
        // The 299 bytes of the next chunk complete the frame: 1 + 299 = 300.
        assertEquals("a" + "b".repeat(299), listener.messages.poll());
        assertTrue(listener.messages.isEmpty());
    }

    @Test
    public void terminatorFramingKeepsTailsForTheNextChunk() {
        BluetoothOneCharStreamManager oneChar = new BluetoothOneCharStreamManager(helper, "\n", false);
        // "C" after the terminator is kept and joined with "D", giving CD.
        oneChar.OnMessageReceived("AB\nC".getBytes());
        oneChar.OnMessageReceived("D\n".getBytes());
        oneChar.OnMessageReceived("E\n".getBytes());

        BluetoothTerminatorCharStreamManager terminator = new BluetoothTerminatorCharStreamManager(helper, "END", false);
        // The terminator is split across chunks as "EN" and "D", and it is still found.
        terminator.OnMessageReceived("xEN".getBytes());
        terminator.OnMessageReceived("DyEND".getBytes());

        assertArrayEquals(new Object[]{"AB", "CD", "E", "x", "y"}, listener.messages.toArray());
    }

    @Test
    public void enablePermissionAsksForWhatIsMissingAndGattCallsAreNotSupported() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);

        // BLUETOOTH and BLUETOOTH_ADMIN are already granted, so only coarse location is requested.
        ClassicBluetoothHelper.EnablePermission(activity);

        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The classic helper does not support GATT calls.
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, helper::getGattServices);
    }
}
