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

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
    private static final long ADVERTISING_INTERVAL_MS = 100;

    public final String address;
    public final BluetoothDevice device;
    /** False for a device that is not a ride control: its advertising lacks the service UUID. */
    public boolean advertisesService = true;
    public int rssi = -60;
    /** Every frame the plug-in wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;

    public RideControl(String address, String name) {
        this.address = address;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        air.post(advertise);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                scan.onLeScan(device, rssi, scanRecord());
            air.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Flags, the complete list of 128-bit service UUIDs (low byte first) and the name. */
    private byte[] scanRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        if (advertisesService) {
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
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CONF,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        ShadowBluetoothGatt link = shadowOf(newGatt);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(data);
        link.setGattCallback(new Later(link.getGattCallback(), link));
        link.notifyConnection(address);
    }

    /** The device's answers to one frame; each is notified on DATA. */
    protected List<byte[]> answer(byte[] frame) {
        return new ArrayList<>();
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
