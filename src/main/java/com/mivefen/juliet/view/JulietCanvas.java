package com.mivefen.juliet.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Freehand drawing view. Strokes are painted into an offscreen bitmap and kept for undo, and each
 * finished stroke is encoded and passed to the delegate.
 */
public class JulietCanvas extends View implements View.OnTouchListener {

	public interface JulietCanvasDelegate {
		public void canvasHasSegment(JSONObject segmentData);
		public void canvasSegmentStarted();
	}

	/**
	 * One touch sample: timestamp is milliseconds since the stroke's ACTION_DOWN; x and y are
	 * whole view pixels.
	 */
	public static class SquiggleStep {
		public SquiggleStep(int t, float x, float y) {
			this.timestamp = t;
			this.x = x;
			this.y = y;
		}
		public int timestamp;
		public float x;
		public float y;
	}
	
	/**
	 * A finished stroke for undo replay; color 0 marks an eraser stroke.
	 */
	private final class PathHistoryItem {
		private SquiggleStep[] steps;
		private int strokeWidth;
		private int color;
	}
	
	/** The canvas bitmap */
	private Bitmap bitmap;
	/** Add background bitmap */
	private Bitmap backgroundBitmap;
	/** The canvas being canvassed */
	private Canvas canvas;
	/** The path that is drawn as a user moves her finger */
	private Path path;
	/** The steps taken to draw the current line */
	private ArrayList<SquiggleStep> steps;
	/** Tracks if the current canvas is empty */
	private boolean isEmpty;
	/** Tracks the points stored in various lines in case we need to undo. */
	private ArrayList<PathHistoryItem> pathHistory;
	/** User-defined color */
	private Paint paint;
	/** Fill bg with white */
	private Paint bgPaint;
	/** The dirty rect */
	private final RectF dirtyRect = new RectF();
	/** The start of the current line draw in unixtime */
	private long startTimestamp;
	/** Padding around touch points when computing the dirty rect */
	private final static float HALF_STROKE_WIDTH = 64;
	/** Density */
	private float density = 1.0f;
	/** Application Context */
	private Context context;
	
	/** The canvas delegate */
	private JulietCanvasDelegate delegate;
	

	public JulietCanvas(Context context) {
		this(context, null);
	}
	
	public JulietCanvas(Context context, AttributeSet _attrs) {
		super(context, _attrs);
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;
		
		this.path = new Path();
		this.steps = new ArrayList<SquiggleStep>();
		this.isEmpty = true;
		this.pathHistory = new ArrayList<PathHistoryItem>();

		this.paint = new Paint();
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeJoin(Paint.Join.ROUND);
		this.paint.setStrokeCap(Paint.Cap.ROUND);
		this.paint.setAntiAlias(true);
		// Rounds the corners between the straight segments that make up each stroke.
		this.paint.setPathEffect(new CornerPathEffect(50));
		
		this.bgPaint = new Paint();
		this.bgPaint.setStyle(Paint.Style.FILL);
		this.bgPaint.setColor(Color.WHITE);
		
		// Registers our class as a touch listener
		this.setOnTouchListener(this);
	}
	
	/**
	 * Set the background bitmap
	 * @param bitmap
	 */
	public void setBackgroundBitmap(Bitmap bitmap) {
		this.backgroundBitmap = bitmap;
		this.invalidate();
	}
	
	public JulietCanvasDelegate getDelegate() {
		return this.delegate;
	}
	public void setDelegate(JulietCanvasDelegate delegate) {
		this.delegate = delegate;
	}

	public void setColor(int _color) {
		this.paint.setColor(_color);
	}
	
	public void setStrokeWidth(float _strokeWidth) {
		this.paint.setStrokeWidth(_strokeWidth);
	}
	
	public void setEraseMode(boolean _eraseMode) {
		this.paint.setXfermode(_eraseMode ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR)
											: null);
	}

	/**
	 * The stroke bitmap is recycled and dropped; the next draw recreates it at the current view
	 * size.
	 */
	public void clear() {
		this.steps.clear();
		this.pathHistory.clear();
		this.invalidate();
		if (this.bitmap != null && !this.bitmap.isRecycled()) {
			this.bitmap.recycle();
		}
		this.bitmap = null;
		this.canvas = null;

		this.isEmpty = true;
	}
	
	public void destroyCanvas() {
	    clear();
	    if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
	        backgroundBitmap.recycle();
	    }
	}
	
	public boolean isEmpty() {
		return this.isEmpty;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Layer order is white, then the background image, then strokes. Eraser strokes clear
		// pixels only in the stroke bitmap, so the layers below show through.
		canvas.drawPaint(this.bgPaint);
		if(this.backgroundBitmap != null)
			canvas.drawBitmap(backgroundBitmap, 0, 0, null);
		
		// Draw the bitmap
		if (this.bitmap != null) {
			canvas.drawBitmap(this.bitmap, 0, 0, null);
		}
	}
	
	/**
	 * Draws a set of segment steps to the canvas.
	 * This will be used to render previously saved steps,
	 * and we might use it to render a building history.
	 */
	public void drawSegmentSteps(SquiggleStep[] segmentSteps, float strokeWidth, int color) {
		// Since we're drawing steps we don't really want to use the
		// current paint color or width. Instead we'll create a dupe
		// and thoroughly abuse it for this situation. :)
		Paint myPaint = new Paint(this.paint);
		myPaint.setColor(color);
		myPaint.setStrokeWidth(strokeWidth);

		// Color 0 is read as eraser, so a fully transparent black stroke cannot be drawn as a
		// color.
		if (color == 0) {
			myPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			myPaint.setXfermode(null);
		}

		if (segmentSteps.length > 0) {
			drawPoint(segmentSteps[0].x, segmentSteps[0].y, myPaint);
			
			RectF _dirtyRect = new RectF();
			Path _path = new Path();
			_path.moveTo(segmentSteps[0].x, segmentSteps[0].y);
			
			resetDirtyRect(_dirtyRect, segmentSteps[0].x, segmentSteps[0].y);
			
			
			// Starting at 0 repeats the first point after moveTo, adding a zero-length segment.
			for (int i = 0; i < segmentSteps.length; i++) {
				_path.lineTo(segmentSteps[i].x, segmentSteps[i].y);
				
				this.expandDirtyRect(_dirtyRect, segmentSteps[i].x, segmentSteps[i].y);
			}
			this.drawPath(_path, myPaint);

			this.invalidate((int)(_dirtyRect.left-strokeWidth),
					(int)(_dirtyRect.top-strokeWidth),
					(int)(_dirtyRect.right+strokeWidth),
					(int)(_dirtyRect.bottom+strokeWidth));
		}
	}
	
	/**
	 * Draws a path onto the current canvas bitmap. This is used
	 * to draw the current path segment and also for drawing
	 * historical line info in the undo feature.
	 */
	private void drawPath(Path _path, Paint _paint) {
		// Created lazily at view size. Bitmap.createBitmap rejects a zero width or height, so
		// drawing must wait until the view has been laid out.
		if (this.bitmap == null) {
			this.bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			this.canvas = new Canvas(this.bitmap);
		}
		// Widths are kept unscaled and multiplied by density only for this draw, then restored:
		// width 5 at density 2 draws 10 px and leaves 5 in the paint.
		_paint.setStrokeWidth(_paint.getStrokeWidth()*this.density);
		this.canvas.drawPath(_path, _paint);
		_paint.setStrokeWidth(_paint.getStrokeWidth()/this.density);
		this.isEmpty = false;
	}
	
	/**
	 * Draws a single point onto the current canvas. Useful
	 * for a simple dot, or replaying segments where the first
	 * point is reintroduced.
	 */
	private void drawPoint(float x, float y, Paint _paint) {

		if (this.bitmap == null) {
			this.bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			this.canvas = new Canvas(this.bitmap);
		}

		_paint.setStrokeWidth(_paint.getStrokeWidth()*this.density);
		this.canvas.drawPoint(x, y, _paint);
		_paint.setStrokeWidth(_paint.getStrokeWidth()/this.density);
		this.isEmpty = false;
	}
	

	/**
	 * Drops the newest stroke and replays the rest onto a fresh bitmap. With an empty history it
	 * does nothing.
	 */
	public void undoStep() {
		if (this.pathHistory.size() > 0) {
			this.pathHistory.remove(this.pathHistory.size()-1);

			this.bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			this.canvas = new Canvas(this.bitmap);

			Paint myPaint = new Paint(this.paint);
			
			// Draw through history
			for (int i = 0; i < this.pathHistory.size(); i++) {
				PathHistoryItem item = this.pathHistory.get(i);
				SquiggleStep[] steps = item.steps;

				myPaint.setColor(item.color);
				myPaint.setStrokeWidth(item.strokeWidth);
				myPaint.setXfermode(item.color == 0 ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR)
													: null);

				// Rebuild the path
				path.rewind();
				// Relies on every recorded stroke having at least one step, which ACTION_DOWN
				// supplies.
				path.moveTo(steps[0].x, steps[0].y);
				this.drawPoint(steps[0].x, steps[0].y, myPaint);

				for (int j = 0; j < steps.length; j++) {
					path.lineTo(steps[j].x, steps[j].y);
				}

				// Draw the path
				this.drawPath(path, myPaint);
			}

			this.invalidate();

			if (this.pathHistory.size() == 0) {
				this.isEmpty = true;
			}
		}
	}
	
	/**
	 * Event handler for touches.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// getAction() keeps the pointer index bits, so secondary-pointer events match no case and
		// only return true.
		int eventAction = event.getAction();

		// The point under the user's touch
		float eventX = event.getX();
		float eventY = event.getY();

		switch (eventAction) {
		case MotionEvent.ACTION_DOWN:
			if (this.delegate != null) {
				this.delegate.canvasSegmentStarted();
			}
			// Step timestamps are offsets from this, read from the same wall clock as new Date()
			// below.
			this.startTimestamp = System.currentTimeMillis();
			// Recorded coordinates are truncated to ints, while the live path uses the exact
			// floats.
			steps.add(new SquiggleStep(0, (int)eventX, (int)eventY));

            this.path.rewind();
			
			this.path.moveTo(eventX, eventY);
		    resetDirtyRect(dirtyRect, eventX, eventY);
		    
		    drawPoint(eventX, eventY, this.paint);

		    break;
		case MotionEvent.ACTION_MOVE:
			steps.add(new SquiggleStep((int) (new Date().getTime() - this.startTimestamp), (int)eventX, (int)eventY));
			
			expandDirtyRect(dirtyRect, eventX, eventY);

			this.path.lineTo(eventX, eventY);

			this.drawPath(path, this.paint);
			
			this.invalidate((int)(dirtyRect.left - HALF_STROKE_WIDTH), (int)(dirtyRect.top - HALF_STROKE_WIDTH),
					    (int)(dirtyRect.right + HALF_STROKE_WIDTH), (int)(dirtyRect.bottom + HALF_STROKE_WIDTH));

			this.invalidate();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			this.invalidate();
			PathHistoryItem item = new PathHistoryItem();
			item.steps = steps.toArray(new SquiggleStep[0]);
			// Eraser mode is stored as color 0, matching what drawSegmentSteps and undoStep
			// expect.
			item.color = this.paint.getXfermode() != null ? 0 : this.paint.getColor();
			item.strokeWidth = (int)this.paint.getStrokeWidth();
			this.pathHistory.add(item);

			// Must run before steps.clear(), since it encodes this.steps.
			this.submitSketchData();
			this.steps.clear();
			break;
		}

		return true;
	}
	
	/**
	 * Submit the current canvas data to the delegate
	 */
	private void submitSketchData() {
		int width = this.getWidth();
		int height = this.getHeight();

		// Scale points into a fixed 320x356 coordinate space
		Point lastp = null;
		Point olastp = null;


		JSONArray steps= new JSONArray();
		for (int i = 0; i < this.steps.size(); i++) {
			SquiggleStep step = this.steps.get(i);

			// Scales to the fixed 320x356 space: on a 640x712 view, (320, 356) becomes (160, 178).
			float p_x = step.x*320 / width;
			float p_y = step.y*356 / height;

			// lastp lags one step behind p. Each record holds the midpoint of the two earlier
			// points, the previous point, and the midpoint from it to the current point; the first
			// record repeats the first point three times.
			if (lastp == null) {
				lastp = new Point((int)p_x, (int)p_y);
			}

			Point mid1 = new Point(lastp);
			Point mid2 = new Point(lastp);

			if (olastp != null) {
				mid1 = new Point((olastp.x + lastp.x) / 2, (olastp.y + lastp.y) / 2);
				mid2 = new Point((int)(lastp.x+p_x) / 2, (int)(lastp.y+p_y) / 2);
			}

			
			// Byte-reversed ints written by big-endian ByteBuffer give little-endian IEEE 754
			// floats: 24 bytes per record, ordered mid1, cur, mid2, x before y.
			int c_mid1_x = Integer.reverseBytes(Float.floatToIntBits((float) mid1.x));
			int c_mid1_y = Integer.reverseBytes(Float.floatToIntBits((float) mid1.y));

			int c_cur_x = Integer.reverseBytes(Float.floatToIntBits((float) lastp.x));
			int c_cur_y = Integer.reverseBytes(Float.floatToIntBits((float) lastp.y));
			
			int c_mid2_x = Integer.reverseBytes(Float.floatToIntBits((float) mid2.x));
			int c_mid2_y = Integer.reverseBytes(Float.floatToIntBits((float) mid2.y));
			

			ByteBuffer bb = ByteBuffer.allocate(6*4);
			bb.putInt(c_mid1_x);
			bb.putInt(c_mid1_y);
			bb.putInt(c_cur_x);
			bb.putInt(c_cur_y);
			bb.putInt(c_mid2_x);
			bb.putInt(c_mid2_y);
			byte[] bytes = bb.array();

			// Flag 2 is Base64.NO_WRAP, so the string has no line breaks.
			String p = new String(Base64.encode(bytes, 2));
			steps.put(p);

			olastp = lastp;
			lastp = new Point((int)p_x, (int)p_y);
		}

		try {
			JSONObject payload = new JSONObject();
			payload.put("p", steps); // p is points

			payload.put("s", (int)this.paint.getStrokeWidth()); // s is stroke width

			payload.put("v", 0);
			
			// Extract this color to RGBA
			Xfermode hasXfer = this.paint.getXfermode();
			JSONArray colorMap = new JSONArray();
			if (hasXfer == null) {
				int pColor = this.paint.getColor();
				
				// Splits the ARGB int into RGBA fractions: 0xFF3366CC gives r 0.2, g 0.4, b 0.8, a
				// 1.0. Eraser strokes send four zeros.
				double r = ((pColor>>16)&0xFF)/255.0;
				double g = ((pColor>>8)&0xFF)/255.0;
				double b = ((pColor)&0xFF)/255.0;
				double a = ((pColor>>24)&0xFF)/255.0;
				colorMap.put(r);
				colorMap.put(g);
				colorMap.put(b);
				colorMap.put(a);
			} else {
				colorMap.put(0);
				colorMap.put(0);
				colorMap.put(0);
				colorMap.put(0);
			}
			payload.put("c", colorMap); // c is the color dictionary

			

			// The whole payload is UTF-8 JSON, base64 without line breaks, sent as {"seg": ...}.
			String seg = new String(Base64.encode(payload.toString().getBytes("UTF-8"), 2));

			JSONObject segData = new JSONObject();
			segData.put("seg", seg);

			if (this.delegate != null)
				this.delegate.canvasHasSegment(segData);
			
		} catch (JSONException e) {
			// If encoding fails, the error is only logged and the delegate gets nothing for this
			// stroke.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Flattens the background, or white, and the strokes into an opaque RGB_565 PNG in the app's
	 * files directory under a random UUID name. this.bitmap must exist, meaning something has been
	 * drawn since the last clear. Write errors are only logged, and the URI is still returned.
	 */
	public Uri getDataUri() {
		Bitmap saveMap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.RGB_565);
		Canvas saveCanvas = new Canvas(saveMap);
		if(this.backgroundBitmap != null)
			saveCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
		else
			saveCanvas.drawPaint(this.bgPaint);
		saveCanvas.drawBitmap(this.bitmap, 0, 0, null);

		File cacheDirectory = context.getFilesDir();
		String uuid = UUID.randomUUID().toString();
		File f = new File(cacheDirectory.getAbsolutePath() + File.separator + uuid);

		
		try {
			FileOutputStream out = new FileOutputStream(f);
			saveMap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Cleanup.
		if (saveMap != null && !saveMap.isRecycled()) {
		    saveMap.recycle();
		}

		return Uri.fromFile(f);
	}

	/**
	 * Expands the dirty rect so it includes the given point.
	 */
	private void expandDirtyRect(RectF dirtyRect, float historicalX, float historicalY) {
		// else-if is enough because resetDirtyRect always leaves the rect 128 wide and tall, so a
		// point cannot be past both edges.
		if (historicalX < dirtyRect.left) {
		  dirtyRect.left = historicalX;
		} else if (historicalX > dirtyRect.right) {
		  dirtyRect.right = historicalX;
		}
		if (historicalY < dirtyRect.top) {
		  dirtyRect.top = historicalY;
		} else if (historicalY > dirtyRect.bottom) {
		  dirtyRect.bottom = historicalY;
		}
	}

	/**
	 * Resets the dirty rect to a square around the given point.
	 */
	private void resetDirtyRect(RectF dirtyRect, float eventX, float eventY) {
	    // A square 128 on a side centred on the point.
	    dirtyRect.left = eventX - HALF_STROKE_WIDTH;
	    dirtyRect.right = eventX + HALF_STROKE_WIDTH;
	    dirtyRect.top = eventY - HALF_STROKE_WIDTH;
	    dirtyRect.bottom = eventY + HALF_STROKE_WIDTH;
	}
}
