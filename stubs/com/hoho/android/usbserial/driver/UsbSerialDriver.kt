/*
 * Device stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which is
 * not served here: only the members Ambe3000 calls.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** A USB-serial device and its ports. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
