/*
 * Hosts the app's web page and gives its script two JavaScript objects: one finds a smart-card
 * reader among attached USB devices, opens it and moves hex-encoded bulk transfers, and one
 * records microphone audio into the cache directory. The USB object keeps one open connection,
 * claimed interface and pair of bulk endpoints as shared state. open() must succeed before the
 * transfer methods return data, and close() clears that state again. onCreate registers both
 * objects, allows web permission prompts only for media capture from the app's own origin, and
 * asks for any runtime permissions still missing.
 */
package com.ralravel.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.util.HashMap;

public class MainActivity extends BridgeActivity {

    /**
     * Every public method can be called from page script. The state fields below are filled by
     * open() and reset by close(), so transfers report failure (false or null) while no connection
     * is open.
     */
    public static class AndroidUSBBridge {
        private final Context context;
        private final UsbManager manager;

        private UsbDevice ccidDevice = null;
        private UsbDeviceConnection connection = null;
        private UsbInterface ccidInterface = null;
        private UsbEndpoint endpointIn = null;
        private UsbEndpoint endpointOut = null;
        /**
         * Set when a permission request throws or open() throws, cleared by a successful open(),
         * and left unchanged by close().
         */
        private String lastError = null;

        public AndroidUSBBridge(Context context) {
            this.context = context;
            this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }

        /**
         * Makes two passes over the attached devices. The first returns the first device, in map
         * iteration order, that has any interface of the smart-card class. Only if none has one
         * does the vendor-ID pass run. Returns null when nothing matches, including when no device
         * is attached.
         */
        private UsbDevice findCcidDevice() {
            HashMap<String, UsbDevice> list = manager.getDeviceList();

            for (UsbDevice d : list.values()) {
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                        return d;
                    }
                }
            }

            // No CCID-class interface: fall back to known reader vendor IDs
            short[] readerVids = {
                0x072F,
                0x046A,
                0x04E6,
                0x08E6,
                0x076B,
                0x0BDA,
                0x0C4B,
                0x25DD,
                0x1A44,
                0x1C34,
                0x058F,
            };

            for (UsbDevice d : list.values()) {
                int vendorId = d.getVendorId();
                boolean known = false;
                // Every listed value is below 0x8000, so widening the short to int keeps it
                // positive and equal to what getVendorId() reports; a listed value of 0x8000 or
                // above would widen to a negative number and never match.
                for (short v : readerVids) { if (vendorId == v) { known = true; break; } }
                // A hub carrying a listed vendor ID is skipped so that the reader behind it can be
                // matched instead.
                if (known && d.getDeviceClass() != UsbConstants.USB_CLASS_HUB) {
                    return d;
                }
            }

            return null;
        }

        @JavascriptInterface
        public boolean isReaderPlugged() {
            // Rescans the device list on every call and needs neither permission nor an open
            // connection.
            return findCcidDevice() != null;
        }

        @JavascriptInterface
        public String getLastError() {
            return lastError;
        }

        @JavascriptInterface
        public String getReaderName() {
            UsbDevice dev = findCcidDevice();
            if (dev == null) return null;
            String mf = dev.getManufacturerName();
            String pr = dev.getProductName();
            // A missing manufacturer still leaves the separating space: manufacturer null and
            // product "X" give " X", and both null give " USB Reader".
            return ((mf != null) ? mf : "") + " "
                    + ((pr != null) ? pr : "USB Reader");
        }

        @JavascriptInterface
        public boolean open() {
            // Starting with close() releases any earlier connection, so calling open() twice never
            // holds two. The result is true only once a connection, a claimed interface and both
            // bulk endpoints are all set.
            close();
            try {
                ccidDevice = findCcidDevice();
                if (ccidDevice == null) {
                    return false;
                }

                // ---- Uprawnienie ----
                try {
                    if (!manager.hasPermission(ccidDevice)) {
                        int flags = 0;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            // From Android 12 a PendingIntent must state its mutability, and the
                            // USB permission reply needs a mutable one so the system can add its
                            // result extras.
                            flags |= PendingIntent.FLAG_MUTABLE;
                        }

                        Intent piIntent = new Intent("com.ralravel.app.USB_PERMISSION");
                        // Restricting the broadcast to this package keeps other apps from
                        // receiving it. Below, the grant is detected by polling hasPermission
                        // rather than by this broadcast.
                        piIntent.setPackage(context.getPackageName());
                        PendingIntent pi = PendingIntent.getBroadcast(context, 0, piIntent, flags);

                        manager.requestPermission(ccidDevice, pi);

                        // Czekaj max 10s (20 x 500ms)
                        for (int i = 0; i < 20; i++) {
                            // An interrupt is swallowed and the polling just continues.
                            // JavaScript-interface calls run on a WebView background thread, so
                            // the page's call waits here, not the UI thread.
                            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                            if (manager.hasPermission(ccidDevice)) {
                                break;
                            }
                        }
                    }
                } catch (Exception permErr) {
                    lastError = "Request permission exception: " + permErr.getMessage();
                    Log.e("AndroidUSB", "Permission request failed: " + permErr.getMessage());
                }
                // Rechecked after both the wait and any exception. A denial, a timeout or a failed
                // request all end here with false, and only the exception path sets lastError.
                if (!manager.hasPermission(ccidDevice)) {
                    return false;
                }

                // ---- openDevice ----
                connection = manager.openDevice(ccidDevice);
                if (connection == null) {
                    return false;
                }

                // ---- setConfiguration ----
                try {
                    if (ccidDevice.getConfigurationCount() > 0) {
                        // Only the first configuration is selected. A failure is merely logged,
                        // and opening continues with whatever configuration is active.
                        connection.setConfiguration(ccidDevice.getConfiguration(0));
                    }
                } catch (Exception configErr) {
                    Log.w("AndroidUSB", "Failed to set configuration: " + configErr.getMessage());
                }

                // ---- CCID Interface ----
                for (int i = 0; i < ccidDevice.getInterfaceCount(); i++) {
                    UsbInterface iface = ccidDevice.getInterface(i);
                    if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                        ccidInterface = iface;
                        break;
                    }
                }
                if (ccidInterface == null && ccidDevice.getInterfaceCount() > 0) {
                    // A device matched only by vendor ID has no smart-card-class interface, so its
                    // first interface is used instead.
                    ccidInterface = ccidDevice.getInterface(0);
                }
                if (ccidInterface == null) {
                    connection.close(); connection = null;
                    return false;
                }

                // ---- claimInterface ----
                boolean claimed = connection.claimInterface(ccidInterface, true);
                if (!claimed) {
                    connection.close(); connection = null;
                    return false;
                }

                // ---- Endpoints ----
                for (int i = 0; i < ccidInterface.getEndpointCount(); i++) {
                    UsbEndpoint ep = ccidInterface.getEndpoint(i);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    // Only bulk endpoints are kept; the direction bit set means IN. When several
                    // bulk endpoints share a direction, the last one listed wins.
                    if ((ep.getAddress() & UsbConstants.USB_ENDPOINT_DIR_MASK) != 0) endpointIn = ep;
                    else endpointOut = ep;
                }

                if (endpointIn == null || endpointOut == null) {
                    // The interface is released before the connection is closed, mirroring the
                    // order close() uses.
                    connection.releaseInterface(ccidInterface);
                    connection.close(); connection = null;
                    ccidInterface = null;
                    return false;
                }

                lastError = null;
                return true;

            } catch (Exception e) {
                // Some exceptions carry no message, so toString() is used to keep the class name
                // in the error.
                lastError = "Open failed: " + (e.getMessage() != null ? e.getMessage() : e.toString());
                Log.e("AndroidUSB", "Exception during open(): " + lastError, e);
                if (connection != null) {
                    try { connection.close(); } catch (Exception ignored) {}
                    connection = null;
                }
                ccidInterface = null;
                endpointIn    = null;
                endpointOut   = null;
                return false;
            }
        }

        // Matches by endpoint address first, then by endpoint number
        private UsbEndpoint findEndpoint(int addressOrNum) {
            if (ccidInterface == null) return null;
            for (int i = 0; i < ccidInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = ccidInterface.getEndpoint(i);
                if (ep.getAddress() == addressOrNum) return ep;
            }
            for (int i = 0; i < ccidInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = ccidInterface.getEndpoint(i);
                if (ep.getEndpointNumber() == addressOrNum) return ep;
            }
            return null;
        }

        @JavascriptInterface
        public boolean bulkTransferOut(String hexCommand, int timeoutMs) {
            // Passes the stored OUT address, or 0 when none is set. With no connection, the other
            // overload then returns false.
            return bulkTransferOut(endpointOut != null ? endpointOut.getAddress() : 0, hexCommand, timeoutMs);
        }

        @JavascriptInterface
        public boolean bulkTransferOut(int endpointAddr, String hexCommand, int timeoutMs) {
            if (connection == null) return false;
            UsbEndpoint ep = findEndpoint(endpointAddr);
            if (ep == null) ep = endpointOut;
            if (ep == null) return false;
            // Two hex characters make one byte, so "6F05" becomes {0x6F, 0x05}.
            byte[] data = hexStringToByteArray(hexCommand);
            int sent = connection.bulkTransfer(ep, data, data.length, timeoutMs);
            // Any non-negative count is success, so a short write still returns true; a timeout or
            // error gives a negative count and false.
            return sent >= 0;
        }

        @JavascriptInterface
        public String bulkTransferIn(int maxLength, int timeoutMs) {
            return bulkTransferIn(endpointIn != null ? endpointIn.getAddress() : 0, maxLength, timeoutMs);
        }

        @JavascriptInterface
        public String bulkTransferIn(int endpointAddr, int maxLength, int timeoutMs) {
            if (connection == null) return null;
            UsbEndpoint ep = findEndpoint(endpointAddr);
            if (ep == null) ep = endpointIn;
            if (ep == null) return null;
            // The buffer holds at most maxLength bytes and the result is cut to what arrived. For
            // example, maxLength 271 with 10 bytes received yields 20 hex characters. Zero bytes
            // give an empty string, and a failure or timeout gives null.
            byte[] buffer = new byte[maxLength];
            int received = connection.bulkTransfer(ep, buffer, buffer.length, timeoutMs);
            if (received < 0) return null;
            byte[] result = new byte[received];
            System.arraycopy(buffer, 0, result, 0, received);
            return byteArrayToHexString(result);
        }

        @JavascriptInterface
        public int getEndpointInAddress() {
            // 0 means no endpoint is set, which is the case before a successful open().
            return endpointIn != null ? endpointIn.getAddress() : 0;
        }

        @JavascriptInterface
        public int getEndpointOutAddress() {
            return endpointOut != null ? endpointOut.getAddress() : 0;
        }

        @JavascriptInterface
        public String getEndpointsDebug() {
            UsbDevice dev = findCcidDevice();
            if (dev == null) return "No CCID device found.";
            StringBuilder sb = new StringBuilder();
            sb.append("Device: ").append(dev.getDeviceName())
                    .append(" VID=").append(String.format("%04X", dev.getVendorId()))
                    .append(" PID=").append(String.format("%04X", dev.getProductId())).append("\n");
            for (int i = 0; i < dev.getInterfaceCount(); i++) {
                UsbInterface iface = dev.getInterface(i);
                sb.append("  Interface #").append(i).append(" ID=").append(iface.getId())
                        .append(" Class=").append(String.format("%02X", iface.getInterfaceClass()))
                        .append(" Subclass=").append(String.format("%02X", iface.getInterfaceSubclass()))
                        .append(" Endpoints=").append(iface.getEndpointCount()).append("\n");
                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    UsbEndpoint ep = iface.getEndpoint(j);
                    String type = "UNKNOWN";
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) type = "BULK";
                    else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) type = "INTERRUPT";
                    else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL) type = "CONTROL";
                    else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_ISOC) type = "ISOCHRONOUS";
                    String dir = (ep.getAddress() & UsbConstants.USB_ENDPOINT_DIR_MASK) != 0 ? "IN" : "OUT";
                    sb.append("    Endpoint #").append(j)
                            .append(" Address=0x").append(String.format("%02X", ep.getAddress()))
                            .append(" Type=").append(type)
                            .append(" Direction=").append(dir)
                            .append(" MaxPacketSize=").append(ep.getMaxPacketSize()).append("\n");
                }
            }
            return sb.toString();
        }

        @JavascriptInterface
        public void close() {
            if (connection != null) {
                if (ccidInterface != null) {
                    connection.releaseInterface(ccidInterface);
                    ccidInterface = null;
                }
                connection.close();
                connection = null;
            }
            endpointIn  = null;
            endpointOut = null;
            ccidDevice  = null;
        }

        /**
         * Character.digit accepts both upper- and lower-case hex digits.
         */
        private byte[] hexStringToByteArray(String s) {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2)
                data[i/2] = (byte)((Character.digit(s.charAt(i),16)<<4)
                        + Character.digit(s.charAt(i+1),16));
            return data;
        }

        private String byteArrayToHexString(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            // Formatting a byte with %02x prints its unsigned value, so (byte)0x90 becomes "90"
            // rather than a sign-extended form. The output is lowercase.
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        }
    }

    /**
     * Holds one recording at a time. Results are plain strings: "ok", the bare cache file name, or
     * text starting with "err:", so the page must resolve the name against the cache directory
     * itself.
     */
    public static class AndroidAudioBridge {
        private android.media.MediaRecorder recorder = null;
        private String currentFile = null;
        private final Context context;
        AndroidAudioBridge(Context context) { this.context = context; }

        @JavascriptInterface
        public String start() {
            try {
                // A still-running recorder is released without being stopped, and currentFile is
                // then replaced by the new name.
                if (recorder != null) {
                    try { recorder.release(); } catch(Exception ignored) {}
                    recorder = null;
                }
                currentFile = "rec_" + System.currentTimeMillis() + ".m4a";
                File outFile = new File(context.getCacheDir(), currentFile);
                // The context-taking constructor is used from Android 12 onward, where the
                // no-argument one is deprecated.
                android.media.MediaRecorder r = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                        ? new android.media.MediaRecorder(context)
                        : new android.media.MediaRecorder();
                recorder = r;
                // MediaRecorder is a state machine: the source, then the format, then the encoder
                // and its settings must be set before prepare() and start(), and out-of-order
                // calls throw IllegalStateException.
                r.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
                r.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
                r.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
                // AAC at 64 kbit/s and a 44.1 kHz sample rate, written into an MPEG-4 (.m4a)
                // container.
                r.setAudioEncodingBitRate(64000);
                r.setAudioSamplingRate(44100);
                r.setOutputFile(outFile.getAbsolutePath());
                r.prepare();
                r.start();
                return "ok";
            } catch (Exception e) {
                if (recorder != null) {
                    try { recorder.release(); } catch(Exception ignored) {}
                    recorder = null;
                }
                return "err:" + e.getClass().getSimpleName() + ": " + e.getMessage();
            }
        }

        @JavascriptInterface
        public String stop() {
            // stop() throws when no valid audio was captured, for instance right after start. The
            // recorder is still released then, and no file name is returned.
            if (recorder == null) return "err:not_recording";
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
                return currentFile;
            } catch (Exception e) {
                try { recorder.release(); } catch(Exception ignored) {}
                recorder = null;
                return "err:" + e.getClass().getSimpleName() + ": " + e.getMessage();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets up the Capacitor bridge, which must exist before its WebView can be
        // read below.
        super.onCreate(savedInstanceState);
        WebView webView = bridge.getWebView();
        if (webView != null) {
            // The second argument is the global name under which page script sees each object.
            webView.addJavascriptInterface(new AndroidUSBBridge(this), "AndroidUSB");
            webView.addJavascriptInterface(new AndroidAudioBridge(this), "AndroidAudio");
            // Subclassing the bridge's chrome client keeps its other handling and replaces only
            // the permission prompt.
            webView.setWebChromeClient(new BridgeWebChromeClient(bridge) {
                @Override
                public void onPermissionRequest(final android.webkit.PermissionRequest request) {
                    // Only the app's own page, and only for the microphone and camera
                    android.net.Uri app = android.net.Uri.parse(bridge.getAppUrl());
                    android.net.Uri origin = request.getOrigin();
                    // Only scheme and host are compared, so a different port or path on the same
                    // host still counts as the app's own page.
                    boolean ownPage = app.getScheme().equals(origin.getScheme()) && app.getHost().equals(origin.getHost());
                    // containsAll requires every requested resource to be audio or video capture.
                    // A request that includes any other resource is denied in full.
                    boolean media = java.util.Arrays.asList(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                            android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE).containsAll(java.util.Arrays.asList(request.getResources()));
                    // The grant or denial is posted to the UI thread.
                    runOnUiThread(() -> { if (ownPage && media) request.grant(request.getResources()); else request.deny(); });
                }
            });
        }
        // RECORD_AUDIO covers both native recording and page media capture. POST_NOTIFICATIONS
        // only exists from Android 13, hence the version check.
        java.util.ArrayList<String> needed = new java.util.ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            needed.add(android.Manifest.permission.RECORD_AUDIO);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                needed.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }
        // Asks only when something is missing. 2002 is the request code that identifies this
        // request in the permission result callback.
        if (!needed.isEmpty())
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), 2002);
    }
}
