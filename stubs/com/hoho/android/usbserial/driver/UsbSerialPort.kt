/*
 * Device stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which is
 * not served here: only the members Ambe3000 calls.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection

/** One serial port of a USB-serial device. */
interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    /** Bytes read into dest, waiting up to timeout ms. */
    fun read(dest: ByteArray, timeout: Int): Int
    fun write(src: ByteArray, timeout: Int)
    fun close()

    companion object {
        const val PARITY_NONE = 0
    }
}
