/*
 * Hosts the moments list fragment and acts as its delegate, opening the selected item. Images open
 * in an ImageFragment when the layout has a content area, or in ImageActivity otherwise. Videos
 * open JulietVideoActivity. Audio items are played or paused through JulietAudioManager using a
 * file in the app's files directory named by the item id.
 */
package com.mivefen.juliet;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.fragment.ImageFragment;
import com.mivefen.juliet.fragment.MomentsFragment;

import java.io.File;

public class MomentsActivity extends BaseActivity implements JulietMomentsDelegate {
	
	private RelativeLayout momentsListLayout;
	private RelativeLayout contentLayout;
	private ImageFragment imageFragment;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// A ColorDrawable of 0 is fully transparent.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
        overridePendingTransition(R.anim.right_in, R.anim.fade_down);
        setContentView(R.layout.moments);
        momentsListLayout = (RelativeLayout) findViewById(R.id.moments_list_layout);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        MomentsFragment momentsFragment;
        
        // After recreation the restored fragment is looked up instead of added again, so two lists
        // are never stacked.
        if (savedInstanceState == null) {
            momentsFragment = new MomentsFragment();
            getSupportFragmentManager().beginTransaction().add(momentsListLayout.getId(), momentsFragment).commit();
        } else {
        	momentsFragment = (MomentsFragment) getSupportFragmentManager().findFragmentById(momentsListLayout.getId());
        }
        // Set on both paths because a recreated activity is a new instance the fragment must
        // report to.
        momentsFragment.setDelegate(this);
        
        getSupportActionBar().setTitle(R.string.moments);
    }

	@Override
    public void finish() {
		customFinish();
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case android.R.id.home: //Home icon was tapped
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	public void momentsDidSelectImage(String itemID) {
		Bundle bundle = new Bundle();
		bundle.putString("itemID", itemID);
		
		// contentLayout is null when the inflated layout has no content area, which sends image
		// selection to a separate activity.
		if (contentLayout != null) {
			// The previous image fragment is removed first so only one is shown at a time.
			if (imageFragment != null) getSupportFragmentManager().beginTransaction().remove(imageFragment).commit();
			imageFragment = new ImageFragment();
			imageFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(contentLayout.getId(), imageFragment).commit();
		} else {
			Intent intent = new Intent(this, ImageActivity.class);
			intent.putExtra("itemID", itemID);
			customStartActivity(intent);
		}
	}
	
	@Override
	public void momentsDidSelectVideo(String itemID) {
		Intent intent = new Intent(this, JulietVideoActivity.class);
		intent.putExtra("itemID", itemID);
		customStartActivity(intent);
	}

	@Override
	public void momentsDidSelectAudio(String itemID) {
		File dir = getFilesDir();
		// The audio file is expected directly in the files directory under the item id.
		String audioFilePath = dir.getAbsolutePath() + File.separator + itemID;
		
		JulietAudioManagerDelegate delegate = new JulietAudioManagerDelegate() {
			@Override
			public void audioDidStart(int duration) {
				Trace.d("MM", "Audio did start " + duration);
			}

			@Override
			public void audioDidError() {
				Trace.d("MM", "Audio did error");
			}

			@Override
			public void audioDidEnd() {
				Trace.d("MM", "Audio did end");
			}

			@Override
			public void audioDidChangeProgress(int seconds) {
				Trace.d("MM", "Audio progressed to " + seconds);
			}
		};
		
		// Selecting the audio that is already managed pauses it; any other file replaces the
		// current one and starts playing, with a delegate that only logs.
		if (!JulietAudioManager.isThisAudioBeingManaged(audioFilePath)) {
			JulietAudioManager.setAudioFile(audioFilePath);
			JulietAudioManager.setDelegate(delegate); 
			JulietAudioManager.playAudio();
		} else {
			JulietAudioManager.pauseAudio();
		}
	}
}
