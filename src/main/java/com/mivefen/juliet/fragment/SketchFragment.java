/*
 * Hosts a SketchView and turns its outcomes into the hosting activity's result. A finished sketch
 * is returned as RESULT_OK with the canvas's data URI. Cancelling finishes the activity, first
 * asking for confirmation when the canvas has content. The fragment registers itself as the view's
 * delegate in onCreateView, so the delegate callbacks and menu handlers depend on sketchView
 * having been set there. A timed analytics event spans each resume-to-pause interval, and the
 * canvas is destroyed in onDestroy.
 */
package com.mivefen.juliet.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.view.JulietCanvas;
import com.mivefen.juliet.view.SketchView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.json.JSONObject;

public class SketchFragment extends BaseFragment implements
		SketchView.Delegate {

	private SketchView sketchView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.sketch,
				container, false);

        // Without this call the framework never invokes onCreateOptionsMenu or
        // onOptionsItemSelected, so the home and send items would do nothing.
        setHasOptionsMenu(true);

		sketchView = (SketchView)rootView.findViewById(R.id.sketchView);
		sketchView.setDelegate(this);

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		Analytics.startTimedEvent("SKETCH_START");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the timed event opened in onResume and then logs a separate finish event, so
		// every pause records one duration and one finish.
		Analytics.endTimedEvent("SKETCH_START");
		Analytics.logEvent("SKETCH_FINISH");
	}

	@Override
	public void onDestroy() {
		// sketchView is only assigned in onCreateView, so it can still be null here if no view was
		// ever created.
		if (sketchView != null) {
			sketchView.destroyCanvas();
		}

		super.onDestroy();
	}

	// SketchView delegate methods

	@Override
	public void sketchViewCancelled() {
		// Cancellation coming from the view finishes without the confirmation that cancelSketch
		// shows, and no result is set.
		getSupportActivity().finish();
	}

	@Override
	public void sketchViewHasSegment(JSONObject segment) {

	}

	@Override
	public void sketchViewHasSketch(JulietCanvas canvas) {
		Intent intent = new Intent();
		// The result intent carries only the canvas's data URI; the caller reads it through
		// getData().
		intent.setData(canvas.getDataUri());
		getSupportActivity().setResult(Activity.RESULT_OK, intent);
		getSupportActivity().finish();
	}

	public void cancelSketch() {
		JulietCanvas canvas = sketchView.getCanvas();
        // An empty canvas is closed at once. Otherwise "yes" finishes the activity and "no" only
        // dismisses the dialog, so the drawing is kept.
        if (!canvas.isEmpty()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());

            builder.setTitle(R.string.sketch_cancel_dialog_title);
            builder.setMessage(R.string.sketch_cancel_dialog_message);

            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            getSupportActivity().finish();
                        }
                    });

            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            getSupportActivity().finish();
        }
	}

    /* Action bar */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.sketch_menu, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shouldContinue = false;

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                // The up/home button goes through cancelSketch, so a non-empty drawing is never
                // discarded without a prompt.
                cancelSketch();
                shouldContinue = true;
                break;

            case R.id.send_item:
                sketchView.submitSketch();
                shouldContinue = true;
                break;

            default:
                shouldContinue = super.onOptionsItemSelected(item);
                break;
        }

        return shouldContinue;
    }
}
