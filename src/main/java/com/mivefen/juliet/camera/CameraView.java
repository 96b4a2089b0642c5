/*
 * Shows a live camera preview on a SurfaceView, takes pictures and draws a tap-to-focus indicator
 * over the preview. Almost all camera work is posted to one background HandlerThread through
 * cameraThreadHandler. The surface callbacks open the camera with createCamera, start the preview
 * and release the camera. focusHandler runs on the same looper and also serves as the lock that
 * guards focus state shared by the camera thread, autofocus callbacks and UI-thread taps.
 * createCamera chooses picture and preview sizes from the view's dimensions, sets the rotation,
 * then asks the UI thread to re-measure and notifies the Listener. The flash mode and the last
 * used camera id are kept in the default SharedPreferences.
 */
package com.mivefen.juliet.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * View responsible for 1) displaying camera preview to the user; 2) taking pictures; 3) displaying
 * tap focus.
 * 
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String FLASH_MODE = "flashModePreference";
	private static final String LAST_USED_CAMERA = "lastUsedCameraPreference";

	public static final boolean DEBUG = true;

	/**
	 * Created in the constructor, set to null on detach and created again on the next attach, so
	 * camera work always has a live looper to post to.
	 */
	private HandlerThread handlerThread;
	private Handler cameraThreadHandler;
	/**
	 * Shares the camera looper. Only messages posted through this handler, such as the timers that
	 * hide the indicator, are removed by its removeCallbacksAndMessages call; work posted through
	 * cameraThreadHandler is left alone.
	 */
	private Handler focusHandler;

	private SurfaceHolder surfaceHolder;
	private Camera camera;

	private Listener listener;
	private GestureDetector gestureDetector;
	/**
	 * Written on the camera thread and read by requestAutoFocus, which asks for autofocus only
	 * while this is true.
	 */
	private boolean isPreviewActive;

	/* Variables for camera focus */
	private float focusX = -1;
	/**
	 * focusX and focusY hold the indicator's top-left corner in view pixels. A value of -1 means
	 * no point is set: draw then shows nothing, and requestAutoFocus falls back to the center.
	 */
	private float focusY = -1;
	/**
	 * Set when autofocus is asked for while the preview is inactive, and cleared once an autofocus
	 * call has been issued.
	 */
	private boolean isAutofocusRequested;
	private boolean isTapToFocus;
	/**
	 * The indicator to draw, one of the three bitmaps below; null hides it.
	 */
	private Bitmap currentBitmapFocus;
	/**
	 * focusWidth and focusHeight come from the plain focus bitmap and are used to center and clamp
	 * every indicator.
	 */
	private int focusWidth;
	private int focusHeight;
	private Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap bitmapCameraFocus;
	private Bitmap bitmapCameraFocused;
	private Bitmap bitmapCameraFocusError;

	/* Variables for camera settings */
	private SharedPreferences preferences;
	private int numberOfCameras;
	private int currentCameraId;
	private Size pictureSize;
	private Size previewSize;

	public interface Listener {
		public void cameraReady(Camera camera);

		public void cameraException(Exception e);
	}

	public CameraView(Context context) {
		this(context, null, 0);
	}

	public CameraView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// SurfaceView skips drawing by default. Clearing this flag lets the draw override paint
		// the focus indicator.
		setWillNotDraw(false);

		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		numberOfCameras = Camera.getNumberOfCameras();

		// -1 means no camera id has been saved yet. The loop then keeps the last back-facing
		// camera it finds. If there is none, the id stays at the CAMERA_FACING_BACK constant's
		// value.
		currentCameraId = preferences.getInt(LAST_USED_CAMERA, -1);
		if (currentCameraId == -1) {
			currentCameraId = CameraInfo.CAMERA_FACING_BACK;
			CameraInfo cameraInfo = new CameraInfo();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
					currentCameraId = i;
				}
			}
		}

		// The thread must be started before the handlers are built, because getLooper needs a
		// running thread.
		handlerThread = new HandlerThread("CameraThread");
		handlerThread.start();
		cameraThreadHandler = new Handler(handlerThread.getLooper());
		focusHandler = new Handler(handlerThread.getLooper());

		bitmapCameraFocus = BitmapFactory.decodeResource(getResources(), R.drawable.ic_camera_focus);
		bitmapCameraFocused = BitmapFactory.decodeResource(getResources(), R.drawable.ic_camera_focused);
		bitmapCameraFocusError = BitmapFactory.decodeResource(getResources(), R.drawable.ic_camera_focus_error);
		focusWidth = bitmapCameraFocus.getWidth();
		focusHeight = bitmapCameraFocus.getHeight();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The constructor already started the first thread, so a new one is made only after
		// onDetachedFromWindow has cleared the field.
		if (handlerThread == null) {
			handlerThread = new HandlerThread("CameraThread");
			handlerThread.start();
			cameraThreadHandler = new Handler(handlerThread.getLooper());
			focusHandler = new Handler(handlerThread.getLooper());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// quit is posted rather than called directly, so that camera work already queued, such as
		// the release in surfaceDestroyed, still runs first.
		final HandlerThread thread = handlerThread;
		handlerThread = null;
		if (thread != null) {
			cameraThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					thread.quit();
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (pictureSize != null && previewSize != null) {
			// Preview sizes are in the sensor's landscape orientation, so width and height are
			// swapped. Example: a 640x480 preview gives 480 wide and 640 high, which is portrait,
			// and a width of 720 then becomes a height of 720*640/480 = 960.
			int pictureWidth = previewSize.height;
			int pictureHeight = previewSize.width;
			if (pictureWidth < pictureHeight) {
				// Portrait
				height = (int) (width * ((float) pictureHeight / pictureWidth));
			} else {
				// Landscape
				width = (int) (height * ((float) pictureWidth / pictureHeight));
			}
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (currentBitmapFocus != null && focusX >= 0 && focusY >= 0) {
			canvas.drawBitmap(currentBitmapFocus, focusX, focusY, focusPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}
		// Always consumes the event so that later events of the same gesture, including the up
		// event the tap detector needs, keep arriving.
		return true;
	}

	/**
	 * Sets the listener to listen for camera events.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public int getNumberOfCameras() {
		return numberOfCameras;
	}

	public int getCurrentCameraId() {
		return currentCameraId;
	}

	/**
	 * Returns null when no camera is open or the parameters cannot be read.
	 */
	public List<String> getSupportedFlashModes() {
		List<String> flashModes = null;
		try {
			flashModes = camera.getParameters().getSupportedFlashModes();
		} catch (Exception e) {
		}
		return flashModes;
	}

	public String getFlashMode() {
		return preferences.getString(FLASH_MODE, Parameters.FLASH_MODE_AUTO);
	}

	public final void setFlashMode(String mode) {
		// The mode is only stored here. takePicture applies it to the camera right before each
		// capture.
		preferences.edit().putString(FLASH_MODE, mode).commit();
	}

	/**
	 * Take picture.
	 * 
	 * @param shutter
	 *            the shutter callback
	 * @param raw
	 *            the raw picture callback
	 * @param jpeg
	 *            the jpeg picture callback (will be called after flash is turned off)
	 */
	public final void takePicture(final ShutterCallback shutter, final PictureCallback raw,
			final PictureCallback jpeg) {
		// Runs on the camera thread and does nothing if no camera is open. It cancels autofocus,
		// applies the stored flash mode, captures through a wrapper callback, then clears the
		// focus indicator.
		cameraThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				if (camera == null) {
					return;
				}
				// Holding the focus lock keeps an autofocus callback or a tap from changing focus
				// state while the capture is being set up.
				synchronized (focusHandler) {
					// Stop any scheduled autofocus requests
					camera.cancelAutoFocus();
					String flashMode = preferences.getString(FLASH_MODE, Parameters.FLASH_MODE_AUTO);
					try {
						Parameters parameters = camera.getParameters();
						parameters.setFlashMode(flashMode);
						camera.setParameters(parameters);
					} catch (Exception e) {
					}
					// Turns the flash off again after each capture, before the caller's jpeg
					// callback receives the data.
					final PictureCallback pictureCallback = new PictureCallback() {

						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							try {
								Parameters parameters = camera.getParameters();
								parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
								camera.setParameters(parameters);
							} catch (Exception e) {
							}
							if (jpeg != null) {
								jpeg.onPictureTaken(data, camera);
							}
						}
					};
					boolean isFlashModeOnSupported = getSupportedFlashModes() != null
							&& getSupportedFlashModes().contains("on");
					// The capture waits only when the device lists "on" as a flash mode and the
					// stored mode equals it, ignoring case; in every other case it captures at
					// once.
					boolean shouldWaitForFlash = isFlashModeOnSupported
							&& Parameters.FLASH_MODE_ON.equalsIgnoreCase(flashMode);
					if (shouldWaitForFlash) {
						// Runs on the camera thread 200 ms later.
						cameraThreadHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (camera != null) {
									try {
										camera.takePicture(shutter, raw, pictureCallback);
									} catch (Exception e) {
										Trace.e(null, "Exception in takePicture: " + e);
									}
								}
							}
						}, 200);
					} else {
						camera.takePicture(shutter, raw, pictureCallback);
					}
				}
				// The indicator state is reset on the camera thread, so postInvalidate is needed
				// to redraw from there.
				currentBitmapFocus = null;
				focusX = focusY = -1;
				isTapToFocus = false;
				postInvalidate();
			}
		});
	}

	public void startPreview() {
		cameraThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				if (camera != null) {
					camera.startPreview();
					isPreviewActive = true;
					// View.postDelayed runs this on the UI thread, so requestAutoFocus runs there
					// 200 ms after the preview starts.
					postDelayed(new Runnable() {

						@Override
						public void run() {
							requestAutoFocus();
						}
					}, 200);
				}
			}
		});
	}

	public void stopPreview() {
		cameraThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				if (camera != null) {
					camera.stopPreview();
					isPreviewActive = false;
				}
			}
		});
	}

	public void switchCamera() {
		// Cycles through camera ids. For example, with 2 cameras, id 1 becomes 0. The focus reset
		// happens at once on the calling thread, while the camera swap waits in the camera queue.
		setCamera((currentCameraId + 1) % numberOfCameras);
		focusX = focusY = -1;
		isTapToFocus = false;
	}

	public void setCamera(final int cameraId) {
		// Requests for ids at or above the camera count are ignored.
		if (cameraId < numberOfCameras) {
			cameraThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						// The id is stored even when no camera is open, so the next createCamera
						// opens it. The preference is saved only after an open camera has been
						// reopened.
						currentCameraId = cameraId;
						if (camera != null) {
							camera.setPreviewCallback(null);
							isPreviewActive = false;
							camera.stopPreview();
							camera.release();
							camera = null;
							// createCamera catches its own failures and can leave camera null.
							// startPreview then throws into the catch below, which skips the
							// preference save.
							createCamera();
							camera.startPreview();
							isPreviewActive = true;
							postDelayed(new Runnable() {

								@Override
								public void run() {
									requestAutoFocus();
								}
							}, 200);
							preferences.edit().putInt(LAST_USED_CAMERA, currentCameraId).commit();
						}
					} catch (Exception e) {
						Trace.e(null, "Exception in switchCamera: " + e);
					}
				}
			});
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		cameraThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				createCamera();
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		cameraThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// If no camera was opened, this throws and the catch below only logs it.
					camera.startPreview();
					isPreviewActive = true;
					postDelayed(new Runnable() {

						@Override
						public void run() {
							requestAutoFocus();
						}
					}, 200);
				} catch (Exception e) {
					Trace.e(null, "Exception in surfaceChanged: " + e);
				}
			}
		});
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		cameraThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				if (camera != null) {
					isPreviewActive = false;
					camera.setPreviewCallback(null);
					camera.stopPreview();
					camera.release();
					camera = null;
				}
			}
		});
	}

	/**
	 * Picks the supported size whose width/height ratio is closest to the target, among sizes no
	 * larger than the target. If none fits, the first listed size is used. Example: for 1920x1080
	 * (ratio 1.78), 1280x720 (ratio 1.78) wins over 640x480 (ratio 1.33).
	 */
	private Size getPreviewSize(int width, int height) {
		Parameters parameters = camera.getParameters();
		Size optimalSize = parameters.getSupportedPreviewSizes().get(0);
		float minDifference = Float.MAX_VALUE;
		float targetRatio = (float) width / height;
		for (Size size : parameters.getSupportedPreviewSizes()) {
			float ratio = (float) size.width / size.height;
			if (Math.abs(ratio - targetRatio) < minDifference && size.width <= width && size.height <= height) {
				minDifference = Math.abs(ratio - targetRatio);
				optimalSize = size;
			}
		}

		return optimalSize;
	}

	/**
	 * The first listed size is taken unconditionally. A later size replaces it only if it is at
	 * least the target in both dimensions and no farther from it in either. Example: target
	 * 1280x720 with [640x480, 1280x720, 1920x1080] gives 640x480 first, then 1280x720 with zero
	 * difference, and 1920x1080 is rejected.
	 */
	private Size getPictureSize(int width, int height) {
		Size optimalSize = null;
		int minHeightDifference = Integer.MAX_VALUE;
		int minWidthDifference = Integer.MAX_VALUE;

		for (Size size : camera.getParameters().getSupportedPictureSizes()) {
			int changedMinWidthDifference = Math.abs(width - size.width);
			int changedMinHeightDifference = Math.abs(height - size.height);
			if (optimalSize == null
					|| (changedMinWidthDifference <= minWidthDifference
							&& changedMinHeightDifference <= minHeightDifference && size.width >= width && size.height >= height)) {
				minWidthDifference = changedMinWidthDifference;
				minHeightDifference = changedMinHeightDifference;
				optimalSize = size;
			}
		}
		return optimalSize;
	}

	private void createCamera() {
		try {
			camera = Camera.open(currentCameraId);
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			int displayRotation = display.getRotation();
			int degrees = 0;
			switch (displayRotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
			}
			Parameters params = camera.getParameters();
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(currentCameraId, info);

			if (DEBUG) {
				Trace.v(null, "Display orientation: " + degrees + " Camera orientation:" + info.orientation);
			}
			// Rounds to the nearest multiple of 90. Values from the switch are already multiples,
			// so they pass through unchanged.
			degrees = ((degrees + 45) / 90) * 90;
			int previewRotation;
			int cameraRotation;
			// Front cameras mirror the preview. Example: orientation 270 with display 90 gives
			// preview (270+90)%360 = 0, mirrored to 0, and camera rotation (270-90+360)%360 = 180.
			// A back camera with orientation 90 and display 0 gives 90 for both.
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				previewRotation = (info.orientation + degrees) % 360;
				previewRotation = (360 - previewRotation) % 360; // compensate
																	// the mirror
				cameraRotation = (info.orientation - degrees + 360) % 360;
			} else {
				previewRotation = (info.orientation - degrees + 360) % 360;
				cameraRotation = (info.orientation + degrees) % 360;
			}
			camera.setDisplayOrientation(previewRotation);
			if (DEBUG) {
				Trace.v(null, "Display rotation degrees: " + degrees + " previewRotation: " + previewRotation);
			}
			// View height and width are passed swapped, to match the sensor's landscape sizes. The
			// preview size is then matched to the chosen picture size.
			pictureSize = getPictureSize(getHeight(), getWidth());
			previewSize = getPreviewSize(pictureSize.width, pictureSize.height);
			
			HashMap<String, String> params1 = new HashMap<String, String>();
			params1.put("Preview Rotation", String.valueOf(previewRotation));
			params1.put("Camera Rotation", String.valueOf(cameraRotation));
			params1.put("Display Rotation Degrees", String.valueOf(degrees));
			params1.put("Picture Size", new StringBuilder().append(pictureSize.width).append("x").append(pictureSize.height).toString());
			params1.put("Preview Size", new StringBuilder().append(previewSize.width).append("x").append(previewSize.height).toString());
			
			Analytics.logEvent("DEV_CAMERA", params1);
			
			params.setPreviewSize(previewSize.width, previewSize.height);
			params.setPictureSize(pictureSize.width, pictureSize.height);
			// Sets the rotation recorded for captured pictures, separate from the on-screen
			// preview rotation.
			params.setRotation(cameraRotation);

			camera.setParameters(params);
			if (DEBUG) {
				Trace.v(null, "Preview size: " + previewSize.width + " " + previewSize.height);
				Trace.v(null, "Picture size: " + pictureSize.width + " " + pictureSize.height);
			}
			// The preview is attached here but started later, in surfaceChanged, startPreview or
			// setCamera.
			camera.setPreviewDisplay(surfaceHolder);
			currentBitmapFocus = null;
			focusX = focusY = -1;
			// The detector exists only after a camera has opened, so onTouchEvent ignores taps
			// before then.
			gestureDetector = new GestureDetector(getContext(), new TapGestureListener());
			if (listener != null) {
				// Posted to the UI thread. requestLayout makes onMeasure use the new preview size
				// before the listener is notified.
				post(new Runnable() {

					@Override
					public void run() {
						requestLayout();
						listener.cameraReady(camera);
					}
				});
			}
		} catch (final Exception e) {
			Trace.e(null, "Exception in createCamera: " + e);
			if (listener != null) {
				post(new Runnable() {

					@Override
					public void run() {
						listener.cameraException(e);
					}
				});
			}
		}
	}

	@TargetApi(14)
	private void requestAutoFocus() {
		try {
			if (isPreviewActive) {
				synchronized (focusHandler) {
					if (isTapToFocus) {
						currentBitmapFocus = bitmapCameraFocus;
						postInvalidate();
					}
					Parameters parameters = camera.getParameters();

					if (Build.VERSION.SDK_INT >= 14) {
						if ((focusX == -1 || focusY == -1)
								&& parameters.getMaxNumFocusAreas() > 0 && parameters.getMaxNumMeteringAreas() > 0) {
							// Focus and meter on the center of the preview
							Rect meteringRect = new Rect(0, 0, 1, 1);
							focusX = (getWidth() / 2) - (focusWidth / 2);
							focusY = (getHeight() / 2) - (focusHeight / 2);
							List<Area> meteringRectArray = new ArrayList<Area>();
							meteringRectArray.add(new Area(meteringRect, 1000));
							parameters.setFocusAreas(meteringRectArray);
							parameters.setMeteringAreas(meteringRectArray);
							camera.setParameters(parameters);
						}
					}
				}
				// Only a tap-started focus, shown with the plain bitmap, switches to the success
				// or error image. The timer hides the indicator after 1500 ms on success or 1000
				// ms on failure.
				camera.autoFocus(new AutoFocusCallback() {

					@Override
					public void onAutoFocus(final boolean success, Camera camera) {
						synchronized (focusHandler) {
							if (currentBitmapFocus == bitmapCameraFocus) {
								if (success) {
									currentBitmapFocus = bitmapCameraFocused;
								} else {
									currentBitmapFocus = bitmapCameraFocusError;
								}
								postInvalidate();
							}
							focusHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									synchronized (focusHandler) {
										currentBitmapFocus = null;
										postInvalidate();
									}
								}
							}, success ? 1500 : 1000);
						}
					}
				});
				// Both flags are cleared as soon as autofocus is issued, not when its result
				// arrives.
				isTapToFocus = false;
				isAutofocusRequested = false;
			} else {
				isAutofocusRequested = true;
			}
		} catch (Exception e) {
			Trace.e(null, "Exception in requestAutoFocus: " + e);
		}
	}

	private static int clampArea(float value) {
		// Keeps a value within the camera area range; for example 1200 becomes 1000 and -1500
		// becomes -1000.
		return (int) Math.max(-1000f, Math.min(1000f, value));
	}

	/**
	 * On a tap, positions the indicator and, where the device supports focus areas, sets the focus
	 * and metering area to the tapped point before starting autofocus.
	 */
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		@TargetApi(14)
		public boolean onSingleTapUp(MotionEvent event) {
			try {
				Parameters parameters = camera != null ? camera.getParameters() : null;
				// Without a camera, auto focus mode is assumed.
				String currentFocusMode = parameters != null ? parameters.getFocusMode() : Parameters.FOCUS_MODE_AUTO;
				Rect meteringRect = null;
				boolean areaFocusSupported = false;

				if (Build.VERSION.SDK_INT >= 14) {
					areaFocusSupported = parameters != null && parameters.getMaxNumFocusAreas() > 0
							&& parameters.getMaxNumMeteringAreas() > 0;
					if (areaFocusSupported) {
						// Half the side of the focus area, in view pixels: 5 on each side of the
						// tap.
						int rectWidth = (int) 5f;
						float x = (int) event.getX();
						float y = (int) event.getY();

						// Adjusting x and y so our focus indicator is never partially off the screen
						x -= focusWidth / 2;
						y -= focusHeight / 2;
						if (x < 0) {
							x = 0;
						} else if (x + focusWidth > getWidth()) {
							x = getWidth() - focusWidth;
						}
						if (y < 0) {
							y = 0;
						} else if (y + focusHeight > getHeight()) {
							y = getHeight() - focusHeight;
						}

						focusX = x;
						focusY = y;
						// Restores the raw tap point for the area mapping, because x and y were
						// shifted above for drawing.
						x = (int) event.getX();
						y = (int) event.getY();

						int viewWidth = getWidth();
						int viewHeight = getHeight();
						// Maps view pixels to camera area coordinates, with x and y swapped
						// between axes. Example: x = 360 in a 720-wide view gives
						// 360/720*2000-1000 = 0, the center. The point used is the tapped
						// point, and each edge is kept within -1000..1000.
						meteringRect = new Rect(clampArea((y - rectWidth) / viewHeight * 2000 - 1000), clampArea((x - rectWidth)
								/ viewWidth * 2000 - 1000), clampArea((y + rectWidth) / viewHeight * 2000 - 1000),
								clampArea((x + rectWidth) / viewWidth * 2000 - 1000));
					}
				}

				// Without focus-area support, the indicator is centered only when the focus mode
				// is auto; otherwise the earlier position is kept.
				if (!areaFocusSupported) {
					if (Parameters.FOCUS_MODE_AUTO.equals(currentFocusMode)) {
						focusX = (getWidth() / 2) - (focusWidth / 2);
						focusY = (getHeight() / 2) - (focusHeight / 2);
					}
				}
				// Under the focus lock it cancels any focus in progress and applies the tapped
				// area. It then drops pending hide timers so an old one cannot hide the new
				// indicator, and marks the request as a tap so the plain bitmap is shown.
				synchronized (focusHandler) {
					if (isPreviewActive) {
						if (camera != null) {
							camera.cancelAutoFocus();
						}
					}
					if (meteringRect != null) {
						if (parameters != null) {
							List<Area> meteringRectArray = new ArrayList<Area>();
							meteringRectArray.add(new Area(meteringRect, 1000));
							parameters.setFocusAreas(meteringRectArray);
							parameters.setMeteringAreas(meteringRectArray);
							try {
								camera.setParameters(parameters);
							} catch (Exception e) {
							}
						}
					}
					focusHandler.removeCallbacksAndMessages(null);
					isTapToFocus = true;
					requestAutoFocus();
				}
			} catch (Exception e) {
				// Any failure reports the tap as unhandled.
				return false;
			}
			return true;
		}
	}
}
