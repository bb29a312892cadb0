package bluetoothgateway;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the app's Bluetooth gateway, which can't be had here, on Robolectric's Bluetooth
 * shadows (the app's host here). {@link #switchOn} turns the phone's Bluetooth and location on and
 * puts the gateway in range:
 * <ul>
 * <li>it advertises to every running scan, twice a second, with its name and manufacturer data
 * 17474;</li>
 * <li>a GATT connection to it finds the Transparent, Event, Unlock and Versions services with
 * their characteristics; the first connection bonds (the bond state broadcasts), then the link
 * comes up;</li>
 * <li>unlock: an empty write on the identification request characteristic is answered with an
 * 8-byte challenge on the identification response; a key written on the unlock request is
 * accepted when it is the challenge with every bit inverted (the rule that the app's
 * AuthorizationRequest follows), answered with 1 on the unlock response, else with 0;</li>
 * <li>STL frames: the segments written on the Transparent request characteristic
 * ({@code [counter, up to 19 bytes]}, the last with counter 0xFF) are joined, their CRC-16/MODBUS
 * is checked, and the message goes on to the device; the device behind the gateway is simulated
 * by the native library stand-in, which takes the answer from its own model once this reply has
 * come back, so the gateway answers with the message itself, in segments on the Transparent
 * response characteristic.</li>
 * </ul>
 * {@link #refuseUnlock} makes it answer every key with 0, {@link #goOutOfRange} drops the link.
 */
public class BluetoothGateway {

    public static final String ADDRESS = "C0:FF:EE:00:00:35";
    public static final String NAME = "GTW35 stub";
    public static final int MANUFACTURER_ID = 17474;

    private static final UUID TRANSPARENT = UUID.fromString("F8FC98E4-5919-4A5C-852E-DFE04AD383C0");
    private static final UUID REQUEST = UUID.fromString("496B1B03-CEBC-4D59-9C32-14EA88C266F9");
    private static final UUID RESPONSE = UUID.fromString("AB9AF948-FB86-492D-820D-BDEA2DCB7ECF");
    private static final UUID ERROR_MANAGEMENT = UUID.fromString("CFF32957-5279-4075-BF3D-8E583D418C0D");
    private static final UUID EVENT_SERVICE = UUID.fromString("86A38A67-DEDE-4A85-A116-C8AC36BF3CB2");
    private static final UUID EVENT = UUID.fromString("5B5DCF8D-57F0-455E-B88E-E8E080031032");
    private static final UUID UNLOCK = UUID.fromString("6A37B97E-779D-457F-8182-EDF334EDD01F");
    private static final UUID IDENTIFICATION_REQUEST = UUID.fromString("94E54DC4-F69A-4C0C-8A6F-CC8F3135C665");
    private static final UUID IDENTIFICATION_RESPONSE = UUID.fromString("69092300-A182-4FEA-803B-24ADA406DA8A");
    private static final UUID UNLOCK_REQUEST = UUID.fromString("F1CA5AEB-02CD-44A8-972B-44B6E7250D0B");
    private static final UUID UNLOCK_RESPONSE = UUID.fromString("E2C47825-6DFF-4D79-B74A-5BDC4F4661CF");
    private static final UUID VERSIONS = UUID.fromString("FF8BB5B1-BD43-4353-A671-D440FA48E5B4");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context m_context;
    private final BluetoothAdapter m_adapter;
    private final BluetoothDevice m_device;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService m_radio = Executors.newSingleThreadExecutor();
    private final Map<UUID, BluetoothGattCharacteristic> m_characteristics = new HashMap<>();
    private final ByteArrayOutputStream m_message = new ByteArrayOutputStream();
    private final List<byte[]> m_frames = new ArrayList<>();

    private volatile BluetoothGatt m_gatt;
    private volatile BluetoothGattCallback m_app;
    private volatile boolean m_inRange = true;
    private volatile boolean m_refuseUnlock;
    private byte[] m_challenge;

    private BluetoothGateway(Context context) {
        m_context = context;
        m_adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        m_device = m_adapter.getRemoteDevice(ADDRESS);
        shadowOf(m_device).setName(NAME);
        shadowOf(m_device).setGattConnectionInterceptor(this::connected);
    }

    /**
     * Turns Bluetooth and location on and puts a gateway in range.
     */
    public static BluetoothGateway switchOn(Context context) {
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        LocationManager location = context.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothGateway gateway = new BluetoothGateway(context);
        gateway.advertise();
        return gateway;
    }

    public void refuseUnlock(boolean refuse) {
        m_refuseUnlock = refuse;
    }

    /**
     * The link drops and the gateway answers nothing more.
     */
    public void goOutOfRange() {
        m_inRange = false;
        m_radio.execute(() -> {
            if (m_gatt != null) {
                shadowOf(m_gatt).notifyDisconnection(ADDRESS);
            }
        });
    }

    /**
     * The STL messages that reached the gateway, in order.
     */
    public synchronized List<byte[]> frames() {
        return new ArrayList<>(m_frames);
    }

    private void advertise() {
        if (!m_inRange) {
            return;
        }
        ScanResult result = new ScanResult(m_device, ScanRecord.parseFromBytes(advertisement()), -55,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : shadowOf(m_adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        m_mainHandler.postDelayed(this::advertise, 500);
    }

    private static byte[] advertisement() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        data.write(name.length + 1);
        data.write(0x09);
        data.write(name, 0, name.length);
        data.write(new byte[] {5, (byte) 0xFF, (byte) (MANUFACTURER_ID & 0xFF), (byte) (MANUFACTURER_ID >> 8), 0x35, 0x00}, 0, 6);
        return data.toByteArray();
    }

    /**
     * A phone opened a GATT connection: the gateway offers its services, bonds the first time and
     * brings the link up.
     */
    private void connected(BluetoothGatt gatt) {
        m_gatt = gatt;
        m_app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Relay());
        m_characteristics.clear();
        shadowOf(gatt).addDiscoverableService(service(TRANSPARENT, REQUEST, ERROR_MANAGEMENT, RESPONSE));
        shadowOf(gatt).addDiscoverableService(service(EVENT_SERVICE, null, null, EVENT));
        shadowOf(gatt).addDiscoverableService(service(UNLOCK, IDENTIFICATION_REQUEST, UNLOCK_REQUEST, IDENTIFICATION_RESPONSE, UNLOCK_RESPONSE));
        shadowOf(gatt).addDiscoverableService(service(VERSIONS, null, null));
        if (!m_inRange) {
            return;
        }
        m_radio.execute(() -> {
            if (m_device.getBondState() != BluetoothDevice.BOND_BONDED) {
                bondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
                bondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            }
            shadowOf(gatt).notifyConnection(ADDRESS);
        });
    }

    private void bondState(int state, int previous) {
        shadowOf(m_device).setBondState(state);
        m_context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, m_device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    /**
     * A service whose first two characteristics (if any) take writes and the rest notify.
     */
    private BluetoothGattService service(UUID uuid, UUID write, UUID writeAndNotify, UUID... notify) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (write != null) {
            add(service, write, BluetoothGattCharacteristic.PROPERTY_WRITE);
        }
        if (writeAndNotify != null) {
            add(service, writeAndNotify, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | (uuid.equals(TRANSPARENT) ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0));
        }
        for (UUID characteristic : notify) {
            add(service, characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }
        return service;
    }

    private void add(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                properties | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            shadowOf(m_gatt).allowCharacteristicNotification(characteristic);
        }
        service.addCharacteristic(characteristic);
        m_characteristics.put(uuid, characteristic);
    }

    /**
     * What the phone wrote on a characteristic.
     */
    private void written(UUID characteristic, byte[] value) {
        if (!m_inRange) {
            return;
        }
        if (characteristic.equals(IDENTIFICATION_REQUEST)) {
            m_challenge = new byte[8];
            new SecureRandom().nextBytes(m_challenge);
            notify(IDENTIFICATION_RESPONSE, m_challenge);
        } else if (characteristic.equals(UNLOCK_REQUEST)) {
            boolean accepted = !m_refuseUnlock && m_challenge != null && value.length == m_challenge.length;
            for (int i = 0; accepted && i < value.length; i++) {
                accepted = value[i] == (byte) ~m_challenge[i];
            }
            notify(UNLOCK_RESPONSE, new byte[] {(byte) (accepted ? 1 : 0)});
        } else if (characteristic.equals(REQUEST) && value.length > 0) {
            m_message.write(value, 1, value.length - 1);
            if (value[0] == (byte) 0xFF) {
                byte[] message = m_message.toByteArray();
                m_message.reset();
                received(message);
            }
        }
    }

    private void received(byte[] messageWithCrc) {
        if (messageWithCrc.length < 3) {
            return;
        }
        byte[] message = Arrays.copyOf(messageWithCrc, messageWithCrc.length - 2);
        int crc = crc(message);
        if ((messageWithCrc[messageWithCrc.length - 2] & 0xFF) != (crc & 0xFF)
                || (messageWithCrc[messageWithCrc.length - 1] & 0xFF) != (crc >> 8)) {
            return;
        }
        synchronized (this) {
            m_frames.add(message);
        }
        byte[] reply = Arrays.copyOf(message, message.length + 2);
        reply[message.length] = (byte) crc;
        reply[message.length + 1] = (byte) (crc >> 8);
        for (int start = 0, counter = 0; start < reply.length; start += 19, counter = (counter + 1) % 0x80) {
            int end = Math.min(start + 19, reply.length);
            byte[] segment = new byte[end - start + 1];
            segment[0] = (byte) (end == reply.length ? 0xFF : counter);
            System.arraycopy(reply, start, segment, 1, end - start);
            notify(RESPONSE, segment);
        }
    }

    /**
     * CRC-16/MODBUS: polynomial 0xA001 (reflected), starting at 0xFFFF.
     */
    static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * Sends a notification from the gateway's own radio thread, a little later, as the air does.
     */
    private void notify(UUID uuid, byte[] value) {
        m_radio.execute(() -> {
            sleep(10);
            BluetoothGattCharacteristic characteristic = m_characteristics.get(uuid);
            if (m_inRange && m_app != null && characteristic != null) {
                characteristic.setValue(value);
                m_app.onCharacteristicChanged(m_gatt, characteristic, value);
            }
        });
    }

    private static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hands every GATT event on to the app's callback, and what the app writes to the gateway.
     */
    private class Relay extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                m_message.reset();
            }
            m_app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            m_app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            m_app.onCharacteristicWrite(gatt, characteristic, status);
            m_radio.execute(() -> written(characteristic.getUuid(), value));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            m_app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            m_app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            m_app.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            m_app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            m_app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            m_app.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            m_app.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            m_app.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            m_app.onServiceChanged(gatt);
        }
    }
}
