/*
 * Runs a shared live-sketch screen: the local user's strokes go out through PollingService, and
 * the other user's strokes come back as local broadcasts and are drawn onto the same SketchView.
 * onResume registers the broadcast receiver, sends a "hello" on the "livesketch" endpoint and
 * starts a timed analytics event. onPause undoes the registration and ends the event, so the two
 * must stay paired. The shared User singleton's `other.status` drives the instruction text and the
 * status bar, both when the screen resumes and on each status broadcast.
 */
package com.mivefen.juliet.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.view.JulietCanvas;
import com.mivefen.juliet.view.SketchView;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the SketchView delegate, so finishing, cancelling and each new stroke segment are
 * reported back here by the view.
 */
public class LiveSketchFragment extends BaseFragment implements SketchView.Delegate {
	
	private SketchView sketchView;
	private TextView instruction;
	
	/**
	 * Created once per view in onCreateView; registration only lasts from onResume to onPause.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private LocalBroadcastReceiver localBroadcastReceiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.live_sketch, container, false);
		// Without this the menu callbacks below are never invoked, and neither the send item nor
		// the home button would work.
		setHasOptionsMenu(true);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
		localBroadcastReceiver = new LocalBroadcastReceiver();
		instruction = (TextView) view.findViewById(R.id.instruction);
		sketchView = (SketchView) view.findViewById(R.id.sketchView);
		// Undo is hidden because segments have already been sent to the other user as they were
		// drawn.
		sketchView.setShowUndoButton(false);
		sketchView.setDelegate(this);
	
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// `other` can be null, in which case the instruction text and status bar are left as the
		// layout defines them.
		User other = User.getInstance(getSupportActivity()).other;
		if(other != null) {
			int status = other.status;
			// Status 7 selects the "both ready" text; any other value shows the waiting text with
			// the other user's name.
			if(status == 7) {
				instruction.setText(R.string.live_sketch_both_ready);
			} else {
				instruction.setText(getSupportActivity().getResources().getString(R.string.live_sketch_waiting, other.name));
			}
			
			updateStatusNotificationBar(status);
		}
		
		// Register to receive the broadcasts
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("intent.action.HEADER_STATUS_UPDATED");
		intentFilter.addAction("com.mivefen.juliet.data_updates");
		// Both actions are listened for with one receiver; the matching unregister in onPause
		// keeps the receiver from outliving the visible screen.
		localBroadcastManager.registerReceiver(localBroadcastReceiver, intentFilter);
		
		// The "livesketch" endpoint name must match the endpoint check in the receiver, or
		// incoming strokes are ignored.
		PollingService.sendMessage("hello", null, "livesketch");
		Analytics.startTimedEvent("LIVE_SKETCH_START");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
		// Ends the timed event under the same name that onResume started, then logs a separate
		// finish event.
		Analytics.endTimedEvent("LIVE_SKETCH_START");
		Analytics.logEvent("LIVE_SKETCH_FINISH");
	}

	@Override
	public void sketchViewCancelled() {
		getSupportActivity().finish();
	}
	
	@Override
	public void sketchViewHasSketch(JulietCanvas canvas) {
		Intent resultIntent = new Intent();
		// The finished drawing is handed back to the calling activity as a data URI with
		// RESULT_OK.
		resultIntent.setData(canvas.getDataUri());
		getSupportActivity().setResult(Activity.RESULT_OK, resultIntent);
		getSupportActivity().finish();
	}
	
	@Override
	public void sketchViewHasSegment(JSONObject segment) {
		// Each segment is forwarded as soon as the view produces it, which is what makes the
		// sketch live for the other user.
		PollingService.sendMessage("data", segment, "livesketch");
	}

	public void cancelSketch() {
		JulietCanvas canvas = sketchView.getCanvas();
		
		// A blank canvas finishes at once; only a canvas with content asks for confirmation before
		// its data is dropped.
		if (canvas.isEmpty() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
			builder.setTitle(R.string.sketch_cancel_dialog_title);
			builder.setMessage(R.string.sketch_cancel_dialog_message);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Throw away the sketch data and exit.
					getSupportActivity().finish();
				}
				
			});
			// A null listener just dismisses the dialog and keeps the user sketching.
			builder.setNegativeButton(R.string.no, null);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			getSupportActivity().finish();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		inflater.inflate(R.menu.sketch_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
		case android.R.id.home:
			cancelSketch();
			handled = true;
			break;
		// submitSketch leads, through the view, to sketchViewHasSketch, which sets the result and
		// finishes.
		case R.id.send_item:
			// Send the sketch.
			sketchView.submitSketch();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	public void updateStatusNotificationBar(int status) {
		// Relies on getView() being non-null, so it may only run while the fragment's view exists,
		// as it does from onResume and the receiver.
		RelativeLayout notificationBar = (RelativeLayout) getView().findViewById(R.id.statusNotificationBar);
		if(notificationBar != null) {
			// Status 6 shows the bar with the other user's name; tapping it records pending action
			// 1 and closes this screen.
			if(status == 6) {
				notificationBar.setVisibility(View.VISIBLE);
				
				ImageView imageView = (ImageView)notificationBar.findViewById(R.id.statusImage);
				imageView.setImageResource(R.drawable.additional_menu_thumbkiss);
				
				TextView messageTextView = (TextView)notificationBar.findViewById(R.id.statusMessage);
				
				User other = User.getInstance(getSupportActivity()).other;
				if(other != null) {
					messageTextView.setText(getSupportActivity().getResources().getString(R.string.header_notification_thumbkiss_join, other.name));
				}
				
				notificationBar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						JulietUtilities.setPendingAction(1);
						getSupportActivity().finish();
					}
				});
			} else {
				// Any status other than 6 hides the bar and removes its click listener; status 7
				// also clears live notifications first.
				if(status == 7) {
					// Go ahead and nuke any live notifications since we don't need them anymore
					Core.getNotificationManager().clearLiveNotifications(getSupportActivity());
					
				}
				
				notificationBar.setVisibility(View.INVISIBLE);
				notificationBar.setOnClickListener(null);
			}
		}
	}

	
	class LocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("intent.action.HEADER_STATUS_UPDATED".equalsIgnoreCase(action)) {
				final User other = User.getInstance(getSupportActivity()).other;
				if(other != null) {
					// Status and `other` are captured as finals here so the posted runnable uses
					// the values seen at receipt.
					final int status = other.status;
					Trace.d("LiveSketch", "Received a status boardcast " + status);
					
					GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
						@Override
						public void run() {
							if(status == 7) {
								instruction.setText(R.string.live_sketch_both_ready);
							} else {
								instruction.setText(getSupportActivity().getResources().getString(R.string.live_sketch_waiting, other.name));
							}
							
							updateStatusNotificationBar(status);
						}
					});
				}
			} else if("com.mivefen.juliet.data_updates".equalsIgnoreCase(action)) {
				Bundle extras = intent.getExtras();
				String endpoint = (String) extras.get("endpoint");
				// Data broadcasts meant for other endpoints are ignored.
				if(endpoint.equalsIgnoreCase("livesketch")) {
					try {
						// Canvas size is read per message so points are scaled to the view's
						// current dimensions.
						int canvasWidth = sketchView.getCanvasWidth();
						int canvasHeight = sketchView.getCanvasHeight();
						
						// This is a message from the other user
						JSONObject data = new JSONObject((String) extras.get("data"));
						if(data.has("seg")) {
							// We got a message of a sketch segment
							String encodedSegBase64 = data.getString("seg");							
							// The segment is Base64-encoded UTF-8 JSON nested inside the outer
							// JSON message, so it is decoded in two layers.
							byte[] segmentData = Base64.decode(encodedSegBase64, Base64.DEFAULT);
							String segmentStringUTFData = new String(segmentData, "UTF-8");
							JSONObject segment = new JSONObject(segmentStringUTFData);
							
							int brushColor = Color.RED;
							if(segment.has("c")) {
								JSONArray colorComponents = segment.getJSONArray("c");
								// Order appears to be red green blue alpha
								double red = colorComponents.getDouble(0);
								// Each component is a 0..1 fraction scaled and truncated, e.g. 0.5
								// * 255.0 = 127.5 becomes 127; a segment without "c" is drawn in
								// red.
								int redInt = (int)(red * 255.0);
								double green = colorComponents.getDouble(1);
								int greenInt = (int)(green * 255.0);
								double blue = colorComponents.getDouble(2);
								int blueInt = (int)(blue * 255.0);
								double alpha = colorComponents.getDouble(3);
								int alphaInt = (int)(alpha * 255.0);
								
								brushColor = Color.argb(alphaInt, redInt, greenInt, blueInt);
							}

							// The spec as it currently stands is that things are drawn into a virtual space
							// of 320x356. All segments or points or whatever follow that.
							float brushSize = SketchView.SKETCH_BRUSH_MEDIUM;
							if(segment.has("s")) {
								// getInt truncates a fractional size, e.g. 4.7 becomes 4; without
								// "s" the medium brush is used.
								brushSize = (float)segment.getInt("s");
							}
							
							if(segment.has("p")) {
								// There are some points!
								JSONArray points = segment.getJSONArray("p");
								// Capacity is only a sizing hint; one step is added per valid
								// point.
								ArrayList<JulietCanvas.SquiggleStep> segmentSteps = new ArrayList<JulietCanvas.SquiggleStep>(points.length() * 2);
								for(int i = 0; i < points.length(); i++) {
									String point = points.getString(i);
									byte[] pointBytes = Base64.decode(point, Base64.DEFAULT);
									// Only 24-byte points are used; others are logged and skipped,
									// and the rest of the segment is still drawn.
									if(pointBytes.length == 24) {
										// It's a valid point. Now let's get the coordinates.
										ByteBuffer xBytes = ByteBuffer.wrap(pointBytes, 8, 4);
										
										ByteBuffer yBytes = ByteBuffer.wrap(pointBytes, 12, 4);
										
										// ByteBuffer reads big-endian, so reverseBytes turns bytes
										// 8–11 and 12–15 into little-endian IEEE floats for x and
										// y.
										int xInt = xBytes.getInt();
										int yInt = yBytes.getInt();
										
										xInt = Integer.reverseBytes(xInt);
										yInt = Integer.reverseBytes(yInt);
										
										float x = Float.intBitsToFloat(xInt);
										float y = Float.intBitsToFloat(yInt);

										// Normalize the point to our own canvas.
										// Multiply by our size and divide by the size we were expecting it
										// to be drawn in.
										x = (float)(x * canvasWidth / 320.0);
										// For example, on a 640x712 canvas, a point at (160, 178)
										// becomes (320, 356).
										y = (float)(y * canvasHeight / 356.0);
										
										JulietCanvas.SquiggleStep step = new JulietCanvas.SquiggleStep(
												0,
												x, y);
										segmentSteps.add(step);										
									} else {
										// Not a valid point.
										Trace.d("LiveSketch", "The segment does not have the expected number of bytes " + pointBytes.length);
									}
								}
								
								// Drawn even when every point was rejected, in which case an empty
								// array is passed.
								sketchView.drawSegmentSteps(segmentSteps.toArray(new JulietCanvas.SquiggleStep[0]),
										brushSize, brushColor);
							}							
						} else if(data.has("clear")) {
							// A message with "clear" and no "seg" wipes the local canvas.
							sketchView.clearCanvas();
						}
					} catch (Exception e) {
						// Any parse or decode failure drops only this message; the receiver stays
						// registered.
						e.printStackTrace();
					}
				}
			}
		}
	}
    
}
