/*
 * Sends one SNTP client request over UDP and reads the reply into a wall-clock time in
 * milliseconds since 1970, kept in ntpTime. The reply overwrites the request buffer in place.
 * getNtpTime is meaningful only after a requestTime that returned true.
 */
package com.braralin.network;

import android.os.SystemClock;

import com.braralin.BuildConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks a time server (SNTP, UDP 123 unless the build sets another port) for the time, corrected
 * for the round trip.
 */
public class SntpClient {
    private static final int NTP_PORT = BuildConfig.NTP_PORT;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // Seconds from 1900 (NTP's epoch) to 1970
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private long ntpTime;

    /**
     * Returns whether the host answered; the time it gave is then getNtpTime().
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
            // Mode 3 goes in the low three bits and version 3 in bits 3 to 5: 3 | 24 = 27.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            long requestTime = System.currentTimeMillis();
            // elapsedRealtime is monotonic, so a change of the wall clock during the exchange
            // cannot skew the round trip.
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // This is the standard NTP offset. For example, originate 1000, receive 1600, transmit
            // 1610 and response 1020 give ((600) + (590)) / 2 = 595, so ntpTime is 1615.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
        } catch (Exception e) {
            // Any failure returns false and leaves ntpTime at its previous value, for example an
            // unknown host, a timeout or an I/O error.
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return true;
    }

    public long getNtpTime() {
        return ntpTime;
    }

    private long read32(byte[] buffer, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0xff keeps a negative byte from sign-extending into the high bits.
            value = (value << 8) | (buffer[offset + i] & 0xff);
        }
        return value;
    }

    private long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // The fraction counts 1/2^32 parts of a second, so 0x80000000 becomes 500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        // For example, 250 ms becomes 0x40000000.
        long fraction = milliseconds * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            // The bytes are written big-endian: i = 3 takes the lowest byte of each word.
            buffer[offset + i] = (byte) (seconds >> (8 * (3 - i)));
            buffer[offset + 4 + i] = (byte) (fraction >> (8 * (3 - i)));
        }
    }
}
