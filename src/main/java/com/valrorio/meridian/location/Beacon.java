package com.valrorio.meridian.location;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A beacon heard by the BLE scan: its address, its iBeacon identity (UUID, major, minor), the
 * transmit power it advertises at one meter, the signal strength it was heard with and when.
 */
public class Beacon {

    public final String address;
    public final String uuid;
    public final int major;
    public final int minor;
    public final int txPower;
    public final int rssi;
    /** When it was heard, in {@link SystemClock#elapsedRealtime()} time. */
    public final long time = SystemClock.elapsedRealtime();

    public Beacon(String address, String uuid, int major, int minor, int txPower, int rssi) {
        this.address = address;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /**
     * Reads an iBeacon advertisement (manufacturer data of company 0x004C, type 0x02, length 0x15)
     * from the scan record; anything else gives null.
     */
    public static Beacon fromScanData(BluetoothDevice device, byte[] scanRecord, int rssi) {
        if (device == null || scanRecord == null) return null;
        int i = 0;
        while (i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xff;
            int start = i + 2;
            if (i + 1 + length > scanRecord.length) return null;
            if ((scanRecord[i + 1] & 0xff) == 0xff && length >= 26
                    && scanRecord[start] == 0x4c && scanRecord[start + 1] == 0x00
                    && scanRecord[start + 2] == 0x02 && scanRecord[start + 3] == 0x15) {
                ByteBuffer uuid = ByteBuffer.wrap(scanRecord, start + 4, 16);
                int major = (scanRecord[start + 20] & 0xff) << 8 | (scanRecord[start + 21] & 0xff);
                int minor = (scanRecord[start + 22] & 0xff) << 8 | (scanRecord[start + 23] & 0xff);
                return new Beacon(device.getAddress(), new UUID(uuid.getLong(), uuid.getLong()).toString(), major, minor, scanRecord[start + 24], rssi);
            }
            i += length + 1;
        }
        return null;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public long getAgeMillis() {
        return SystemClock.elapsedRealtime() - time;
    }

    /**
     * The distance in meters that the signal strength suggests (free-space path loss from the
     * advertised power at one meter).
     */
    public double getDistance() {
        return Math.pow(10, (txPower - rssi) / 20.0);
    }

    @Override
    public String toString() {
        return "Beacon{" + address + ", " + uuid + " " + major + "/" + minor + ", rssi " + rssi + "}";
    }
}
