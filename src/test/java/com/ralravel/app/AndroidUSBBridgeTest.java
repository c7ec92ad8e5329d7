/*
 * Tests MainActivity.AndroidUSBBridge against USB devices registered with Robolectric's UsbManager
 * shadow, while ShadowReaderConnection answers IN bulk transfers from a queue. Every device comes
 * from attach, which numbers device paths from a per-test counter, so the first device in a test
 * is always /dev/bus/usb/001/001, and the debug-text test depends on that. openReader attaches a
 * permitted reader, opens the bridge and pulls the shadow of its private connection field. Tests
 * then queue answers on that shadow and read back the bytes sent.
 */
package com.ralravel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class AndroidUSBBridgeTest {

    private static final int ACS = 0x072F; // a listed reader vendor id
    /**
     * The CCID interface class, which the debug text prints as 0B.
     */
    private static final int CCID = UsbConstants.USB_CLASS_CSCID;

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final MainActivity.AndroidUSBBridge usb = new MainActivity.AndroidUSBBridge(context);
    /**
     * Incremented before use in attach, so paths in one test end in 1, 2 and so on, and each
     * attached device gets its own path.
     */
    private int devices = 0;

    private static UsbEndpoint endpoint(int address, int type) {
        // Max packet size 64 and interval 0; the debug test expects MaxPacketSize=64.
        return new UsbEndpoint(address, type, 64, 0);
    }

    private static UsbInterface iface(int id, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface iface = new UsbInterface(id, 0, null, interfaceClass, 0, 0);
        iface.setEndpoints(endpoints);
        return iface;
    }

    /**
     * The product id 0x9000 shows as PID=9000 in the debug text. The tests expect the reader name
     * to be built from the manufacturer and product, and "permission" decides whether the manager
     * shadow reports access as granted.
     */
    private UsbDevice attach(int vendorId, int deviceClass, String product, boolean permission,
                             UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + ++devices, vendorId, 0x9000,
                deviceClass, 0, 0, "ACME", product, "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private ShadowReaderConnection openReader() {
        // An interrupt-only interface 0 sits ahead of the CCID interface, so open must look past
        // it. Bulk OUT is 0x01, and bulk IN is 0x82 because its high bit marks direction IN.
        attach(0x1234, 0, "Reader", true, iface(0, 0x03, endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT)),
                iface(1, CCID, endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK),
                        endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK)));
        assertTrue(usb.open());
        // Because of the @Config shadows setting, the bridge's private connection extracts as a
        // ShadowReaderConnection.
        return Shadow.extract(ReflectionHelpers.getField(usb, "connection"));
    }

    @Test
    public void detectsReaderByCcidClassOrListedVendorButNotItsHub() {
        assertFalse(usb.isReaderPlugged());
        assertNull(usb.getReaderName());

        // A hub carrying the listed vendor id is not taken as a reader. The same vendor with
        // device class 0 and no product name is taken, under a fallback name.
        UsbDevice hub = attach(ACS, UsbConstants.USB_CLASS_HUB, "Hub", true);
        assertFalse(usb.isReaderPlugged());
        UsbDevice listed = attach(ACS, 0, null, true);
        assertTrue(usb.isReaderPlugged());
        assertEquals("ACME USB Reader", usb.getReaderName());

        shadowOf(manager).removeUsbDevice(hub);
        shadowOf(manager).removeUsbDevice(listed);
        // With the listed-vendor devices gone, an unlisted vendor is found through its CCID
        // interface alone.
        attach(0x1234, 0, "Reader", true, iface(0, CCID));
        assertEquals("ACME Reader", usb.getReaderName());
    }

    @Test
    public void openClaimsTheCcidInterfaceAndFindsItsBulkEndpoints() {
        openReader();
        assertEquals(0x82, usb.getEndpointInAddress());
        assertEquals(0x01, usb.getEndpointOutAddress());
        assertNull(usb.getLastError());
    }

    @Test
    public void openFailsWithoutReaderPermissionOrBulkPairAndKeepsAnExceptionsText() {
        assertFalse(usb.open());
        UsbDevice denied = attach(ACS, 0, "Reader", false, iface(0, CCID,
                endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK), endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK)));
        assertFalse(usb.open()); // after the 10 s wait for a grant
        shadowOf(manager).removeUsbDevice(denied);

        // This interface has a bulk IN but only an interrupt OUT, so there is no bulk pair, open
        // fails, and a later OUT transfer has nothing open to use.
        attach(ACS, 0, "Reader", true, iface(0, 0x03, endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK),
                endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT)));
        assertFalse(usb.open());
        assertFalse(usb.bulkTransferOut("00", 100));

        UsbInterface broken = iface(0, CCID);
        // The null element must make open throw internally; the test expects open to catch that
        // and keep the message prefixed with "Open failed: ". Passing the error as the assert
        // message shows the actual text if the prefix check fails.
        ReflectionHelpers.setField(broken, "mEndpoints", new UsbEndpoint[1]); // an endpoint the host could not read
        attach(0x1234, 0, "Reader", true, broken);
        assertFalse(usb.open());
        assertTrue(usb.getLastError(), usb.getLastError().startsWith("Open failed: "));
    }

    @Test
    public void exchangeSendsCommandBytesAndReturnsAnswerAsHex() throws Exception {
        ShadowReaderConnection reader = openReader();
        // The hex text is sent as the three bytes 0x6F 0x05 0x00, which the base shadow's outgoing
        // stream hands back.
        assertTrue(usb.bulkTransferOut("6F0500", 1000));
        byte[] sent = new byte[3];
        reader.readOutgoingData(sent);
        assertArrayEquals(new byte[] {0x6F, 0x05, 0x00}, sent);

        // The shadow ignores which IN endpoint is used, so the four answers are consumed strictly
        // in order, one per IN call. The answer 0x80 0xAB comes back as lowercase hex "80ab".
        reader.queueAnswer(new byte[] {(byte) 0x80, (byte) 0xAB});
        reader.queueAnswer(new byte[] {0x01});
        reader.queueAnswer(new byte[] {0x02});
        reader.queueAnswer(new byte[] {0x03});
        assertEquals("80ab", usb.bulkTransferIn(64, 1000));
        assertEquals("01", usb.bulkTransferIn(0x82, 64, 1000)); // by address
        assertEquals("02", usb.bulkTransferIn(2, 64, 1000));    // by endpoint number
        assertEquals("03", usb.bulkTransferIn(0x7F, 64, 1000)); // no match: the default IN endpoint
    }

    @Test
    public void endpointsDebugListsInterfacesAndEndpoints() {
        assertEquals("No CCID device found.", usb.getEndpointsDebug());
        openReader();
        assertEquals("Device: /dev/bus/usb/001/001 VID=1234 PID=9000\n"
                + "  Interface #0 ID=0 Class=03 Subclass=00 Endpoints=1\n"
                + "    Endpoint #0 Address=0x83 Type=INTERRUPT Direction=IN MaxPacketSize=64\n"
                + "  Interface #1 ID=1 Class=0B Subclass=00 Endpoints=2\n"
                + "    Endpoint #0 Address=0x01 Type=BULK Direction=OUT MaxPacketSize=64\n"
                + "    Endpoint #1 Address=0x82 Type=BULK Direction=IN MaxPacketSize=64\n", usb.getEndpointsDebug());
    }

    @Test
    public void closeEndsTransfers() {
        ShadowReaderConnection reader = openReader();
        // The answer queued here is never returned: after close, bulkTransferIn yields null rather
        // than "01", and the IN address reads 0.
        reader.queueAnswer(new byte[] {0x01});
        usb.close();
        assertFalse(usb.bulkTransferOut("00", 100));
        assertNull(usb.bulkTransferIn(64, 100));
        assertEquals(0, usb.getEndpointInAddress());
    }
}
