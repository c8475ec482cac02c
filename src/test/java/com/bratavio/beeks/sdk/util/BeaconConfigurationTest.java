/*
 * Drives the SDK's beacon configuration service end to end against simulated beacons. Each test
 * starts the scan host, binds the service through BeaconManager, connects to a BeaconDevice that
 * GattHost serves, sends commands and waits for the replies. Replies come back two ways. Some
 * arrive as calls on a GattOperations proxy, which records each call as a name-plus-arguments
 * string. Others arrive as broadcasts on action "key", which receivers collect by their event
 * type. Several tests subclass BeaconDevice to change a read or write reply, then check the
 * failure the service reports and that the next queued command still runs. GattHost is stopped
 * after every test.
 */
package com.bratavio.beeks.sdk.util;

import static com.bratavio.beeks.sdk.GattHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.bratavio.beeks.sdk.GattHost;
import com.bratavio.beeks.sdk.IBeaconConfigurationService;
import com.bratavio.beeks.sdk.ScanHost;
import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.datalog.DataLogBlock;
import com.bratavio.beeks.sdk.datalog.DataLogEntry;
import com.bratavio.beeks.sdk.e.GattOperations;
import com.bratavio.beeks.sdk.util2.CryptoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import beacon.BeaconDevice;

// A caller of the SDK: binds the configuration service through BeaconManager, connects with
// action "key" and gets the replies as GattOperations calls
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconConfigurationTest {
    /**
     * Every GattOperations call in arrival order, written as the method name plus
     * Arrays.deepToString of its arguments, e.g. "onMajorMinorRead[4660, 66]". Tests match these
     * exact strings, so changing an argument's type or order changes what they find.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Raw arguments of the latest call to each method name, kept for results a string can't check,
     * such as the block list of onDataLogRead; a later call with the same name overwrites the
     * entry.
     */
    private final Map<String, Object[]> lastArgs = new HashMap<>();
    /**
     * A dynamic proxy stands in for the listener: every GattOperations method, whatever its name,
     * is recorded by this one handler and returns null.
     */
    private final GattOperations operations = (GattOperations) Proxy.newProxyInstance(
            GattOperations.class.getClassLoader(), new Class<?>[]{GattOperations.class}, (proxy, method, args) -> {
                // args is null for a method without parameters, so such a call is stored bare, as
                // "onDisconnect", with no brackets.
                calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                lastArgs.put(method.getName(), args);
                return null;
            });
    private Application app;
    private BeaconManager manager;
    private IBeaconConfigurationService service;

    @Before
    public void setUp() {
        // ScanHost.start gives the Application the SDK runs in. Idling the main looper after init
        // lets the work init queued on it run before the manager and its service are read below.
        app = ScanHost.start();
        BeaconManager.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        manager = BeaconManager.getInstance();
        // The listener is set before any connect, so no reply of the test can arrive unrecorded.
        manager.setListener(operations);
        service = manager.getBeaconService();
    }

    @After
    public void tearDown() {
        GattHost.stop();
    }

    /**
     * Connects with broadcast action "key" and a 5000 timeout, and returns only once onConnect
     * reports true for both flags. The password tests show the second flag turns false when
     * authentication fails.
     */
    private BluetoothDevice connect(BeaconDevice beacon) throws Exception {
        BluetoothDevice device = GattHost.device(beacon);
        manager.setDevice(device);
        assertTrue(service.connect(device, "key", 5000));
        await(() -> calls.contains("onConnect[true, true]"));
        return device;
    }

    /**
     * Waits for both the callback and isConnected turning false, so a following connect in the
     * same test starts from a closed link.
     */
    private void disconnect(BluetoothDevice device) throws Exception {
        manager.disconnect(device);
        await(() -> calls.contains("onDisconnect") && !service.isConnected());
    }

    @Test
    public void connectsABeaconAndDisconnectsIt() throws Exception {
        // A null password gives a factory beacon that accepts the plain connect.
        BluetoothDevice device = connect(new BeaconDevice(null));
        assertTrue(service.readUuid(device));

        disconnect(device);
        // onDisconnect must be the last recorded call: nothing may reach the listener after the
        // link closes.
        assertEquals("onDisconnect", calls.get(calls.size() - 1));
    }

    @Test
    public void anAuthenticatedConnectionSealsItsFramesInTheSession() throws Exception {
        BluetoothDevice device = GattHost.device(new BeaconDevice(null));
        manager.setDevice(device);
        // Connects without a password; the beacon still opens an authenticated session, seen as
        // onConnect[true, true].
        assertTrue(service.connectWithoutPassword(device, "key", 5000));
        await(() -> calls.contains("onConnect[true, true]"));

        // the beacon takes only sealed frames once the session is open
        service.writeMajorMinor(device, 0x1234, 0x42);
        // Issued without waiting for the write. Reading back 4660 and 66 (0x1234 and 0x42) shows
        // the write ran first and was accepted in the session.
        service.readMajorMinor(device);
        await(() -> calls.contains("onMajorMinorRead[4660, 66]"));
        assertTrue(calls.contains("onMajorMinorWritten[4660, 66]"));
    }

    @Test
    public void aWrongKeyOrNoKeyForAPasswordFailsAuthenticationAndDisconnects() throws Exception {
        // The beacon's key comes from "s3cret" and the connect's key from "guess" with the same
        // six-byte salt, so the two keys differ only by the password.
        BeaconDevice beacon = new BeaconDevice(CryptoUtils.deriveKey("s3cret".toCharArray(), new byte[6]));
        BluetoothDevice device = GattHost.device(beacon);
        manager.setDevice(device);

        service.connectWithPassword(device, "key", 5000, CryptoUtils.deriveKey("guess".toCharArray(), new byte[6]));
        // A rejected key shows as onConnect[true, false], followed by a disconnect that leaves the
        // service unconnected.
        await(() -> calls.contains("onConnect[true, false]") && calls.contains("onDisconnect") && !service.isConnected());

        // Cleared so that the entries of the first attempt can't satisfy the wait for the second
        // one.
        calls.clear();
        service.connectWithoutPassword(device, "key", 5000);
        await(() -> calls.contains("onConnect[true, false]") && calls.contains("onDisconnect") && !service.isConnected());
        // Neither attempt may ever have reached an authenticated connection.
        assertTrue(!calls.contains("onConnect[true, true]"));
    }

    @Test
    public void writesSettingsAndReadsThemBack() throws Exception {
        List<byte[]> times = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only SYSTEM_TIME broadcasts on action "key", storing each reply's raw byte
                // payload.
                if (intent.getSerializableExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE") == BeaconEvent.SYSTEM_TIME) {
                    times.add(intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE"));
                }
            }
        }, new IntentFilter("key"), Context.RECEIVER_NOT_EXPORTED);
        BluetoothDevice device = connect(new BeaconDevice(null));

        service.writeMajorMinor(device, 0x1234, 0x42);
        service.readMajorMinor(device);
        // Written as 1, 2, 3, 4, reported as [1, 3, 2]: the callback gets the first, third and
        // second values, and not the fourth. The read with 7 reports [7, 3, 2], so the stored
        // third and second values come back.
        service.writeAdvResponse(device, (byte) 1, (byte) 2, (byte) 3, (byte) 4);
        service.readAdvResponse(device, (byte) 7);
        service.writeConnectionSettings(device, 24, 40, 0, 400);
        service.readConnectionSettings(device);
        // Only the last read is awaited. Because the commands run in the order they were sent, the
        // earlier replies are recorded by then.
        await(() -> calls.contains("onConnectionSettingsRead[24, 40, 0, 400]"));

        // a write reports through the secondary callback, a read through the primary one
        assertTrue(calls.containsAll(List.of("onMajorMinorWritten[4660, 66]", "onMajorMinorRead[4660, 66]",
                "onAdvResponseWritten[1, 3, 2]", "onAdvResponseRead[7, 3, 2]", "onConnectionSettingsWritten[24, 40, 0, 400]")));

        // the beacon keeps the time written: its reply tells the time as seconds
        service.writeSystemTime(device, 1_700_000_000_000L);
        await(() -> !times.isEmpty());
        // 1_700_000_000_000 ms / 1000 = 1_700_000_000 s, read as a little-endian int that starts
        // after the reply's first byte.
        assertEquals(1_700_000_000, ByteBuffer.wrap(times.get(0)).order(ByteOrder.LITTLE_ENDIAN).getInt(1));
    }

    @Test
    public void changesThePasswordThatTheNextAuthenticatedConnectionNeeds() throws Exception {
        BluetoothDevice device = connect(new BeaconDevice(null));

        // Sets a password on a factory beacon over the session that the connect opened.
        service.setPassword(device, "n3w-pass");
        await(() -> calls.contains("onPasswordChanged[true]"));
        // changed again inside the session the first change opened
        calls.clear();
        // The second change runs in the same connection without reconnecting, so only "2nd-pass"
        // should open the next session.
        service.setPassword(device, "2nd-pass");
        await(() -> calls.contains("onPasswordChanged[true]"));
        disconnect(device);

        calls.clear();
        // The superseded first password must now fail like a wrong key: onConnect[true, false],
        // then a disconnect.
        service.connectWithPassword(device, "key", 5000, CryptoUtils.deriveKey("n3w-pass".toCharArray(), new byte[6]));
        await(() -> calls.contains("onConnect[true, false]") && calls.contains("onDisconnect") && !service.isConnected());
        calls.clear();
        service.connectWithPassword(device, "key", 5000, CryptoUtils.deriveKey("2nd-pass".toCharArray(), new byte[6]));
        // Only the latest password authenticates.
        await(() -> calls.contains("onConnect[true, true]"));
    }

    // a firmware file: 112-byte header (size, revision, ..., load words at 64 and, for the second
    // layout, at 96), then the image of size + 16 bytes after size bytes, and again after
    // 2 * size + 16 bytes for the second layout; the beacon checks the first load word as its CRC-32
    private static byte[] firmware(int revision, boolean intact) {
        // With size 64 the image is 80 bytes, each byte being (i * 7) cut to a byte. The file is
        // 112 + 128 + 16 + 80 = 336 bytes, so the copy at 176 ends at 256, where the second copy
        // begins.
        int size = 64;
        byte[] image = new byte[size + 16];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        CRC32 crc = new CRC32();
        crc.update(image);
        // The buffer starts zero-filled, so every header word not set below is 0.
        ByteBuffer file = ByteBuffer.allocate(112 + 2 * size + 16 + image.length).order(ByteOrder.LITTLE_ENDIAN);
        // The CRC-32 goes at 64, off by one when intact is false. The word at 96 copies 64: the
        // chained receiver, including putInt(64), is evaluated before the argument
        // file.getInt(64), so 96 gets the value just written.
        file.putInt(0, size).putInt(4, revision).putInt(64, (int) crc.getValue() + (intact ? 0 : 1)).putInt(96, file.getInt(64));
        file.position(112 + size);
        file.put(image);
        file.position(112 + 2 * size + 16);
        file.put(image);
        return file.array();
    }

    @Test
    public void updatesTheFirmwareWithProgressThenDone() throws Exception {
        BluetoothDevice device = connect(new BeaconDevice(null));

        // writeImage returns true once the update is accepted to start; the progress reports
        // follow asynchronously.
        assertTrue(service.writeImage(device, firmware(2, true)));
        await(() -> calls.contains("onFirmwareUpdateProgress[100.0]"));

        // Progress must pass 99 before reaching 100, and no failure may be reported on the way.
        assertTrue(calls.indexOf("onFirmwareUpdateProgress[99.0]") < calls.indexOf("onFirmwareUpdateProgress[100.0]"));
        assertTrue(calls.stream().noneMatch(call -> call.startsWith("onFirmwareUpdateFailed")));
    }

    @Test
    public void aFirmwareImageThatFailsVerificationOrIsNotNewerIsRefused() throws Exception {
        BluetoothDevice device = connect(new BeaconDevice(null));

        // A CRC that is off by one and an intact image of revision 1 are each refused, each with
        // its own code. Revision 2 passes in the other firmware tests.
        service.writeImage(device, firmware(2, false));
        await(() -> calls.contains("onFirmwareUpdateFailed[12294]"));
        service.writeImage(device, firmware(1, true));
        await(() -> calls.contains("onFirmwareUpdateFailed[12295]"));

        // Neither refused image may report progress reaching 100.
        assertTrue(calls.stream().noneMatch(call -> call.startsWith("onFirmwareUpdateProgress[100")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readsTheDataLogIntoBlocksOfTimedValues() throws Exception {
        BeaconDevice beacon = new BeaconDevice(null);
        // two blocks: sequence = start-up index, base time from the record (-1), one entry at
        // offset 15: 600 s (1200 s) after start-up, every 60 s, temperature (type 0), 2-byte
        // samples 21.5 and 22.0 °C (22.5 and 23.0 °C)
        for (int i = 1; i <= 2; i++) {
            // Each record is 4 + 4 + 1 + 2 + 4 + 5 + 2 + 2 = 24 bytes. The samples are sixteenths
            // of a degree: 344 / 16 = 21.5 and 352 / 16 = 22.0, and adding 16 in the second block
            // raises each by 1 °C.
            beacon.log(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(BeaconDevice.STARTUP_INDEX).putInt(-1).put((byte) 1).putShort((short) 15)
                    .putInt(600 * i).put(new byte[]{0, 0, 60, 0, 2}).putShort((short) (328 + 16 * i)).putShort((short) (336 + 16 * i)).array());
        }
        BluetoothDevice device = connect(beacon);

        assertTrue(service.readDataLog(device));
        await(() -> calls.stream().anyMatch(call -> call.startsWith("onDataLogRead")));

        // The block list is taken from the raw arguments, since its string form can't be compared.
        List<DataLogBlock> blocks = (List<DataLogBlock>) lastArgs.get("onDataLogRead")[0];
        assertEquals(2, blocks.size());
        for (int i = 0; i < 2; i++) {
            // Entries and dates are read from private fields by reflection.
            DataLogEntry entry = ((List<DataLogEntry>) ReflectionHelpers.getField(blocks.get(i), "entries")).get(0);
            assertEquals(List.of(21.5f + i, 22.0f + i), entry.getValues());
            // the beacon started an hour ago, so the entries were logged 3000 s and 2400 s ago
            long logged = ((Date) ReflectionHelpers.getField(entry, "date")).getTime();
            // For i = 0 the entry is 3000 s old and for i = 1 it is 2400 s old. The 5000 ms
            // tolerance absorbs the time between the beacon's clock reading and this assertion.
            assertEquals(System.currentTimeMillis() - 3000_000 + 600_000 * i, logged, 5000d);
        }
    }

    @Test
    public void streamsRssiNotificationsWhileTurnedOn() throws Exception {
        BeaconDevice beacon = new BeaconDevice(null);
        List<Intent> frames = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getSerializableExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE") == BeaconEvent.NOTIFICATION) {
                    frames.add(intent);
                }
            }
        }, new IntentFilter("key"), Context.RECEIVER_NOT_EXPORTED);
        BluetoothDevice device = connect(beacon);

        assertTrue(service.enableNotifications(device));
        // the beacon measures on every tick; frames reach the app once it has turned the stream on
        await(() -> {
            beacon.measure(7, 37, -61);
            return !frames.isEmpty();
        });

        Intent frame = frames.get(0);
        // The frame carries the frame count, channel and RSSI the beacon measured: 7, 37 and -61.
        assertEquals(7, frame.getIntExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.FRAME_COUNT", 0));
        assertEquals(37, frame.getByteExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CHANNEL", (byte) 0));
        assertEquals(-61, frame.getByteExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SINGLE_RSSI_VALUE", (byte) 0));

        // turned off by the next command on the link, the stream stops
        assertTrue(service.disableNotifications(device));
        // Each round clears the earlier frames, measures again and idles the main looper to
        // deliver any pending broadcast. The wait ends only when a new measurement yields no
        // frame.
        await(() -> {
            frames.clear();
            beacon.measure(8, 37, -62);
            shadowOf(Looper.getMainLooper()).idle();
            return frames.isEmpty();
        });
    }

    // Replies the tests below read from the broadcasts on "key"
    private static final String KEY = "com.bratavio.programmersdk.constants.broadcastintentkeys.";

    /**
     * Registers a receiver for action "key" that keeps the intents of one event type. The returned
     * list fills as broadcasts arrive, so callers create it before sending the command.
     */
    private List<Intent> events(BeaconEvent type) {
        List<Intent> events = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getSerializableExtra(KEY + "INTENT_TYPE") == type) {
                    events.add(intent);
                }
            }
        }, new IntentFilter("key"), Context.RECEIVER_NOT_EXPORTED);
        return events;
    }

    @Test
    public void streamsLongFramesOfPackedRssiSamples() throws Exception {
        BeaconDevice beacon = new BeaconDevice(null);
        List<Intent> frames = events(BeaconEvent.NOTIFICATION);
        BluetoothDevice device = connect(beacon);

        assertTrue(service.enableNotifications(device));
        await(() -> {
            // Three packed samples make a long frame; the average (40 + 50 + 63) / 3 = 153 / 3 =
            // 51 is expected alongside the samples.
            beacon.measureSamples(9, 37, 40, 50, 63);
            return !frames.isEmpty();
        });
        assertArrayEquals(new byte[]{40, 50, 63}, frames.get(0).getByteArrayExtra(KEY + "ARRAY_OF_RSSI_VALUES"));
        assertEquals(51, frames.get(0).getByteExtra(KEY + "AVG_OF_RSSI_VALUES", (byte) 0));
    }

    @Test
    public void readsBackThePairingRssiWritten() throws Exception {
        List<Intent> replies = events(BeaconEvent.PAIRING_RSSI);
        BluetoothDevice device = connect(new BeaconDevice(null));

        service.writePairingRssi(device, (byte) 5);
        service.readPairingRssi(device);
        // Both the write and the read answer with a PAIRING_RSSI broadcast, so two replies are
        // awaited, and each must be correct and carry 5.
        await(() -> replies.size() == 2);
        for (Intent reply : replies) {
            assertTrue(reply.getBooleanExtra(KEY + "RETURNING_COMMAND_CORRECT", false));
            assertEquals(5, reply.getByteExtra(KEY + "PAIRING_RSSI", (byte) 0));
        }
    }

    @Test
    public void aPowerLevelReadWithoutALevelIsReportedAsFailed() throws Exception {
        List<Intent> replies = events(BeaconEvent.CON_POWER);
        BluetoothDevice device = connect(new BeaconDevice(null));

        // a beacon whose level was never written answers the read with its header alone
        service.readConnectionPower(device);
        await(() -> !replies.isEmpty());
        // The default true makes the check fail if the extra is missing, so only an explicit false
        // passes.
        assertFalse(replies.get(0).getBooleanExtra(KEY + "RETURNING_COMMAND_CORRECT", true));
    }

    @Test
    public void updatesTheFirmwareOfABeaconOfTheSecondLayout() throws Exception {
        BeaconDevice beacon = new BeaconDevice(null);
        // The beacon runs under this service UUID, which puts it in the second layout the test
        // name refers to; the same firmware file must still complete.
        beacon.runs(UUID.fromString("6737E74F-6B9A-435C-B243-464E58831F79"));
        BluetoothDevice device = connect(beacon);

        assertTrue(service.writeImage(device, firmware(2, true)));
        await(() -> calls.contains("onFirmwareUpdateProgress[100.0]"));
    }

    @Test
    public void aFirmwareUpdateWhoseLinkFailsAStateReadIsReportedAsFailed() throws Exception {
        // the link fails every read of the image state after the first
        BluetoothDevice device = connect(new BeaconDevice(null) {
            // Counts only replies that start with 0x8E. Since && short-circuits, other reads never
            // increment it, so the first such read passes and every later one fails.
            private int stateReads;

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                boolean fails = c.getValue()[0] == (byte) 0x8E && ++stateReads > 1;
                super.onCharacteristicRead(gatt, c, fails ? BluetoothGatt.GATT_FAILURE : status);
            }
        });

        service.writeImage(device, firmware(2, true));
        // The failure code reported is the GATT_FAILURE status that the link returned.
        await(() -> calls.contains("onFirmwareUpdateFailed[" + BluetoothGatt.GATT_FAILURE + "]"));
    }

    @Test
    public void aDataLogInfoReplyOfFiveBytesIsReportedAsFailed() throws Exception {
        // the log info reply comes without its last byte
        BluetoothDevice device = connect(new BeaconDevice(null) {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                if (c.getValue()[0] == (byte) 0x81) {
                    // Truncates the reply that starts with 0x81 to five bytes before the service
                    // sees it.
                    c.setValue(Arrays.copyOf(c.getValue(), 5));
                }
                super.onCharacteristicRead(gatt, c, status);
            }
        });

        assertTrue(service.readDataLog(device));
        await(() -> calls.contains("onDataLogReadError"));
    }

    // a beacon whose link fails each read of the given reply
    private static BeaconDevice failingRead(byte[] password, byte... reply) {
        return new BeaconDevice(password) {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                super.onCharacteristicRead(gatt, c, Arrays.equals(c.getValue(), reply) ? BluetoothGatt.GATT_FAILURE : status);
            }
        };
    }

    @Test
    public void aPasswordChangeTheBeaconDoesNotAcknowledgeIsReportedAsFailed() throws Exception {
        // the close of the key change (7A 02) on a factory beacon, the choice of key (7A 01) on a
        // beacon with a password: neither acknowledgment gets through
        for (BeaconDevice beacon : List.of(failingRead(null, (byte) 0xFA, (byte) 2),
                failingRead(CryptoUtils.deriveKey("s3cret".toCharArray(), new byte[6]), (byte) 0xFA, (byte) 1))) {
            BluetoothDevice device = connect(beacon);
            service.setPassword(device, "n3w-pass");
            await(() -> calls.contains("onPasswordChanged[false]"));
            assertFalse(calls.contains("onPasswordChanged[true]"));
            disconnect(device);
            // Cleared so that the second beacon's waits can't be met by the first beacon's calls.
            calls.clear();
        }
    }

    @Test
    public void initAfterShutdownBindsTheServiceAgain() throws Exception {
        // After shutdown, a fresh init and a main-looper idle must bind a service that can connect
        // again.
        manager.shutdown();
        BeaconManager.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        connect(new BeaconDevice(null));
    }

    @Test
    public void anotherDeviceBondedWhileConnectingLeavesTheConnectionToComplete() throws Exception {
        BluetoothDevice device = GattHost.device(new BeaconDevice(null));
        // A bond broadcast for a different address than the one being connected.
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"))
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        assertTrue(service.connect(device, "key", 5000));
        // Sending waits until a receiver for the bond intent is registered, so the broadcast
        // reaches the service mid-connect instead of arriving before anyone listens.
        await(() -> !shadowOf(app).getReceiversForIntent(bonded).isEmpty());
        app.sendBroadcast(bonded);
        await(() -> calls.contains("onConnect[true, true]"));
    }

    @Test
    public void aPowerAbove40KeepsItsTxInterval() throws Exception {
        BluetoothDevice device = connect(new BeaconDevice(null));

        service.writeAdvSettings(device, 50f, 100f, 1f);
        // All three values come back unchanged, so a power of 50 leaves the interval of 100 as
        // written.
        await(() -> calls.contains("onAdvSettingsWritten[50.0, 100.0, 1.0]"));
    }

    @Test
    public void theTemperatureLogCommandLetsTheNextCommandRun() throws Exception {
        List<Intent> replies = events(BeaconEvent.TEMPERATURE_LOG);
        BluetoothDevice device = connect(new BeaconDevice(null));

        service.readTemperatureLog(device);
        service.writeMajorMinor(device, 0x1234, 0x42);
        await(() -> calls.contains("onMajorMinorWritten[4660, 66]"));
        // The temperature log command yields exactly one reply, and the write queued after it
        // still completes.
        assertEquals(1, replies.size());
    }

    @Test
    public void theUserAdvKeyIsWrittenWhole() throws Exception {
        List<Intent> replies = events(BeaconEvent.USER_ADV_KEY);
        BluetoothDevice device = connect(new BeaconDevice(null));
        byte[] key = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

        service.writeUserAdvKey(device, key);
        await(() -> !replies.isEmpty());
        // the beacon answers with the key it stored
        byte[] stored = replies.get(0).getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
        // The stored key is read from bytes 1 to 16 of the reply, after its first byte, and must
        // equal the 16 bytes sent.
        assertArrayEquals(key, Arrays.copyOfRange(stored, 1, 17));
    }

    @Test
    public void theAcknowledgedAuthKeyIsToldToThisAppAlone() throws Exception {
        List<Intent> replies = events(BeaconEvent.LATENCY_RSSI_CTRL);
        BluetoothDevice device = connect(new BeaconDevice(null));

        service.writeAuthKey(device, new byte[16]);
        await(() -> !replies.isEmpty());
        // The broadcast is addressed to this app's package, not sent to every receiver of "key".
        assertEquals(app.getPackageName(), replies.get(0).getPackage());
    }

    @Test
    public void anEmptyDeviceIdReplyIsReportedAsFailedAndTheNextCommandRuns() throws Exception {
        List<Intent> replies = events(BeaconEvent.DEVICE_ID);
        // the device id reply comes empty, as after a failed read
        BluetoothDevice device = connect(new BeaconDevice(null) {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                if (c.getValue()[0] == (byte) 0x9C) {
                    // The reply that starts with 0x9C is emptied before the service reads it.
                    c.setValue(new byte[0]);
                }
                super.onCharacteristicRead(gatt, c, status);
            }
        });

        assertTrue(service.readDeviceId(device));
        service.writeMajorMinor(device, 0x1234, 0x42);
        await(() -> calls.contains("onMajorMinorWritten[4660, 66]"));
        // The empty reply is reported as not correct, and the write sent after it still completes.
        assertFalse(replies.get(0).getBooleanExtra(KEY + "RETURNING_COMMAND_CORRECT", true));
    }

    @Test
    public void sendsTheCodeItIsGiven() throws Exception {
        List<byte[]> written = new ArrayList<>();
        BluetoothDevice device = connect(new BeaconDevice(null) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                // Records writes whose first byte is 0x1E; the only expected one is the code 0x55
                // that follows it.
                if (c.getValue()[0] == 0x1E) {
                    written.add(c.getValue());
                }
                super.onCharacteristicWrite(gatt, c, status);
            }
        });

        assertTrue(service.sendCode(device, (byte) 0x55));
        await(() -> !written.isEmpty());
        assertArrayEquals(new byte[]{0x1E, 0x55}, written.get(0));
    }
}
