/*
 * Exercises GetlicActivity, which shows a serial number and a 350-pixel QR code and scans licence
 * codes through CaptureActivity. The QR text is "DJSERIAL0" plus the serial when no licence is
 * stored, and "DJSERIAL1" plus the server's reply or an error text when one is. qrText reads that
 * text back by decoding the view's bitmap with ZXing. scan stands for a finished capture by
 * feeding a result into the activity. LicenseManager and HttpUtil.serverUrl are static, so a
 * licence written or a URL set in a test stays set for every later screen.
 */
package serial.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import license.LicenseManager;
import net.HttpUtil;
import serial.barcodetest.zxing.activity.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
    /**
     * setup runs create, start and resume, and each call builds a new activity instance.
     */
    private static GetlicActivity open()
    {
        return Robolectric.buildActivity(GetlicActivity.class).setup().get();
    }

    private static String qrText(GetlicActivity screen) throws Exception
    {
        // The image must be a BitmapDrawable that is 350 pixels wide. The height is not checked,
        // but getPixels reads 350 rows.
        Bitmap bitmap = ((BitmapDrawable) screen.qrImage.getDrawable()).getBitmap();
        assertEquals(350, bitmap.getWidth());
        int[] pixels = new int[350 * 350];
        bitmap.getPixels(pixels, 0, 350, 0, 0, 350, 350);
        // The ARGB pixels are reduced to luminance and binarised, then decoded. The UTF-8 hint
        // lets non-ASCII content round-trip.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(350, 350, pixels)));
        return new QRCodeReader().decode(binary, Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
    }

    private static void scan(GetlicActivity screen, String result)
    {
        // The next button must launch CaptureActivity for a result with request code 222. The test
        // then returns RESULT_OK with the text under "result", as the capture screen does.
        screen.nextButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(222, started.requestCode);
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result", result));
    }

    @Test
    public void showsSerialQrWithoutLicenceAndServerReplyOrErrorWithOne() throws Exception
    {
        GetlicActivity screen = open();
        String serial = screen.serialText.getText().toString();
        assertFalse(serial.isEmpty());
        assertEquals("DJSERIAL0" + serial, qrText(screen));
        // The serial must not be empty and must read the same on a fresh instance.
        assertEquals(serial, open().serialText.getText().toString());

        // Writes a licence whose data is non-ASCII. writeLicense must return 0.
        assertEquals(0, LicenseManager.writeLicense("key", "数据"));
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Echoes the request body after "ok:". The status is 200 only for the path /lic and 404
        // for any other, so one server covers both outcomes.
        server.createContext("/", exchange -> {
            byte[] body = ("ok:" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/lic") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try
        {
            HttpUtil.serverUrl = base + "/lic";
            // The body arrives form-encoded with its UTF-8 bytes percent-escaped, as
            // data=...&newId=<serial>. The QR text is "DJSERIAL1" followed by the reply body.
            assertEquals("DJSERIAL1ok:data=%E6%95%B0%E6%8D%AE&newId=" + serial, qrText(open()));
            HttpUtil.serverUrl = base + "/other";
            // On a non-200 status, "HTTP " and the status code take the place of the body.
            assertEquals("DJSERIAL1HTTP 404", qrText(open()));
        }
        finally
        {
            server.stop(0);
        }
        // The server is stopped, so this request fails to connect. Only the prefix and some text
        // after it are pinned, not the exact error.
        HttpUtil.serverUrl = base + "/lic";
        String refused = qrText(open());
        assertTrue(refused, refused.startsWith("DJSERIAL1") && refused.length() > 9);
    }

    @Test
    public void scannedCodesAreRefusedWrittenOrFoundAlreadyKept()
    {
        GetlicActivity screen = open();
        // Text without the "DJSERIAL" prefix gives the first toast. Text with the prefix but no
        // "<|>" separator gives the parse-failure toast. Neither one finishes the screen or writes
        // a licence.
        scan(screen, "LICENCE");
        assertEquals("无效的授权码", ShadowToast.getTextOfLatestToast());
        scan(screen, "DJSERIALdata-only");
        assertEquals("授权码格式解析失败!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(LicenseManager.hasLicense());

        // After the prefix, "<|>" splits the text into the data "data" and the key "key". The
        // licence is written, the screen finishes with result code 30000, and getLicenseData
        // returns "data".
        scan(screen, "DJSERIALdata<|>key");
        assertEquals("授权写入成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(30000, shadowOf(screen).getResultCode());
        assertEquals("data", LicenseManager.getLicenseData());

        // The licence written above outlives that activity, so a new screen scanning the same code
        // only toasts and stays open.
        GetlicActivity again = open();
        scan(again, "DJSERIALdata<|>key");
        assertEquals("相同的授权信息已存在,本次不再重复写入", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }
}
