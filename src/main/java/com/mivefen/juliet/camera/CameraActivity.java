/*
 * Hosts a CameraFragment built from the launching intent's extras and turns its one
 * pictureTakenAndEdited callback into this activity's result, then closes. A non-null descriptor
 * gives RESULT_OK with the descriptor attached, and null gives RESULT_CANCELED. Activity results
 * and back presses are passed to the fragment, so the fragment controls leaving the screen by
 * back.
 */
package com.mivefen.juliet.camera;

import android.content.Intent;
import android.os.Bundle;

import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.core.Trace;

public class CameraActivity extends BaseActivity
{
    ///////////////////////////////////////////////////////////////////////////
    // Static Members
    ///////////////////////////////////////////////////////////////////////////

    public static final String EXTRA_PICTURE_SHOW_SECRET = "pictureShowSecret";
    public static final String EXTRA_PICTURE_SHOW_TUTORIAL = "pictureShowTutorial";
    /**
     * Key under which the finished picture's descriptor is returned to the caller.
     */
    public static final String EXTRA_PICTURE_DESCRIPTOR = "pictureDescriptor";
    public static final String EXTRA_OPEN_FRONT_CAMERA = "openFrontCamera";

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    private CameraFragment cameraFragment;

    ///////////////////////////////////////////////////////////////////////////
    // Overridden Activity Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built before the branch below so the same listener can be attached to both a new and a
        // restored fragment.
        CameraListener cameraListener = new CameraListener()
        {
            @Override
            public void pictureTakenAndEdited(PictureDescriptor pictureDescriptor)
            {
                if (pictureDescriptor != null)
                {
                    Trace.v(null,
                            "pictureTakenAndEdited." +
                                    "\n    Path: " + pictureDescriptor.getPath() +
                                    "\n    Width: " + pictureDescriptor.getWidth() +
                                    "\n    Height: " + pictureDescriptor.getHeight() +
                                    "\n    Secret: " + pictureDescriptor.isSecret() +
                                    "\n    Destruct: " + pictureDescriptor.isDestructEnabled() +
                                    "\n    Destruct Time: " + pictureDescriptor.getDestructTimeLimit()
                    );

                    // The result intent is the launching intent itself with the descriptor added,
                    // so the caller also gets back the extras it sent.
                    setResult(RESULT_OK, getIntent().putExtra(EXTRA_PICTURE_DESCRIPTOR, pictureDescriptor));

                }
                else
                {
                    Trace.v(null, "pictureTakenAndEdited error.");
                    setResult(RESULT_CANCELED);
                }

                // Reached in both branches, so the screen closes after any outcome.
                finish();
            }
        };

        // Intent extras become the fragment's arguments only on first creation. A restored
        // fragment keeps the arguments it was given then.
        if (savedInstanceState == null)
        {
            Bundle args = getIntent().getExtras();

            cameraFragment = new CameraFragment();
            cameraFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, cameraFragment).commit();
        }
        else
        {
            cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        // Re-attached on every creation because the restored fragment holds no listener for this
        // new activity.
        cameraFragment.setCameraListener(cameraListener);
    }

    @Override
    public void finish()
    {
        customFinish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The fragment sees the result before the base class handles it.
        cameraFragment.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * super.onBackPressed is not called, so back does nothing here unless the fragment acts on it.
     */
    @Override
    public void onBackPressed()
    {
        // Send to the fragment.
        cameraFragment.onBackPressed();
    }

}
