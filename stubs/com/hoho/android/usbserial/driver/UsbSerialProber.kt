/*
 * Device stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which is
 * not served here: no device drivers come with it, so no stick is ever attached and
 * findAllDrivers finds none.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

class UsbSerialProber {
    /** The drivers for the attached USB-serial devices: none on this host. */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> = emptyList()

    companion object {
        @JvmStatic fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}
