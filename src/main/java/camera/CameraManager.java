/*
 * Owns the one shared camera that the scanner reads from. init builds a single instance on the
 * application context, and get hands that instance out. The capture screen then opens the camera,
 * starts the preview, pulls frames one at a time and closes it, all through this instance. The
 * public camera field is the shared state, and every method except buildLuminanceSource checks it
 * for null first, so calls made before openDriver or after closeDriver do nothing. Screen geometry
 * from getFramingRect is scaled into preview pixels so that zxing decodes only the framed square.
 */
package camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/** The one camera the scanner reads codes from: init(Context) once, then get(). */
public final class CameraManager
{
    /**
     * Stays null until init runs, and get returns null before that.
     */
    private static CameraManager cameraManager;

    private final Context context;
    public Camera camera;

    private CameraManager(Context context)
    {
        this.context = context;
    }

    public static void init(Context context)
    {
        if (cameraManager == null)
        {
            // The application context is kept so the instance can outlive the activity that called
            // init; later init calls are ignored.
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get()
    {
        return cameraManager;
    }

    /** Opens the camera onto the holder's surface. */
    public void openDriver(SurfaceHolder holder) throws IOException
    {
        if (camera == null)
        {
            // Camera.open opens the first back-facing camera and returns null on a device without
            // one, which is why the result is checked.
            camera = Camera.open();
            if (camera == null)
            {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
        }
    }

    public boolean isOpen()
    {
        return camera != null;
    }

    public void closeDriver()
    {
        if (camera != null)
        {
            camera.release();
            camera = null;
        }
    }

    public void startPreview()
    {
        if (camera != null)
        {
            camera.startPreview();
        }
    }

    public void stopPreview()
    {
        if (camera != null)
        {
            // Clearing the one-shot callback first keeps a pending frame request from firing after
            // the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
        }
    }

    /** Hands the next preview frame, and only that one, to the callback. */
    public void requestPreviewFrame(Camera.PreviewCallback callback)
    {
        if (camera != null)
        {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    /** The centred square where codes are read, in screen coordinates; null while no camera is open. */
    public Rect getFramingRect()
    {
        if (camera == null)
        {
            return null;
        }
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // Example: a 1080 x 1920 screen gives side 1080 * 5 / 8 = 675, left (1080 - 675) / 2 = 202
        // and top (1920 - 675) / 2 = 622.
        int side = Math.min(screen.widthPixels, screen.heightPixels) * 5 / 8;
        int left = (screen.widthPixels - side) / 2;
        int top = (screen.heightPixels - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /** A preview frame cut to the framing square, as zxing reads it. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data)
    {
        // Precondition: the camera is open, since both camera and the framing rectangle are used
        // here without null checks.
        Camera.Size preview = camera.getParameters().getPreviewSize();
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        Rect rect = getFramingRect();
        // Each edge is scaled by preview size over screen size; with a 1920 x 1080 preview on that
        // 1080 x 1920 screen, left 202 becomes 202 * 1920 / 1080 = 359.
        int left = rect.left * preview.width / screen.widthPixels;
        int top = rect.top * preview.height / screen.heightPixels;
        int width = rect.width() * preview.width / screen.widthPixels;
        int height = rect.height() * preview.height / screen.heightPixels;
        return new PlanarYUVLuminanceSource(data, preview.width, preview.height, left, top, width, height, false);
    }
}
