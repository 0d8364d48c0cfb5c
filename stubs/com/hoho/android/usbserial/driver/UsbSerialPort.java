// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here serves.
// Holds only what the agent calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort extends Closeable {
    int STOPBITS_1 = 1;
    /** Parity values are the CDC line-coding codes (0 = none). */
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    @Override
    void close() throws IOException;

    /** Returns the bytes read, 0 when nothing arrived within timeoutMs. */
    int read(byte[] dest, int timeoutMs) throws IOException;

    void write(byte[] src, int timeoutMs) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean getDTR() throws IOException;

    void setDTR(boolean value) throws IOException;

    boolean getRTS() throws IOException;

    void setRTS(boolean value) throws IOException;
}
