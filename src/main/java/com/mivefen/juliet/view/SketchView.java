/*
 * Wraps a drawing JulietCanvas with a toolbar: a scrolling palette of 19 colours, brush and eraser
 * buttons that each have a size popup, undo, and clear with a confirmation dialog. Choices flow
 * through didSelectColor, didSelectBrush and didSelectEraser into the canvas, which holds a single
 * stroke width and an erase flag. Because of that, the view remembers the last brush size and the
 * last eraser size separately and reapplies the right one on each tool switch. The canvas reports
 * drawn segments back through canvasHasSegment(), and this view forwards them to the Delegate,
 * along with a {"clear":1} segment when the canvas is cleared. submitSketch() hands over the
 * finished canvas or reports a cancel.
 */
package com.mivefen.juliet.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Trace;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SketchView extends RelativeLayout implements JulietCanvas.JulietCanvasDelegate {

	/**
	 * These are the stroke widths offered by both size popups; showSizeMenu and showEraseMenu
	 * match the current size against exactly these values to highlight an option.
	 */
	public static int SKETCH_BRUSH_SMALL = 4;
	public static int SKETCH_BRUSH_MEDIUM = 8;
	public static int SKETCH_BRUSH_LARGE = 32;

	/**
	 * Receives the sketch output; every call into it is skipped while no delegate is set.
	 */
	public interface Delegate {
		public void sketchViewHasSketch(JulietCanvas canvas);

		public void sketchViewHasSegment(JSONObject data);

		public void sketchViewCancelled();
	}

	// menu buttons
	private ImageView brush, eraser, undo, delete;

	private Context context;
	/**
	 * Both start at 3, which matches no menu size, but the constructor replaces both with
	 * SKETCH_BRUSH_MEDIUM before any popup can open.
	 */
	private int currentSketchSize = 3;
	private int currentEraserSize = 3;
	private JulietCanvas canvas;
	private Delegate delegate;
	private ImageView choosenColor;
	private RelativeLayout paletteMenu;
	private HorizontalScrollView paletteScroll;

	private boolean isPaletteMenuShowing = false;

	/**
	 * Each colour's hex form also names its swatch drawable; for example, Color.rgb(254, 0, 0) is
	 * 0xFFFE0000, which gives "fffe0000", so a new colour needs a drawable with that name.
	 */
	private int[] colors = new int[] { Color.rgb(254, 0, 0), Color.rgb(242, 101, 34), Color.rgb(255, 153, 52), Color.rgb(255, 246, 146), Color.rgb(255, 242, 0), Color.rgb(117, 217, 0), Color.rgb(2, 152, 52), Color.rgb(13, 241, 201), Color.rgb(105, 221, 255), Color.rgb(187, 187, 255), Color.rgb(54, 89, 210), Color.rgb(120, 75, 167), Color.rgb(210, 0, 255), Color.rgb(255, 42, 142), Color.rgb(255, 153, 204), Color.rgb(255, 217, 255),
			Color.rgb(177, 173, 162), Color.rgb(87, 49, 22), Color.rgb(0, 0, 0) };

	/**
	 * Both popups are built once in the constructor and reused; the show methods only position
	 * them and refresh which size is highlighted.
	 */
	private PopupWindow sketchSizeMenu, eraserSizeMenu;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public SketchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.sketch_base, this);

		choosenColor = (ImageView) view.findViewById(R.id.choosen_color);
		paletteScroll = (HorizontalScrollView) view.findViewById(R.id.paletteScroll);
		choosenColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePaletteMenu();
			}
		});

		// setOverScrollMode exists only from API 9, hence the version check and the TargetApi
		// annotation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			paletteScroll.setOverScrollMode(OVER_SCROLL_NEVER);
		}

		paletteMenu = (RelativeLayout) view.findViewById(R.id.paletteMenu);

		// Dip values are converted to pixels; at density 2.0 each swatch is 110 px wide with 10 px
		// of padding.
		int width = (int) (55 * getResources().getDisplayMetrics().density);
		int padding = (int) (5 * getResources().getDisplayMetrics().density);
		LayoutParams params1 = new LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
		for (int i = 0; i < colors.length; i++) {
			ImageView colorOption = new ImageView(context);
			colorOption.setScaleType(ImageView.ScaleType.CENTER);
			// Ids start at 1 so each swatch can sit RIGHT_OF id i, which belongs to the previous
			// swatch, chaining them into one row.
			colorOption.setId(i + 1);
			LayoutParams params = new LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
			if (i == 0) {
				params.addRule(ALIGN_PARENT_LEFT);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, i);
			}
			colorOption.setLayoutParams(params);
			colorOption.setPadding(padding, padding, padding, padding);
			String color = Integer.toHexString(colors[i]);
			int resourceID = context.getResources().getIdentifier(color, "drawable", context.getPackageName());
			colorOption.setImageResource(resourceID);
			final int currentColor = colors[i];
			colorOption.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hidePaletteMenu();
					didSelectColor(currentColor);
				}
			});

			paletteMenu.addView(colorOption);
		}

		canvas = (JulietCanvas) view.findViewById(R.id.canvas);
		canvas.setStrokeWidth(SKETCH_BRUSH_MEDIUM);
		// This colour is overwritten below by didSelectColor(colors[0]).
		canvas.setColor(0xFFFF0000);

		brush = (ImageView) view.findViewById(R.id.brush);
		brush.setSelected(true);
		brush.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideAllViews();

				// This is true when the eraser was active. A tap that only switches from eraser to
				// brush opens no popup, while a tap on the brush that is already selected opens
				// its size menu.
				boolean willShowPopup = eraser.isSelected();

				canvas.setEraseMode(false);
				eraser.setSelected(false);
				brush.setSelected(true);
				didSelectBrush(currentSketchSize);

				if (!willShowPopup) {
					showSizeMenu();
					Analytics.logEvent("SKETCH_BRUSH");
				}
			}

		});

		eraser = (ImageView) view.findViewById(R.id.eraser);
		eraser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideAllViews();

				// This is the reverse of the brush rule: the size popup opens only when the eraser
				// was already selected before this tap.
				boolean willShowPopup = eraser.isSelected();

				canvas.setEraseMode(true);
				eraser.setSelected(true);
				brush.setSelected(false);
				didSelectEraser(currentEraserSize);

				if (willShowPopup) {
					showEraseMenu();
					Analytics.logEvent("SKETCH_ERASER");
				}
			}

		});

		undo = (ImageView) view.findViewById(R.id.undo);
		undo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideAllViews();
				canvas.undoStep();
				Analytics.logEvent("SKETCH_UNDO");
			}

		});

		delete = (ImageView) view.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty canvas has nothing to clear, so no dialog is shown.
				if (!canvas.isEmpty()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.sketch_clear_dialog_title);
					builder.setMessage(R.string.sketch_clear_dialog_message);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								hideAllViews();
								// The clear is sent to the delegate as a segment before the canvas
								// is wiped. A JSON failure skips only that message, and the local
								// clear still runs.
								JSONObject segData = new JSONObject();
								segData.put("clear", 1);
								if (delegate != null) {
									delegate.sketchViewHasSegment(segData);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							clearCanvas();
							Analytics.logEvent("SKETCH_CLEAR");
						}
					});

					// a "no" button will not do anything
					builder.setNegativeButton(R.string.no, null);
					builder.create().show();
				}
			}

		});

		canvas.setDelegate(this);

		// Order matters here. didSelectColor applies the current brush size of 3, then the brush
		// and eraser are both set to medium, and because the eraser call runs last the canvas ends
		// at width 8. These calls also touch brush and eraser, so they must follow the lookups
		// above.
		didSelectColor(colors[0]);
		didSelectBrush(SKETCH_BRUSH_MEDIUM);
		didSelectEraser(SKETCH_BRUSH_MEDIUM);

		View brushMenu = inflater.inflate(R.layout.sketch_brush_size, null, false);
		int sketchSizeMenuWidth = (int) (50 * getResources().getDisplayMetrics().density);
		int sketchSizeMenuHeight = (int) (120 * getResources().getDisplayMetrics().density);
		// The popup is focusable and sized 50x120 dp; giving it a non-null background is what lets
		// a touch outside it dismiss it.
		sketchSizeMenu = new PopupWindow(brushMenu, sketchSizeMenuWidth, sketchSizeMenuHeight, true);
		sketchSizeMenu.setBackgroundDrawable(new BitmapDrawable());
		sketchSizeMenu.setOutsideTouchable(true);
		sketchSizeMenu.setTouchable(true);

		View small = brushMenu.findViewById(R.id.brush_small);
		small.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sketchSizeMenu.dismiss();
				didSelectBrush(SketchView.SKETCH_BRUSH_SMALL);
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("Size", String.valueOf(SketchView.SKETCH_BRUSH_SMALL));
				Analytics.logEvent("SKETCH_BRUSH_SIZE", parameters);
			}

		});

		View medium = brushMenu.findViewById(R.id.brush_medium);
		medium.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sketchSizeMenu.dismiss();
				didSelectBrush(SketchView.SKETCH_BRUSH_MEDIUM);
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("Size", String.valueOf(SketchView.SKETCH_BRUSH_MEDIUM));
				Analytics.logEvent("SKETCH_BRUSH_SIZE", parameters);
			}

		});

		View large = brushMenu.findViewById(R.id.brush_large);
		large.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sketchSizeMenu.dismiss();
				didSelectBrush(SketchView.SKETCH_BRUSH_LARGE);
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("Size", String.valueOf(SketchView.SKETCH_BRUSH_LARGE));
				Analytics.logEvent("SKETCH_BRUSH_SIZE", parameters);
			}

		});

		// This uses the same layout ids as the brush popup, but each choice updates the eraser
		// size and logs a separate event.
		View eraserMenu = inflater.inflate(R.layout.sketch_eraser_size, null, false);
		int sketchEraserMenuWidth = (int) (50 * getResources().getDisplayMetrics().density);
		int sketchEraserMenuHeight = (int) (120 * getResources().getDisplayMetrics().density);
		eraserSizeMenu = new PopupWindow(eraserMenu, sketchEraserMenuWidth, sketchEraserMenuHeight, true);
		eraserSizeMenu.setBackgroundDrawable(new BitmapDrawable());
		eraserSizeMenu.setOutsideTouchable(true);
		eraserSizeMenu.setTouchable(true);

		small = eraserMenu.findViewById(R.id.brush_small);
		small.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				eraserSizeMenu.dismiss();
				didSelectEraser(SketchView.SKETCH_BRUSH_SMALL);
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("Size", String.valueOf(SketchView.SKETCH_BRUSH_SMALL));
				Analytics.logEvent("SKETCH_ERASER_SIZE", parameters);
			}

		});

		medium = eraserMenu.findViewById(R.id.brush_medium);
		medium.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				eraserSizeMenu.dismiss();
				didSelectEraser(SketchView.SKETCH_BRUSH_MEDIUM);
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("Size", String.valueOf(SketchView.SKETCH_BRUSH_MEDIUM));
				Analytics.logEvent("SKETCH_ERASER_SIZE", parameters);
			}

		});

		large = eraserMenu.findViewById(R.id.brush_large);
		large.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				eraserSizeMenu.dismiss();
				didSelectEraser(SketchView.SKETCH_BRUSH_LARGE);
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("Size", String.valueOf(SketchView.SKETCH_BRUSH_LARGE));
				Analytics.logEvent("SKETCH_ERASER_SIZE", parameters);
			}

		});

	}

	public void destroyCanvas() {
		if (canvas != null) {
			canvas.destroyCanvas();
		}
	}

	public void setBackgroundBitmap(Bitmap bitmap) {
		canvas.setBackgroundBitmap(bitmap);
	}

	public void setDelegate(Delegate delegate) {
		Trace.d("SketchView", "Setting delegate for sketch view");
		this.delegate = delegate;
	}

	public JulietCanvas getCanvas() {
		return canvas;
	}

	/**
	 * Returns 0 when there is no canvas; a canvas that has not been laid out yet also reports 0.
	 */
	public int getCanvasHeight() {
		int height = 0;
		if (canvas != null) {
			height = canvas.getHeight();
		}
		return height;
	}

	public int getCanvasWidth() {
		int width = 0;
		if (canvas != null) {
			width = canvas.getWidth();
		}
		return width;
	}

	public void setShowUndoButton(boolean showUndoButton) {
		if (showUndoButton) {
			undo.setVisibility(View.VISIBLE);
		} else {
			undo.setVisibility(View.GONE);
		}
	}

	public void showPaletteMenu() {
		if (!isPaletteMenuShowing) {
			paletteScroll.setVisibility(View.VISIBLE);
			// Jumping to the far end and then smoothly scrolling back makes the swatches slide in
			// from the right each time the palette opens.
			paletteScroll.scrollTo(2000, 0);
			paletteScroll.smoothScrollTo(0, 0);
			choosenColor.setSelected(true);
			isPaletteMenuShowing = true;
		}
	}

	public void hidePaletteMenu() {
		if (isPaletteMenuShowing) {
			paletteScroll.setVisibility(View.INVISIBLE);
			choosenColor.setSelected(false);
			isPaletteMenuShowing = false;
		}
	}

	public void togglePaletteMenu() {
		if (isPaletteMenuShowing) {
			hidePaletteMenu();
		} else {
			showPaletteMenu();
		}
	}

	public void showSizeMenu() {
		int[] location = new int[2];
		this.brush.getLocationOnScreen(location);

		int sketchSizeWidth = brush.getWidth();
		int sketchSizeMenuWidth = (int) (50 * getResources().getDisplayMetrics().density);
		int sketchSizeMenuHeight = (int) (120 * getResources().getDisplayMetrics().density);
		// Centres the popup over the brush and puts its bottom edge at the brush's top, in screen
		// pixels. For example, at density 2.0 with the brush at x=40, y=1500 and 120 px wide, a
		// 100x240 menu is placed at (50, 1260).
		sketchSizeMenu.showAtLocation(canvas, 0, location[0] + (sketchSizeWidth - sketchSizeMenuWidth) / 2, location[1] - sketchSizeMenuHeight);

		View small1 = sketchSizeMenu.getContentView().findViewById(R.id.brush_small);
		View medium1 = sketchSizeMenu.getContentView().findViewById(R.id.brush_medium);
		View large1 = sketchSizeMenu.getContentView().findViewById(R.id.brush_large);

		small1.setSelected(false);
		medium1.setSelected(false);
		large1.setSelected(false);

		// A size outside the three constants leaves every option unselected.
		View selectedBrush = null;
		if (currentSketchSize == SKETCH_BRUSH_SMALL) {
			selectedBrush = small1;
		} else if (currentSketchSize == SKETCH_BRUSH_MEDIUM) {
			selectedBrush = medium1;
		} else if (currentSketchSize == SKETCH_BRUSH_LARGE) {
			selectedBrush = large1;
		}

		if (selectedBrush != null) {
			selectedBrush.setSelected(true);
		}

	}

	public void showEraseMenu() {
		int[] location = new int[2];
		this.eraser.getLocationOnScreen(location);

		int sketchSizeWidth = eraser.getWidth();
		int sketchSizeMenuWidth = (int) (50 * getResources().getDisplayMetrics().density);
		int sketchSizeMenuHeight = (int) (120 * getResources().getDisplayMetrics().density);
		// Uses the same placement as showSizeMenu, anchored on the eraser button.
		eraserSizeMenu.showAtLocation(canvas, 0, location[0] + (sketchSizeWidth - sketchSizeMenuWidth) / 2, location[1] - sketchSizeMenuHeight);

		View small1 = eraserSizeMenu.getContentView().findViewById(R.id.brush_small);
		View medium1 = eraserSizeMenu.getContentView().findViewById(R.id.brush_medium);
		View large1 = eraserSizeMenu.getContentView().findViewById(R.id.brush_large);

		small1.setSelected(false);
		medium1.setSelected(false);
		large1.setSelected(false);

		View selectedBrush = null;
		if (currentEraserSize == SKETCH_BRUSH_SMALL) {
			selectedBrush = small1;
		} else if (currentEraserSize == SKETCH_BRUSH_MEDIUM) {
			selectedBrush = medium1;
		} else if (currentEraserSize == SKETCH_BRUSH_LARGE) {
			selectedBrush = large1;
		}

		if (selectedBrush != null) {
			selectedBrush.setSelected(true);
		}
	}

	/**
	 * Called by the brush, eraser, undo and clear handlers; the palette is the only overlay it
	 * closes.
	 */
	public void hideAllViews() {
		hidePaletteMenu();
	}

	public void submitSketch() {
		// An empty canvas counts as a cancel rather than a sketch, and with no delegate nothing
		// happens.
		if (delegate != null && !canvas.isEmpty()) {
			delegate.sketchViewHasSketch(canvas);
			Analytics.logEvent("SKETCH_SEND");
		} else if (delegate != null) {
			delegate.sketchViewCancelled();
		}
	}

	/**
	 * Besides wiping the canvas, this returns the toolbar to brush mode so the next stroke draws.
	 */
	public void clearCanvas() {
		canvas.clear();
		canvas.setEraseMode(false);
		eraser.setSelected(false);
		brush.setSelected(true);
	}

	/**
	 * Draws steps received from elsewhere straight onto the canvas without passing them on to the
	 * delegate.
	 */
	public void drawSegmentSteps(JulietCanvas.SquiggleStep[] steps, float width, int color) {
		canvas.drawSegmentSteps(steps, width, color);
	}

	/**
	 * called by the juliet canvas when we have a segment
	 * 
	 * @param data
	 */
	public void canvasHasSegment(JSONObject data) {
		if (delegate != null) {
			delegate.sketchViewHasSegment(data);
		}
	}

	/**
	 * called by the juliet canvas when we start drawing a segment
	 */
	public void canvasSegmentStarted() {
		// Starting a stroke closes the palette so it does not cover the drawing.
		hidePaletteMenu();
	}

	public void didSelectEraser(int newEraserSize) {
		currentEraserSize = newEraserSize;
		// The canvas has one stroke width shared by brush and eraser, and this sets it in either
		// mode. The brush button and didSelectColor therefore reapply currentSketchSize when
		// switching back to the brush.
		canvas.setStrokeWidth(newEraserSize);
	}

	public void didSelectBrush(int newBrushSize) {
		currentSketchSize = newBrushSize;
		canvas.setStrokeWidth(newBrushSize);
	}

	public void didSelectColor(int newColor) {
		// Picking a colour always turns off erase mode and reselects the brush.
		canvas.setEraseMode(false);
		canvas.setColor(newColor);
		eraser.setSelected(false);
		brush.setSelected(true);

		// they need to set the right brush size also
		didSelectBrush(currentSketchSize);

		Trace.d("Sketch", "Color selected " + Integer.toHexString(newColor));

		// Looks up the swatch drawable named by the colour's hex, as the palette does, to show it
		// on the chosen-colour button.
		int resourceID = context.getResources().getIdentifier(Integer.toHexString(newColor), "drawable", context.getPackageName());

		Trace.d("Sketch", "Color selected1 " + resourceID);
		Trace.d("Sketch", "Color selected orange 2130837912");

		RoundRectShape rectShape = new RoundRectShape(new float[] { 8, 8, 8, 8, 8, 8, 8, 8 }, null, null);
		ShapeDrawable shape = new ShapeDrawable(rectShape);

		shape.getPaint().setColor(newColor);

		choosenColor.setImageResource(resourceID);

		HashMap<String, String> parameters = new HashMap<String, String>();
		// Logged as "#" plus the 8-digit ARGB hex, for example "#fffe0000".
		parameters.put("color", "#" + Integer.toHexString(newColor));
		Analytics.logEvent("SKETCH_COLOR", parameters);
	}

}
