/*
 * Runs CaptureActivity through its camera permission request, camera start, two synthetic preview
 * frames and pause. The frames are NV21 buffers with an optional QR code drawn into the luma
 * plane, and Robolectric's shadow camera hands them to the activity's preview callback. The
 * CameraManager.get() singleton shows whether the camera was opened, through its framing rectangle
 * and camera field.
 */
package serial.barcodetest.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dianju.showpdf.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import camera.CameraManager;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest
{
    /** A 640 x 480 NV21 preview frame, grey, with the text's QR code in its middle when there is one. */
    private static byte[] frame(String text) throws Exception
    {
        // NV21 holds width×height luma bytes followed by half as many interleaved chroma bytes, so
        // 640×480×3/2 = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 0x80 gives mid-grey luma and neutral chroma, so a frame with no code holds nothing to
        // decode.
        Arrays.fill(frame, (byte) 0x80);
        if (text != null)
        {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 150, 150,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int y = 0; y < 150; y++)
            {
                for (int x = 0; x < 150; x++)
                {
                    // Only the luma plane is written. 245 = (640−150)/2 and 165 = (480−150)/2
                    // centre the 150-pixel code, with dark modules set to 0 and light ones to
                    // 0xFF.
                    frame[(165 + y) * 640 + 245 + x] = (byte) (qr.get(x, y) ? 0 : 0xFF);
                }
            }
        }
        return frame;
    }

    @Test
    public void asksForCameraThenReturnsTheCodeInAPreviewFrame() throws Exception
    {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity capture = controller.get();
        SurfaceView surface = capture.findViewById(R.id.preview_view);
        // Robolectric does not create the surface by itself. Calling surfaceCreated on the
        // registered callbacks starts the activity's camera path.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceCreated(capture.holder);
        }
        // Without the permission, the activity must ask for it with request code 200 and open no
        // camera, so the framing rectangle stays null.
        assertEquals(200, shadowOf(capture).getLastRequestedPermission().requestCode);
        assertNull(CameraManager.get().getFramingRect());

        // The permission is granted before the result is delivered, so a permission check made
        // while handling it succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        capture.onRequestPermissionsResult(200, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Camera camera = CameraManager.get().camera;
        assertTrue(shadowOf(camera).isPreviewing());

        // A blank frame decodes to nothing, and the activity stays open.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(capture.isFinishing());

        // The result must already be set when invokePreviewCallback returns, because the
        // assertions follow at once.
        shadowOf(camera).invokePreviewCallback(frame("DJSERIAL授权<|>key"));
        assertTrue(capture.isFinishing());
        // The viewfinder must have recorded at least one possible result point.
        assertFalse(capture.viewfinderView.lastPossibleResultPoints == null && capture.viewfinderView.possibleResultPoints.isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("DJSERIAL授权<|>key", shadowOf(capture).getResultIntent().getStringExtra("result"));

        // Pausing must release the camera and clear CameraManager's camera field.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(CameraManager.get().camera);
    }
}
