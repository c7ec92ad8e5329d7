// Stand-in for a USB smart-card reader, for tests only: a Robolectric shadow of UsbDeviceConnection that
// hands an IN bulk transfer the bytes queued as the reader's answer. OUT transfers go to the base shadow,
// whose outgoing stream holds what was sent.
package com.ralravel.app;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayDeque;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();

    public void queueAnswer(byte[] answer) {
        answers.add(answer);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        byte[] answer = answers.poll();
        if (answer == null) return -1; // nothing to answer: the transfer times out
        int received = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, 0, received);
        return received;
    }
}
