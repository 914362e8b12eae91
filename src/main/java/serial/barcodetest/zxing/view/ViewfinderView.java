/*
 * Draws the scanning overlay above the camera preview: a darkened mask outside the framing
 * rectangle taken from CameraManager, green corner brackets, a border, a sweeping scan line and
 * dots for candidate points. While resultBitmap is null, onDraw keeps itself animating by posting
 * a delayed redraw of the framing area every ANIMATION_DELAY ms. Once resultBitmap is set, it is
 * drawn opaque over the frame and the loop stops until clearResultBitmap invalidates the view.
 * Points arrive through addPossibleResultPoint, and onDraw swaps them out each frame so each one
 * shows once bright and then once faded.
 */
package serial.barcodetest.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dianju.showpdf.R;
import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

import camera.CameraManager;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View {

  /**
   * 刷新界面的时间
   */
  private static final long ANIMATION_DELAY = 50L;
  /**
   * Full alpha for points from the current frame; points from the previous frame use half of it.
   */
  private static final int CURRENT_POINT_OPACITY = 0xFF;
  private static final int POINT_SIZE = 6;
  public static final int[] scannerAlpha={0, 64, 128, 192, 255, 192, 128, 64};
  public final Paint paint;
  public Bitmap resultBitmap;
  public final int maskColor;
  public final int resultColor;
  public final int frameColor;
  public final int laserColor;
  public final int possibleResultPointColor;

  public int resultCount;
  /**
   * Points collected since the last drawn frame; onDraw replaces this with a fresh set whenever it
   * draws the collected ones.
   */
  public Collection<ResultPoint> possibleResultPoints;
  /**
   * The set drawn in the previous frame, shown faded; null when that frame had no points.
   */
  public Collection<ResultPoint> lastPossibleResultPoints;

  /**
   * -1 marks the sweep as uninitialised. onDraw fills these from the first non-null frame and then
   * keeps them, so a later change in frame size does not move the sweep bounds.
   */
  public int scanLineStart = -1;
  public int scanLineEnd = -1;
  public float scanLineY = -1;
  public float scanLineStep = -1;
  /**
   * Milliseconds for one top-to-bottom sweep; divided by ANIMATION_DELAY to get the per-frame
   * step.
   */
  public int scanPeriod = 4000;   // 扫描周期

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Initialize these once for performance rather than calling them every time in onDraw().
    paint = new Paint();
    Resources resources = getResources();
    maskColor = resources.getColor(R.color.dj_viewfinder_mask);
    resultColor = resources.getColor(R.color.dj_result_view);
    frameColor = resources.getColor(R.color.dj_viewfinder_frame);
    laserColor = resources.getColor(R.color.dj_viewfinder_laser);
    possibleResultPointColor =
        resources.getColor(R.color.dj_possible_result_points);
    resultCount = 0;
    possibleResultPoints = new HashSet<ResultPoint>(5);
  }

  public void addPossibleResultPoint(ResultPoint point) {
      possibleResultPoints.add(point);
  }
@Override
  public void onDraw(Canvas canvas) {
   // Without a framing rectangle nothing is drawn and no follow-up redraw is posted, so the
   // animation resumes only when something else invalidates the view.
   Rect frame = CameraManager.get().getFramingRect();
  
    if (frame == null) {
    return;
  }
    int width = canvas.getWidth();
    int height = canvas.getHeight();
// Draw the exterior (i.e. outside the framing rect) darkened
 paint.setColor(resultBitmap != null ? resultColor : maskColor);
    canvas.drawRect(0, 0, width, frame.top, paint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
       canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
   canvas.drawRect(0, frame.bottom + 1, width, height, paint);
     if (resultBitmap != null) {
   // Draw the opaque result bitmap over the scanning rectangle
      paint.setAlpha(CURRENT_POINT_OPACITY);
      canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
   } else {
     // inner frame border
    	 Rect lineRect = new Rect(frame);//此处拷贝才可以修改
    	  // Bracket sizes scale with frame width: a 500px-wide frame gives arms 50px long and 10px
    	  // thick.
    	  int cornerLength = (lineRect.right - lineRect.left) / 10;
    	  int lineWidth = cornerLength/5;
    	  // Each corner is two rectangles, a vertical H arm and a horizontal W arm, both anchored
    	  // at the frame's corner point.
    	  Rect mLeftTopHRect = new Rect(lineRect.left, lineRect.top, lineRect.left + lineWidth, lineRect.top + cornerLength);
    	  Rect mLeftTopWRect = new Rect(lineRect.left, lineRect.top, lineRect.left + cornerLength, lineRect.top + lineWidth);
    	  
    	  Rect mRightTopHRect = new Rect(lineRect.right - lineWidth, lineRect.top, lineRect.right, lineRect.top + cornerLength);
    	  Rect mRightTopWRect = new Rect(lineRect.right - cornerLength, lineRect.top, lineRect.right, lineRect.top + lineWidth);
    	  
    	  Rect mLeftBottomHRect = new Rect(lineRect.left, lineRect.bottom - cornerLength, lineRect.left + lineWidth, lineRect.bottom);
    	  Rect mLeftBottomWRect = new Rect(lineRect.left, lineRect.bottom - lineWidth, lineRect.left + cornerLength, lineRect.bottom);
    	  
    	  Rect mRightBottomHRect = new Rect(lineRect.right - lineWidth, lineRect.bottom - cornerLength, lineRect.right, lineRect
    	          .bottom);
    	  Rect mRightBottomWRect = new Rect(lineRect.right - cornerLength, lineRect.bottom - lineWidth, lineRect.right, lineRect
    	          .bottom);
    	  
      // This local Paint shadows the field, so the point drawing below uses this.paint to reach
      // the shared one.
      Paint paint = new Paint();
      paint.setColor(Color.GREEN);
      // 两横两竖
      
      canvas.drawRect(mLeftTopHRect, paint);
      canvas.drawRect(mLeftTopWRect, paint);
      canvas.drawRect(mRightTopHRect, paint);
      canvas.drawRect(mRightTopWRect, paint);
      
      canvas.drawRect(mLeftBottomHRect, paint);
      canvas.drawRect(mLeftBottomWRect, paint);
      canvas.drawRect(mRightBottomHRect, paint);
      canvas.drawRect(mRightBottomWRect, paint);
	      
      paint.setColor(frameColor);
	    // 画框线
       canvas.drawLine(frame.left,frame.top,frame.right,frame.top,paint);
       canvas.drawLine(frame.left,frame.bottom,frame.right,frame.bottom,paint);
       canvas.drawLine(frame.left,frame.top,frame.left,frame.bottom,paint);
       canvas.drawLine(frame.right,frame.top,frame.right,frame.bottom,paint);
     
		
        //线扫描
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(5);
        
        // This runs only on the first pass. With frame top 100, bottom 500 and the 4000 ms period,
        // 4000/50 gives 80 frames and a step of 400/80 = 5px. Y starts one step above the top, so
        // the first increment draws the line at exactly 100.
        if (scanLineStart == -1) {
            scanLineStart = frame.top;
            scanLineEnd = frame.bottom;
            // step per frame so that one sweep takes scanPeriod milliseconds
            scanLineStep = (float)(scanLineEnd - scanLineStart) / (scanPeriod / ANIMATION_DELAY);
            scanLineY = scanLineStart - scanLineStep;
        }

        scanLineY += scanLineStep;

        // Once past the bottom, the line jumps back to the top and restarts the sweep.
        if (scanLineY > scanLineEnd) {
            scanLineY = scanLineStart;
        }
       
        // Inset by lineWidth so the line stays inside the vertical bracket arms.
        canvas.drawLine(frame.left + lineWidth, scanLineY, frame.right - lineWidth, scanLineY, paint);
        
        
      Collection<ResultPoint> currentPossible = possibleResultPoints;
      Collection<ResultPoint> currentLast = lastPossibleResultPoints;
      // Current points are drawn at full size and then become the last set; a frame with no new
      // points clears the last set, so a faded trail lasts one frame only.
      if (currentPossible.isEmpty()) {
        lastPossibleResultPoints = null;
      } else {
        possibleResultPoints = new HashSet<ResultPoint>(5);
        lastPossibleResultPoints = currentPossible;
        this.paint.setColor(possibleResultPointColor);
        this.paint.setAlpha(CURRENT_POINT_OPACITY);
        for (ResultPoint point : currentPossible) {
          canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), POINT_SIZE, this.paint);
        }
      }
      // The previous frame's points are redrawn at half alpha and half radius (3px).
      if (currentLast != null) {
        this.paint.setColor(possibleResultPointColor);
        this.paint.setAlpha(CURRENT_POINT_OPACITY / 2);
        for (ResultPoint point : currentLast) {
          canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), POINT_SIZE / 2.0f, this.paint);
        }
      }
      // Request another update at the animation interval, repainting only the framing rect.
          postInvalidateDelayed(ANIMATION_DELAY, 
        		  frame.left ,
                  frame.top,
                  frame.right,
                  frame.bottom);
    }
  }
  
  
  
  /**
   * Clearing the bitmap and invalidating sends onDraw back into the scanning branch, which
   * restarts the delayed-redraw loop.
   */
  public void clearResultBitmap() {
	    resultBitmap = null;
	    invalidate();
	  }


}
