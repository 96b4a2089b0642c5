/*
 * Photo picker screen that hosts ImageSelectFragment and decides where a chosen image goes. Extras
 * from the launching intent are passed to the fragment and also read here: a supplied next intent
 * receives the image, preventImageProcessing closes the picker without a result, and otherwise the
 * image is sent to CameraActivity. Results coming back are first offered to the active Facebook
 * session; anything it does not handle closes this screen, passing on only RESULT_OK and its data.
 */
package com.mivefen.juliet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.mivefen.juliet.JulietImageSelectDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.fragment.ImageSelectFragment;

import org.holoeverywhere.widget.FrameLayout;

public class ImageSelectActivity extends BaseActivity implements JulietImageSelectDelegate {

    /**
     * Extra keys callers use to configure this screen; only the last two are read here, while the
     * whole bundle is also handed to the fragment and to CameraActivity.
     */
    public static final String EXTRA_STICKER_PACK_ID = "stickerPackID";
    public static final String EXTRA_SHARE = "share";
    public static final String EXTRA_PREVENT_IMAGE_PROCESSING = "preventImageProcessing";
    public static final String EXTRA_NEXT_INTENT = "nextIntent";

    /**
     * Request code for the follow-up screens; onActivityResult does not check it.
     */
    private final int IMAGE_CHANGE = 1;
    private FrameLayout momentsListLayout;
    private Bundle bundle = null;
    private boolean preventImageProcessing = false;
    private Intent nextIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in, R.anim.fade_down);

        setContentView(R.layout.moments);
        momentsListLayout = (FrameLayout)findViewById(R.id.moments_list_layout);

        bundle = getIntent().getExtras();
        if (bundle != null) {
            preventImageProcessing = bundle.getBoolean(EXTRA_PREVENT_IMAGE_PROCESSING, false);
            // Parcelled Intent that, when present, receives the chosen image instead of
            // CameraActivity.
            nextIntent = bundle.getParcelable(EXTRA_NEXT_INTENT);
        }

        ImageSelectFragment momentsFragment;
        if (savedInstanceState == null) {
            momentsFragment = new ImageSelectFragment();
            momentsFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().add(momentsListLayout.getId(), momentsFragment).commit();
        } else {
            // On recreation the restored fragment is reused and only its delegate is reattached
            // below.
            momentsFragment = (ImageSelectFragment)getSupportFragmentManager().findFragmentById(momentsListLayout.getId());
        }

        momentsFragment.setDelegate(this);
        getSupportActionBar().setTitle(R.string.select_photo);
    }

    @Override
    public void finish() {
        super.customFinish();
        overridePendingTransition(R.anim.fade_up, R.anim.right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void imageSelectDidSelectImage(String uri) {
        if(nextIntent != null) {
            // The chosen image is passed as "itemID" on the caller's intent and launched for a
            // result that comes back through onActivityResult.
            nextIntent.putExtra("itemID", uri);
            customStartActivityForResult(nextIntent, IMAGE_CHANGE);
        }else if(preventImageProcessing) {
            // Finishes without calling setResult, so the caller gets RESULT_CANCELED unless a
            // result was set earlier.
            finish();
        } else {
            Intent intent = new Intent();
            if (bundle != null) {
                // The original extras are copied forward, so CameraActivity sees the same options
                // this screen was launched with.
                intent.putExtras(bundle);
            }
            // The selected uri is mapped through MediaHelper to the file uri used for the profile
            // picture and passed as a parsed Uri under "photoUri".
            Uri photoUri = Uri.parse(MediaHelper.getFileUriForUserProfilePicture(this, uri));
            intent.putExtra("photoUri", photoUri);
            intent.setClass(this, CameraActivity.class);
            customStartActivityForResult(intent, IMAGE_CHANGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Trace.d("ImageSelect", "onActivityResult "+requestCode+", "+resultCode+", "+data);
        boolean handled = false;
        Session session = Session.getActiveSession();
        if (session != null) {
            // The Facebook session gets the first chance at the result; when it returns true this
            // activity stays open.
            handled = session.onActivityResult(this, requestCode, resultCode, data);
        }
        // Replaces the base class handling entirely: every unhandled result finishes this screen,
        // and only RESULT_OK is copied into its own result along with the data.
        if (!handled) {
            if (resultCode == RESULT_OK) {
                setResult(resultCode, data);
            }
            finish();
        }
    }
}
