// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here serves.
// Holds only what the agent calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** USB CDC-ACM (virtual COM port) driver: one port on the device's CDC data interface. */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;
        private static final int CONTROL_TIMEOUT_MS = 5000;

        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private boolean dtr;
        private boolean rts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("already open");
            UsbInterface control = null;
            UsbInterface data = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (control == null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = intf;
                if (data == null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) data = intf;
            }
            if (data == null) throw new IOException("no CDC data interface");
            if (!connection.claimInterface(data, true)) throw new IOException("cannot claim CDC data interface");
            if (control != null) connection.claimInterface(control, true);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int i = 0; i < data.getEndpointCount(); i++) {
                UsbEndpoint ep = data.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
            }
            if (in == null || out == null) {
                connection.releaseInterface(data);
                if (control != null) connection.releaseInterface(control);
                throw new IOException("no bulk endpoints on CDC data interface");
            }
            this.connection = connection;
            controlInterface = control;
            dataInterface = data;
            readEndpoint = in;
            writeEndpoint = out;
        }

        @Override
        public void close() {
            UsbDeviceConnection c = connection;
            if (c == null) return;
            connection = null;
            c.releaseInterface(dataInterface);
            if (controlInterface != null) c.releaseInterface(controlInterface);
            c.close();
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            UsbDeviceConnection c = openConnection();
            long start = SystemClock.elapsedRealtime();
            int n = c.bulkTransfer(readEndpoint, dest, dest.length, timeoutMs);
            if (n >= 0) return n;
            // bulkTransfer gives -1 both on timeout and on failure; an early -1 is a failure.
            if (SystemClock.elapsedRealtime() - start >= timeoutMs) return 0;
            throw new IOException("USB read failed");
        }

        @Override
        public void write(byte[] src, int timeoutMs) throws IOException {
            UsbDeviceConnection c = openConnection();
            int offset = 0;
            while (offset < src.length) {
                int n = c.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeoutMs);
                if (n <= 0) throw new IOException("USB write failed after " + offset + " of " + src.length + " bytes");
                offset += n;
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte charFormat;
            switch (stopBits) {
                case 1: charFormat = 0; break;
                case 2: charFormat = 2; break;
                default: throw new IllegalArgumentException("unsupported stop bits " + stopBits);
            }
            // CDC line coding: dwDTERate (LE), bCharFormat, bParityType, bDataBits
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    charFormat, (byte) parity, (byte) dataBits
            };
            sendControl(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public boolean getDTR() {
            return dtr;
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            sendControlLineState();
        }

        @Override
        public boolean getRTS() {
            return rts;
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            sendControlLineState();
        }

        private void sendControlLineState() throws IOException {
            sendControl(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        private void sendControl(int request, int value, byte[] data) throws IOException {
            UsbDeviceConnection c = openConnection();
            int index = controlInterface != null ? controlInterface.getId() : 0;
            int length = data != null ? data.length : 0;
            int n = c.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value, index, data, length, CONTROL_TIMEOUT_MS);
            if (n < 0) throw new IOException("USB control request 0x" + Integer.toHexString(request) + " failed");
        }

        private UsbDeviceConnection openConnection() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("port not open");
            return c;
        }
    }
}
