// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here serves.
// Holds only what the agent calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A driver bound to one attached USB device, exposing its serial ports. */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
