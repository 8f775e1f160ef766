package ridecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.galbevel.RCTestTool.BluetoothLeService.AES;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for a bike's ride control, the Bluetooth LE device that the plug-in talks to, on
 * Robolectric's Bluetooth shadows. It advertises itself to every running LE scan, accepts a GATT
 * connection with its one service, and answers each frame written to it with notifications, as
 * the device does; every callback reaches the plug-in later, on the main looper, as on a phone.
 */
public class RideControl {
    static final UUID SERVICE = UUID.fromString("4D500001-4745-5630-3031-E50E24DCCA9E");
    static final UUID CONF = UUID.fromString("4D500002-4745-5630-3031-E50E24DCCA9E");
    static final UUID DATA = UUID.fromString("4D500003-4745-5630-3031-E50E24DCCA9E");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID DFU_SERVICE = UUID.fromString("0000FE59-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 100;

    public final String address;
    public final BluetoothDevice device;
    /** False for a device that is not a ride control: its advertising lacks the service UUID. */
    public boolean advertisesService = true;
    /** False for a ride control in its bootloader: it advertises and offers the DFU service (16-bit UUID FE59) in place of its own. */
    public boolean offersService = true;
    public int rssi = -60;
    /** Every frame the plug-in wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGattCharacteristic data;

    public RideControl(String address, String name) {
        this.address = address;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        air.post(advertise);
    }

    private Set<BluetoothAdapter.LeScanCallback> listening = new HashSet<>();
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            // A scan hears the bike from the advertising event after it started.
            Set<BluetoothAdapter.LeScanCallback> scans = new HashSet<>(shadowOf(adapter).getLeScanCallbacks());
            for (BluetoothAdapter.LeScanCallback scan : scans) {
                if (listening.contains(scan))
                    scan.onLeScan(device, rssi, scanRecord());
            }
            listening = scans;
            air.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Flags, the complete list of 128-bit service UUIDs (low byte first) and the name. */
    private byte[] scanRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        if (!offersService) {
            record.write(new byte[]{3, 0x03, 0x59, (byte) 0xFE}, 0, 4);
        } else if (advertisesService) {
            record.write(17);
            record.write(0x07);
            for (int i = 0; i < 8; i++)
                record.write((int) (SERVICE.getLeastSignificantBits() >>> (8 * i)));
            for (int i = 0; i < 8; i++)
                record.write((int) (SERVICE.getMostSignificantBits() >>> (8 * i)));
        }
        String name = device.getName();
        if (name != null) {
            record.write(name.length() + 1);
            record.write(0x09);
            record.write(name.getBytes(), 0, name.length());
        }
        return record.toByteArray();
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(offersService ? SERVICE : DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CONF,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        link = shadowOf(newGatt);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(data);
        link.setGattCallback(new Later(link.getGattCallback(), link));
        link.notifyConnection(address);
    }

    private ShadowBluetoothGatt link;

    /** The bike goes out of range: the link drops without the plug-in asking. */
    public void dropLink() {
        link.notifyDisconnection(address);
    }

    /** A file the bike keeps in a tracker folder; its index is its place in the folder. */
    public static final class TrackerFile {
        public final byte[] bytes;
        public boolean synced;

        public TrackerFile(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    private final Map<Integer, List<TrackerFile>> folders = new HashMap<>();

    /** The folder (root, child), made when a test puts the bike's files into it. */
    public List<TrackerFile> folder(int root, int child) {
        return folders.computeIfAbsent(root * 256 + child, k -> new ArrayList<>());
    }

    /** The file being written to the bike: its header and the 14-byte pages received so far. */
    private int inRoot, inChild, inSize;
    private long inCrc;
    private Map<Integer, byte[]> inPages;

    /** The device's answers to one frame; each is notified on DATA. A frame whose checksum fails gets none. */
    private List<byte[]> answer(byte[] f) {
        List<byte[]> replies = new ArrayList<>();
        if (f.length < 2 || f[f.length - 1] != xor(f, f.length - 1))
            return replies;
        if (f[0] == (byte) 0xFB || f[0] == (byte) 0xAB || f[0] == (byte) 0xAA)
            update(f, replies);
        else if (f.length == 20 && (f[1] & 0xF0) == 0x80)
            tracker(f, replies);
        return replies;
    }

    /** The Bluetooth firmware's version, read by the plug-in as "2" + 3 + 2 + 2 + 3 digits. */
    public String bleVersion = "20190402001";
    /** The firmware data received by the running update, padding included. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private final AES aes = new AES();
    private int sum, words, key;
    /** A v2 group of 16 packets (0 is the first) that the bike finds bad once: it answers the group's last packet with A1 and takes the group again. */
    public int badGroup = -1;
    private int groupStart, groupSum, groupWords;
    private final byte[] newName = new byte[20];

    private void update(byte[] f, List<byte[]> replies) {
        int cmd = f[1] & 0xFF;
        if (f[0] == (byte) 0xAB) {
            receive(f);
            if (f[2] == 0x10)
                replies.add(encrypted(0xA2, 0xE0));
            return;
        }
        if (f[0] == (byte) 0xAA) {
            int index = (f[1] & 0xFF) << 8 | (f[2] & 0xFF);
            if (index % 16 == 0) {
                groupStart = firmware.size();
                groupSum = sum;
                groupWords = words;
            }
            if (index == badGroup * 16 + 15) {
                badGroup = -1;
                byte[] kept = Arrays.copyOf(firmware.toByteArray(), groupStart);
                firmware.reset();
                firmware.write(kept, 0, kept.length);
                sum = groupSum;
                words = groupWords;
                replies.add(checked(0xBA, f[1], f[2], 0xA1));
                return;
            }
            receive(f);
            replies.add(checked(0xBA, f[1], f[2], 0x90));
            return;
        }
        switch (cmd) {
            case 0x11:
                replies.add(checked(0xFC, 0x11, Integer.parseInt(bleVersion.substring(6, 8)), Integer.parseInt(bleVersion.substring(4, 6)),
                        Integer.parseInt(bleVersion.substring(1, 4)), Integer.parseInt(bleVersion.substring(8, 11))));
                return;
            case 0x21:
                key = f[18] & 0xFF;
                byte[] plain = aes.AES_Decode(f[18], Arrays.copyOfRange(f, 2, 18));
                int command = plain[0] & 0xFF;
                if (command == 0xA1) {
                    startReceiving();
                    replies.add(encrypted(command, 0xE0));
                } else if (command == 0xA3) {
                    int sentSum = le(new byte[]{plain[5], plain[4], plain[3], plain[2]}, 0, 4);
                    int sentWords = (plain[8] & 0xFF) << 8 | (plain[9] & 0xFF);
                    replies.add(encrypted(command, sentSum == sum && sentWords == words ? 0xE0 : 0xE1));
                } else {
                    replies.add(encrypted(command, 0));
                }
                return;
            case 0x01:
                replies.add(checked(0xFC, 0x01, 0xAB, f[3]));
                return;
            case 0x02:
                startReceiving();
                replies.add(checked(0xFC, 0x02, f[2], f[3]));
                return;
            case 0x03:
                if (((f[4] & 0xFF) << 8 | (f[5] & 0xFF)) == (sum & 0xFFFF) && ((f[6] & 0xFF) << 8 | (f[7] & 0xFF)) == words)
                    replies.add(checked(0xFC, 0x03, 0x12, 0x34));
                return;
            case 0xA3:
            case 0xA4:
                System.arraycopy(f, 2, newName, (cmd - 0xA3) * 10, 10);
                int length = 0;
                while (length < 20 && newName[length] != 0)
                    length++;
                shadowOf(device).setName(new String(newName, 0, length));
                replies.add(checked(0xFC, cmd, 0));
        }
    }

    private void startReceiving() {
        firmware.reset();
        sum = 0;
        words = 0;
    }

    /** 16 data bytes from byte 3: the running sum of bytes and XOR of 16-bit words, high byte first. */
    private void receive(byte[] f) {
        firmware.write(f, 3, 16);
        for (int i = 3; i < 19; i += 2) {
            sum += (f[i] & 0xFF) + (f[i + 1] & 0xFF);
            words ^= (f[i] & 0xFF) << 8 | (f[i + 1] & 0xFF);
        }
    }

    /** An FC 21 answer: the command, its length 1 and the status, encrypted under the last key number. */
    private byte[] encrypted(int command, int status) {
        byte[] reply = new byte[20];
        reply[0] = (byte) 0xFC;
        reply[1] = 0x21;
        System.arraycopy(aes.AES_Encode((byte) key, new byte[]{(byte) command, 1, (byte) status, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}), 0, reply, 2, 16);
        reply[18] = (byte) key;
        reply[19] = xor(reply, 19);
        return reply;
    }

    /** A short answer: the bytes given and their XOR. */
    private static byte[] checked(int... bytes) {
        byte[] reply = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++)
            reply[i] = (byte) bytes[i];
        reply[bytes.length] = xor(reply, bytes.length);
        return reply;
    }

    private void tracker(byte[] f, List<byte[]> replies) {
        int cmd = f[1] & 0xFF;
        List<TrackerFile> folder = folders.get((f[2] & 0xFF) * 256 + (f[3] & 0xFF));
        int file = f[4] & 0xFF;
        switch (cmd) {
            case 0x88:
                if (folder == null) {
                    replies.add(error(cmd));
                    return;
                }
                replies.add(frame(cmd, f[2], f[3], 0, folder.size()));
                return;
            case 0x89:
                if (folder == null || file >= folder.size()) {
                    replies.add(error(cmd));
                    return;
                }
                for (int i = file; i < Math.min(folder.size(), file + (f[5] & 0xFF)); i++) {
                    TrackerFile held = folder.get(i);
                    long crc = crc32(held.bytes, held.bytes.length);
                    int size = held.bytes.length;
                    replies.add(frame(cmd, i, size, size >> 8, size >> 16,
                            (int) crc, (int) (crc >> 8), (int) (crc >> 16), (int) (crc >> 24), held.synced ? 1 : 0));
                }
                return;
            case 0x8A:
                if (folder == null || file >= folder.size()) {
                    replies.add(error(cmd));
                    return;
                }
                byte[] bytes = folder.get(file).bytes;
                int first = le(f, 5, 3);
                for (int page = first; page < first + (f[8] & 0xFF) && page * 13 < bytes.length; page++) {
                    byte[] reply = frame(cmd, file, page, page >> 8, page >> 16);
                    System.arraycopy(bytes, page * 13, reply, 6, Math.min(13, bytes.length - page * 13));
                    reply[19] = xor(reply, 19);
                    replies.add(reply);
                }
                return;
            case 0x8B:
                if (folder == null || file >= folder.size()) {
                    replies.add(error(cmd));
                    return;
                }
                folder.get(file).synced = f[5] == 1;
                replies.add(frame(cmd, f[2], f[3], file));
                return;
            case 0x81:
                inPages = null;
                replies.add(frame(cmd, 1));
                return;
            case 0x82:
                inRoot = f[3] & 0xFF;
                inChild = f[4] & 0xFF;
                inSize = le(f, 5, 3);
                inCrc = le(f, 8, 4) & 0xFFFFFFFFL;
                inPages = new HashMap<>();
                byte[] echo = f.clone();
                echo[0] = 0;
                echo[19] = xor(echo, 19);
                replies.add(echo);
                return;
            case 0x83:
            case 0x84:
                if (inPages == null) {
                    replies.add(error(cmd));
                    return;
                }
                int page = le(f, 2, 3);
                inPages.put(page, Arrays.copyOfRange(f, 5, 19));
                if (cmd == 0x83) {
                    replies.add(frame(cmd, f[2], f[3], f[4]));
                    return;
                }
                byte[] content = new byte[(inSize + 13) / 14 * 14];
                for (int i = 0; i * 14 < inSize; i++) {
                    if (!inPages.containsKey(i)) {
                        replies.add(frame(cmd, 0, i, i >> 8, i >> 16));
                        return;
                    }
                    System.arraycopy(inPages.get(i), 0, content, i * 14, 14);
                }
                if (crc32(content, inSize) != inCrc) {
                    replies.add(frame(cmd, 2));
                    return;
                }
                folder(inRoot, inChild).add(new TrackerFile(Arrays.copyOf(content, inSize)));
                inPages = null;
                replies.add(frame(cmd, 1));
                return;
            default:
                replies.add(error(cmd));
        }
    }

    /** 0x80: the command that failed, and error code 1, "no such folder or file". */
    private static byte[] error(int cmd) {
        return frame(0x80, cmd, 1, 0);
    }

    /** A 20-byte reply: byte 1 the command, the payload from byte 2, byte 19 the checksum. */
    private static byte[] frame(int cmd, int... payload) {
        byte[] reply = new byte[20];
        reply[1] = (byte) cmd;
        for (int i = 0; i < payload.length; i++)
            reply[2 + i] = (byte) payload[i];
        reply[19] = xor(reply, 19);
        return reply;
    }

    static byte xor(byte[] bytes, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++)
            x ^= bytes[i];
        return x;
    }

    /** A number of n bytes, low byte first. */
    private static int le(byte[] bytes, int from, int n) {
        int value = 0;
        for (int i = n - 1; i >= 0; i--)
            value = value << 8 | (bytes[from + i] & 0xFF);
        return value;
    }

    private static long crc32(byte[] bytes, int length) {
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, length);
        return crc.getValue();
    }

    /** Hands every GATT callback to the plug-in after the call that caused it has returned. */
    private final class Later extends BluetoothGattCallback {
        private final BluetoothGattCallback plugin;
        private final ShadowBluetoothGatt link;

        Later(BluetoothGattCallback plugin, ShadowBluetoothGatt link) {
            this.plugin = plugin;
            this.link = link;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            air.post(() -> plugin.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (link.isConnected())
                air.post(() -> plugin.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            air.post(() -> plugin.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
            final byte[] frame = written.getValue().clone();
            received.add(frame);
            air.post(() -> {
                written.setValue(frame.clone());
                plugin.onCharacteristicWrite(g, written, status);
            });
            for (byte[] reply : answer(frame)) {
                air.post(() -> {
                    data.setValue(reply);
                    plugin.onCharacteristicChanged(g, data);
                });
            }
        }
    }
}
