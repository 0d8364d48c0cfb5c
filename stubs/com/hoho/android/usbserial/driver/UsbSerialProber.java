// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here serves.
// Holds only what the agent calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds the attached USB devices that a probe table has a driver for. */
public class UsbSerialProber {
    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    /** This stand-in carries only the CDC-ACM driver, so its default table lists no chips. */
    public static ProbeTable getDefaultProbeTable() {
        return new ProbeTable();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass = table.findDriver(device);
            if (driverClass == null) continue;
            try {
                drivers.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot create " + driverClass.getName(), e);
            }
        }
        return drivers;
    }
}
