/*
 * A camera screen that decodes QR codes one frame at a time. openCamera is called from onResume,
 * from surfaceCreated and after the permission is granted. It acts only once permitted and
 * hasSurface are both true and the shared CameraManager is closed, so whichever of these arrives
 * last starts the preview. A frame that fails to decode asks for the next one, while a decoded
 * frame sets the result and finishes. onPause releases the camera so that onResume can reopen it.
 */
package serial.barcodetest.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.PermissionChecker;

import com.dianju.showpdf.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import camera.CameraManager;
import serial.barcodetest.zxing.view.ViewfinderView;

/** Reads QR codes from the camera preview and returns the first one's text as extra "result". */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    public ViewfinderView viewfinderView;
    public SurfaceHolder holder;
    public boolean hasSurface;
    public boolean permitted;

    /**
     * Decode hints: UTF-8 text, plus a callback that lets the viewfinder draw the points zxing
     * finds while it searches.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // init must come before any get; only the first call in the process builds the manager.
        CameraManager.init(getApplication());
        setContentView(R.layout.activity_capture);
        viewfinderView = findViewById(R.id.viewfinder_view);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // Must be set after viewfinderView is found, because the method reference binds to that
        // instance at this point.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, (ResultPointCallback) viewfinderView::addPossibleResultPoint);

        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);

        permitted = PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // Run-time requests exist from API 23 on; the answer comes back with request code 200.
        if (!permitted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, 200);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a denial, permitted stays false and openCamera keeps returning early.
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            permitted = true;
            openCamera();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        openCamera();
    }

    /** Starts the preview once the permission and the surface are both there. */
    private void openCamera()
    {
        CameraManager manager = CameraManager.get();
        // isOpen prevents a second open when two of the triggers fire in a row.
        if (!permitted || !hasSurface || manager.isOpen())
        {
            return;
        }
        try
        {
            manager.openDriver(holder);
        }
        catch (IOException | RuntimeException e)
        {
            // A failed open releases whatever was opened, leaving the manager closed for the next
            // attempt.
            manager.closeDriver();
            return;
        }
        manager.startPreview();
        viewfinderView.clearResultBitmap();
        // This is a one-shot request, so onPreviewFrame has to ask again for every further frame.
        manager.requestPreviewFrame(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        CameraManager manager = CameraManager.get();
        try
        {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(manager.buildLuminanceSource(data)));
            String text = new QRCodeReader().decode(bitmap, hints).getText();
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        }
        catch (ReaderException e)
        {
            // Not-found, checksum and format errors all extend ReaderException, and each of them
            // simply waits for the next frame.
            manager.requestPreviewFrame(this);
        }
    }

    @Override
    public void onPause()
    {
        // Releasing here lets the camera go while the screen is in the background; onResume opens
        // it again.
        CameraManager.get().stopPreview();
        CameraManager.get().closeDriver();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // A later openCamera waits for surfaceCreated again; the camera itself is closed in
        // onPause.
        hasSurface = false;
    }
}
