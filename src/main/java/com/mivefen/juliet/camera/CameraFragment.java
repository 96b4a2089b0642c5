/*
 * Runs the in-app camera screen: a live CameraView preview, capture or gallery pick, then a
 * preview where the user can rotate the photo, pick a filter from a strip of thumbnails and set
 * secret or self-destruct options before confirming. A captured JPEG is written to photoFilePath,
 * decoded by showPhotoInPreview into a downsampled, upright originalBitmap, and that temporary
 * file is deleted again. Filters render into bufferBitmap from originalBitmap, and thumbnails are
 * rendered from originalBitmapSmall. On confirm, whichever of bufferBitmap or originalBitmap is
 * current is written back to photoFilePath and the PictureDescriptor goes to the CameraListener.
 * OrientationListener keeps currentIconOrientation up to date, and both capture rotation and icon
 * animations read it.
 */
package com.mivefen.juliet.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.camera.filter.CameraFilter;
import com.mivefen.juliet.camera.filter.CandlelightFilter;
import com.mivefen.juliet.camera.filter.EndlessLoveFilter;
import com.mivefen.juliet.camera.filter.HeartbeatFilter;
import com.mivefen.juliet.camera.filter.LovesickFilter;
import com.mivefen.juliet.camera.filter.NormalFilter;
import com.mivefen.juliet.camera.filter.PuppyloveFilter;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.fragment.BaseFragment;
import com.mivefen.juliet.fragment.TutorialSelfieCameraFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Switch;
import org.holoeverywhere.widget.TextView;
import org.json.JSONObject;

/**
 * Serves as its own click listener for every button, as the JPEG callback passed to
 * CameraView.takePicture, as the CameraView listener for cameraReady and cameraException, and as
 * the delegate of the tutorial fragment.
 */
public class CameraFragment extends BaseFragment implements View.OnClickListener, Camera.PictureCallback, CameraView.Listener, TutorialSelfieCameraFragment.TutorialSelfieCameraFragmentDelegate {
  
  private static final boolean DEBUG = true;
  
  /**
   * Argument keys read in onCreateView. The secret flag defaults to true and the others to false.
   * A photo URI skips the camera and opens the preview directly.
   */
  public static final String EXTRA_PICTURE_SHOW_SECRET = "pictureShowSecret";
  public static final String EXTRA_PICTURE_SHOW_TUTORIAL = "pictureShowTutorial";
  public static final String EXTRA_OPEN_FRONT_CAMERA = "openFrontCamera";
  public static final String EXTRA_EXTERNAL_PHOTO_URI = "photoUri";
  public static final String EXTRA_SHOULD_CLOSE_IF_REJECTED = "closeIfRejected";
  
  /**
   * Matched in onActivityResult to recognise the gallery chooser started from onClick.
   */
  private final static int REQUEST_CODE_SELECT_PICTURE = 1;
  
  private View layoutContent;
  private CameraView cameraView;
  private ImageButton buttonFlash;
  private ImageButton buttonSwitchCamera;
  private View cameraPreviewTopMask;
  private View layoutCameraPreview;
  private RelativeLayout layoutPhotoPreview;
  private ImageView photoPreview;
  private ImageView filterHelp;
  private View photoPreviewShadowDown, photoPreviewShadowUp;
  
  private View layoutBackgroundPhotoSecret;
  private View layoutPhotoSecret;
  
  private View photoCaptureBar;
  private View photoPreviewBar;
  
  private HorizontalScrollView bottomAdditionalBar;
  private LinearLayout bottomAdditionalBarContent;
  
  private ImageButton buttonSecret;
  private ImageButton buttonSecretPhotoPreview;
  private ImageButton buttonReject;
  private ImageButton buttonRotate;
  private ImageButton buttonFilters;
  private ImageButton buttonConfirm;
  private RelativeLayout buttonPhoto;
  private ImageView buttonPhotoIcon;
  private ImageButton buttonGallery;
  private View buttonCircle;
  private AnimatorSet buttonCircleAnimatorSet;
  
  /**
   * Filtered copy of originalBitmap, the same size. It is created on the first filter tap or
   * rotation. On confirm it is written in preference to originalBitmap, so once created the
   * filtered image is what gets saved.
   */
  private Bitmap bufferBitmap;  
  /**
   * Decoded, rotated, downsampled picture. It is the unfiltered source for filters and rotation
   * and supplies the width and height in the descriptor. It is recycled on reject and destroy.
   */
  private Bitmap originalBitmap;
  /**
   * Centre square of originalBitmap scaled to filterSmallWidth dp. Every thumbnail in the filter
   * strip is rendered from it.
   */
  private Bitmap originalBitmapSmall;
  
  private CameraListener cameraListener;
  /**
   * Collects path, size, format, filter metadata and secret or destruct settings across the whole
   * edit. The same instance is handed to the listener on confirm.
   */
  private PictureDescriptor pictureDescriptor = new PictureDescriptor();
  private ArrayList<CameraFilter> filters = new ArrayList<>();
  /**
   * Thumbnail side in dp, multiplied by screen density wherever it is used. For example, 60 at
   * density 2.0 gives 120 px.
   */
  private int filterSmallWidth = 60;
  /**
   * Index into filters, where 0 is NormalFilter. It also selects the matching child of
   * bottomAdditionalBarContent, because thumbnails are added in filters order.
   */
  private int filterIndex = 0;
  
  /**
   * Preview height when the picture is shown at the content width, and the height it would have
   * turned sideways. Both are computed in updatePreviewShadow and reused by the orientation
   * animation.
   */
  private int pictureHeightLandscape;
  private int pictureHeightPortrait;
  
  /**
   * Target of both writes: the raw capture in onPictureTaken and the edited JPEG on confirm.
   */
  private String photoFilePath;
  private boolean isFiltersShowing = false;
  /**
   * Always one of 0, 90, 180 or 270, set by OrientationListener. It drives icon rotation, capture
   * orientation and preview scaling.
   */
  private int currentIconOrientation = 0;
  /**
   * Scale currently applied to photoPreview, used as the start value of the next orientation
   * animation.
   */
  private float currentPhotoScale = 1;
  private OrientationEventListener orientationListener;
  /**
   * Debounces orientation changes: pending icon animations are removed before a new one is posted.
   */
  private Handler orientationAnimationHandler = new Handler();
  /**
   * Set when the fragment was opened with a photo URI. Back and reject then finish the activity
   * instead of returning to the camera.
   */
  private boolean isExternalPicture;
  private boolean shouldCloseIfRejected = false;
  /**
   * False when the device reports no cameras. In that case the gallery is opened at once and
   * preview sizing uses layoutContent instead of cameraView.
   */
  private boolean isCameraAvailable = true;
  
  private AlertDialog errorDialog;
  private View fragmentView = null;
  private boolean _isTutorial = false;
  private TutorialSelfieCameraFragment tutorialFragment ;
  boolean _isTutorialShowing = false;
  
  /**
   * Types accepted by generateOutputMediaFilePath, selecting the .jpg or .mp4 extension.
   */
  private final static int MEDIA_TYPE_IMAGE = 1;
  private final static int MEDIA_TYPE_VIDEO = 2;
  
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    org.holoeverywhere.app.Activity activity = this.getSupportActivity();
    
    // The output path from MediaStore.EXTRA_OUTPUT takes priority. Otherwise a timestamped path is
    // generated.
    Bundle extras = getArguments();
    if (extras != null && extras.containsKey(MediaStore.EXTRA_OUTPUT)) {
      photoFilePath = extras.getString(MediaStore.EXTRA_OUTPUT);
    }
    if (photoFilePath == null) {
      photoFilePath = generateOutputMediaFilePath(MEDIA_TYPE_IMAGE);
    }
    // The parent folder is everything before the last separator, so the path must contain one.
    File path = new File(photoFilePath.substring(0, photoFilePath.lastIndexOf(File.separatorChar)));
    if (!path.exists()) {
      // If the folder cannot be created, a closing error dialog is shown, but the view is still
      // built and returned.
      if (!path.mkdirs()) {
        Trace.v(null, "Error accesing the folder: " + path.getAbsolutePath());
        showErrorDialog(getString(R.string.camera_capture_error_no_space), true);
        Analytics.logHandledException(new Exception("Error accesing the folder path: " + path.getAbsolutePath()));
      }
    }
    
    boolean pictureShowSecret = true;
    if (extras != null) {
      pictureShowSecret = extras.getBoolean(EXTRA_PICTURE_SHOW_SECRET, true);
    }
    
    // Tutorial mode forces the front camera, disables most controls and later shows the tutorial
    // overlay and pulsing confirm circle.
    _isTutorial  = extras != null? extras.getBoolean(EXTRA_PICTURE_SHOW_TUTORIAL,false) : false;
    
    Trace.d("Camera", "Experiment show tutorial " + _isTutorial);
    
    View v = inflater.inflate(R.layout.camera);
        
    layoutContent = v.findViewById(R.id.layoutContent);
    cameraView = (CameraView) v.findViewById(R.id.cameraView);
    // With no camera the preview is hidden, and the gallery click further down opens the picker
    // straight away.
    isCameraAvailable = cameraView.getNumberOfCameras() > 0;
    if (isCameraAvailable) {
      cameraView.setListener(this);
      // Camera.CameraInfo exists from API 9, so the front-camera request is only honoured from
      // Gingerbread on.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD 
              && extras != null && extras.getBoolean(EXTRA_OPEN_FRONT_CAMERA, false)) {
        cameraView.setCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
      }
    } else {
      cameraView.setVisibility(View.GONE);
    }
    
    buttonFlash = (ImageButton) v.findViewById(R.id.buttonFlash);
    buttonFlash.setOnClickListener(this);
    buttonSwitchCamera = (ImageButton) v.findViewById(R.id.buttonSwitchCamera);
    buttonSwitchCamera.setOnClickListener(this);
    // Below Ice Cream Sandwich a mask covers the preview until cameraReady or a decoded photo
    // hides it.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      cameraPreviewTopMask = v.findViewById(R.id.cameraPreviewTopMask);
      cameraPreviewTopMask.setVisibility(View.VISIBLE);
    }
    
    layoutBackgroundPhotoSecret = v.findViewById(R.id.layoutBackgroundPhotoSecret);
    layoutPhotoSecret = v.findViewById(R.id.layoutPhotoSecret);
    
    layoutCameraPreview = v.findViewById(R.id.layoutCameraPreview);
    photoCaptureBar = v.findViewById(R.id.photoCaptureBar);
    
    buttonGallery = (ImageButton) photoCaptureBar.findViewById(R.id.buttonGallery);
    buttonGallery.setOnClickListener(this);
    buttonPhoto = (RelativeLayout) photoCaptureBar.findViewById(R.id.buttonPhoto);
    buttonPhoto.setOnClickListener(this);
    buttonPhotoIcon = (ImageView) photoCaptureBar.findViewById(R.id.buttonPhotoIcon);
    buttonSecret = (ImageButton) v.findViewById(R.id.buttonSecret);
    buttonSecret.setOnClickListener(this);
    buttonSecret.setVisibility(pictureShowSecret ? View.VISIBLE : View.INVISIBLE);
    
    layoutPhotoPreview = (RelativeLayout) v.findViewById(R.id.layoutPhotoPreview);
    photoPreview = (ImageView) v.findViewById(R.id.photoPreview);
    photoPreviewShadowUp = v.findViewById(R.id.photoPreviewShadowUp);
    photoPreviewShadowDown = v.findViewById(R.id.photoPreviewShadowDown);
    photoPreviewBar = v.findViewById(R.id.photoPreviewBar);
    buttonReject = (ImageButton) photoPreviewBar.findViewById(R.id.buttonReject);
    buttonReject.setOnClickListener(this);
    buttonRotate = (ImageButton) photoPreviewBar.findViewById(R.id.buttonRotate);
    buttonRotate.setOnClickListener(this);
    buttonSecretPhotoPreview = (ImageButton) photoPreviewBar.findViewById(R.id.buttonSecretPhotoPreview);
    buttonSecretPhotoPreview.setOnClickListener(this);
    buttonSecretPhotoPreview.setVisibility(pictureShowSecret ? View.VISIBLE : View.GONE);
    buttonFilters = (ImageButton) photoPreviewBar.findViewById(R.id.buttonFilters);
    buttonFilters.setOnClickListener(this);
    buttonConfirm = (ImageButton) photoPreviewBar.findViewById(R.id.buttonConfirm);
    buttonConfirm.setOnClickListener(this);
    
    buttonCircle = v.findViewById(R.id.buttonCircle);
    
    filterHelp = (ImageView) layoutPhotoPreview.findViewById(R.id.filterHelp);
    // A tutorial fragment already in the manager is reused and given this delegate. In that case
    // showTutorial is not called below.
    tutorialFragment = (TutorialSelfieCameraFragment) this.getFragmentManager().findFragmentById(R.id.tutorialFragment);
    if (tutorialFragment != null)
      tutorialFragment.setDelegate(this);
    
   bottomAdditionalBar = (HorizontalScrollView) v.findViewById(R.id.bottomAdditionalBar);
   bottomAdditionalBarContent = (LinearLayout) bottomAdditionalBar.findViewById(R.id.bottomAdditionalBarContent);
   // Switching needs at least two cameras. INVISIBLE keeps the button's space in the layout.
   if (cameraView.getNumberOfCameras() > 1) {
     buttonSwitchCamera.setVisibility(View.VISIBLE);
   } else {
     buttonSwitchCamera.setVisibility(View.INVISIBLE);
   }
    
    // The list is cleared so a recreated view does not duplicate entries. Position 0 must stay
    // NormalFilter, because showFiltersSetup labels index 0 with the normal-filter string.
    filters.clear();
    filters.add(new NormalFilter());
    filters.add(new CandlelightFilter());
    filters.add(new PuppyloveFilter());
    filters.add(new HeartbeatFilter());
    filters.add(new LovesickFilter());
    filters.add(new EndlessLoveFilter(this.getSupportActivity()));
    
    // Enabled only between onResume and onPause.
    orientationListener = new OrientationListener(activity);
    
    if (extras != null && extras.containsKey(EXTRA_SHOULD_CLOSE_IF_REJECTED)) {
      shouldCloseIfRejected = extras.getBoolean(EXTRA_SHOULD_CLOSE_IF_REJECTED);
    }
    
    // The URI is normalised first. Decoding is posted to cameraView so it runs after onCreateView
    // returns and the views are in place, since showPhotoInPreview reads their sizes.
    if (extras != null && extras.containsKey(EXTRA_EXTERNAL_PHOTO_URI)) {
      isExternalPicture = true;
      Uri fixedUri = fixExternalUri(this.getSupportActivity(), (Uri)extras.get(EXTRA_EXTERNAL_PHOTO_URI));
      Trace.v(null, "Picture was selected. Original Uri: " + extras.get(EXTRA_EXTERNAL_PHOTO_URI) + " Fixed Uri: " + fixedUri);
      final Uri photoUri = fixedUri;
      layoutPhotoPreview.setVisibility(View.VISIBLE);
      cameraView.post(new Runnable() {
        @Override
        public void run() {
          showPhotoInPreview(photoUri, true);
          cameraView.stopPreview();
        }
      });
      photoCaptureBar.setVisibility(View.GONE);
      photoPreviewBar.setVisibility(View.VISIBLE);
    }
    // No camera and no supplied picture: the gallery tap is simulated, and cancelling the picker
    // then finishes the activity in onActivityResult.
    if (!isCameraAvailable && !isExternalPicture) {
      onClick(buttonGallery);
    }
    
    // Also applied when a front camera was already requested. The disabled buttons are kept
    // disabled by rejectPicture and cameraReady while in tutorial mode.
    if (_isTutorial) {
      cameraView.setCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
      buttonGallery.setEnabled(false);
      buttonSecret.setEnabled(false);
      buttonSwitchCamera.setEnabled(false);
    }
    
    fragmentView = v;
    // Only a fresh tutorial is created here. A tutorial fragment restored by the manager was
    // already wired up above.
    if (_isTutorial && tutorialFragment == null) {
      showTutorial();
    }
    return v;
  }
  
  @Override
  public void tutorialSelfieCameraDidCancel() {
  }
  
  public void showTutorial()
  {       
    // The container is made visible at once, but the fragment is added after 1000 ms. Any
    // exception from the commit is printed and dropped.
    tutorialFragment = new TutorialSelfieCameraFragment();
    Bundle bundle = new Bundle();
    tutorialFragment.setArguments(bundle);
    tutorialFragment.setDelegate(this);
    
    View v = fragmentView.findViewById(R.id.tutorialFragment);
    if (v != null) 
      v.setVisibility(View.VISIBLE);
      
    GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable(){
        @Override public void run() {
          if (tutorialFragment != null) {
            try {
              getSupportFragmentManager().beginTransaction().add(R.id.tutorialFragment,tutorialFragment).addToBackStack(null).commit();
            } catch (Exception e) {
              e.printStackTrace();
            } 
            
          }
        }
      }, 1000);
      _isTutorialShowing = true;
  }  
  
  @Override
  public void onResume() {
    super.onResume();
    // Orientation events are only wanted while the screen is in the foreground.
    orientationListener.enable();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    orientationListener.disable();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Index and both large bitmaps are reset so nothing refers to recycled pixels. The preview
    // drawable is cleared too.
    filterIndex = 0;
    if (originalBitmap != null) originalBitmap.recycle();
    if (bufferBitmap != null) bufferBitmap.recycle();
    originalBitmap = null;
    bufferBitmap = null;
    photoPreview.setImageDrawable(null);
    if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
  }
  
  /**
   * Leaves the screen when there is no preview to go back from, or when the picture came from the
   * caller. Otherwise the preview is discarded and the live camera returns.
   */
  public void onBackPressed() {
    if (isExternalPicture || layoutPhotoPreview.getVisibility() != View.VISIBLE) {
      org.holoeverywhere.app.Activity activity = this.getSupportActivity();
      activity.finish();
      // moveTaskToBack also sends the task to the background after finishing.
      if (shouldCloseIfRejected) {
        activity.moveTaskToBack(true);
      }
    } else {
      rejectPicture();
    }
  }

  /**
   * Handles the gallery chooser result. Whatever the result, the capture controls that onClick
   * disabled before launching the chooser are re-enabled at the end.
   */
  @Override    
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode == Activity.RESULT_OK) {
        ((BaseActivity)this.getSupportActivity()).grantPasscodeAccess();
        if (requestCode == REQUEST_CODE_SELECT_PICTURE) {
          // A picked URI follows the same path as EXTRA_EXTERNAL_PHOTO_URI: normalise it, show the
          // preview layout, then decode on a posted runnable with fromGallery true so no capture
          // rotation is applied.
          if (data != null && data.getData() != null) {
            Uri uri = fixExternalUri(this.getSupportActivity(), data.getData());
            Trace.v(null, "Picture was selected. Original Uri: " + data.getData() + " Fixed Uri: " + uri);
            final Uri photoUri = uri;
            layoutPhotoPreview.setVisibility(View.VISIBLE);
            cameraView.post(new Runnable() {
              @Override
              public void run() {
                showPhotoInPreview(photoUri, true);
                cameraView.stopPreview();
              }
            });
            photoCaptureBar.setVisibility(View.GONE);
            photoPreviewBar.setVisibility(View.VISIBLE);
            buttonReject.setEnabled(true);
            buttonConfirm.setEnabled(true);
          } else {
            // A successful result without data shows a non-closing error and returns to the live
            // camera.
            Trace.v(null, "Error loading picture after selected: " + data);
            Analytics.logHandledException(new Exception("Error loading picture from gallery: " + data));
            showErrorDialog(getString(R.string.camera_gallery_error), false);
            rejectPicture();
          }
        }
      } else if (resultCode == Activity.RESULT_CANCELED) {
        // Cancelling the picker only closes the screen when there is no camera to fall back to.
        if (requestCode == REQUEST_CODE_SELECT_PICTURE && !isCameraAvailable) {
          ((BaseActivity)this.getSupportActivity()).customFinish();
        }
      }
      buttonFlash.setEnabled(true);
      buttonSwitchCamera.setEnabled(true);
      buttonSecret.setEnabled(true);
      buttonPhoto.setEnabled(true);
      buttonPhotoIcon.setEnabled(true);
      buttonGallery.setEnabled(true);
  }
  
  public void setCameraListener(CameraListener cl) {
    cameraListener = cl;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    
    // Handled outside the else-if chain. buttonRotate matches none of the later ids, so only the
    // rotation runs.
    if (id == R.id.buttonRotate)  rotatePreview();
    if (id == R.id.buttonSecret || id == R.id.buttonSecretPhotoPreview) {
      toggleSecretSetup();
    } else if (id == R.id.buttonPhoto) {
        // The enabled check, together with disabling every capture control, stops double taps from
        // starting a second capture before onPictureTaken re-enables things.
        if (buttonPhoto.isEnabled()) {
          buttonFlash.setEnabled(false);
          buttonSwitchCamera.setEnabled(false);
          buttonSecret.setEnabled(false);
          buttonPhoto.setEnabled(false);
          buttonPhotoIcon.setEnabled(false);
          buttonGallery.setEnabled(false);
          hideSecretSetup();
          // Only the JPEG callback is set, so onPictureTaken receives compressed bytes.
          cameraView.takePicture(null, null, this);
        }
    } else if (id == R.id.buttonGallery) {
      if (buttonGallery.isEnabled()) {
        buttonFlash.setEnabled(false);
        buttonSwitchCamera.setEnabled(false);
        buttonSecret.setEnabled(false);
        buttonPhoto.setEnabled(false);
        buttonPhotoIcon.setEnabled(false);
        buttonGallery.setEnabled(false);
        hideSecretSetup();
        org.holoeverywhere.app.Activity activity = this.getSupportActivity();
        ((BaseActivity)activity).customStartActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), getString(R.string.camera_gallery)), REQUEST_CODE_SELECT_PICTURE);
      }
    } else if (id == R.id.buttonFlash) {
      // Cycles auto, then on, then off, then auto. Any other mode reported by the camera also
      // falls through to auto. Drawable levels 0, 1 and 2 match those set in cameraReady.
      String flashMode = cameraView.getFlashMode();
      if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO)) {
        flashMode = Camera.Parameters.FLASH_MODE_ON;
        ((LevelListDrawable)buttonFlash.getDrawable()).setLevel(1);
      } else if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)) {
        flashMode = Camera.Parameters.FLASH_MODE_OFF;
        ((LevelListDrawable)buttonFlash.getDrawable()).setLevel(2);
      } else {
        flashMode = Camera.Parameters.FLASH_MODE_AUTO;
        ((LevelListDrawable)buttonFlash.getDrawable()).setLevel(0);
      }
      cameraView.setFlashMode(flashMode);
    } else if (id == R.id.buttonSwitchCamera) {
      // Disabled until cameraReady reports the new camera open, so repeated taps cannot overlap
      // switches.
      buttonSwitchCamera.setEnabled(false);
      cameraView.switchCamera();
    } else if (id == R.id.buttonReject) {
      // Goes through onBackPressed, so a supplied picture finishes the activity while a captured
      // one returns to the camera.
      onBackPressed();
      
      if (_isTutorial) {
        if (buttonCircleAnimatorSet != null) {
          buttonCircleAnimatorSet.cancel(); 
        }
        buttonCircle.setVisibility(View.GONE);
        tutorialFragment.tutorialRestart();
      }
    } else if (id == R.id.buttonFilters) {
      toggleFiltersSetup();
    } else if (id == R.id.buttonConfirm) {
      // Both preview buttons are disabled first so a second tap cannot write the file twice. Width
      // and height come from originalBitmap when present.
      if (buttonConfirm.isEnabled()) {
        buttonReject.setEnabled(false);
        buttonConfirm.setEnabled(false);
        pictureDescriptor.setPath(photoFilePath);
        Bitmap b = originalBitmap != null? originalBitmap : bufferBitmap;
        if (b != null) {
          pictureDescriptor.setWidth(b.getWidth());
          pictureDescriptor.setHeight(b.getHeight());
          // The filter's short name is stored only when it has one.
          CameraFilter filter = filters.get(filterIndex);
          String filterShortName = filter.getShortName();
          if (filterShortName != null) {
            pictureDescriptor.addMeta("filter", filterShortName);
          }
          File file = new File(photoFilePath);
          try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 85, writing the filtered buffer if one exists. compress returning
            // false is turned into an exception so it takes the same error path as an I/O failure.
            boolean written = (bufferBitmap != null ? bufferBitmap : originalBitmap).compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
            if (!written) {
              throw new Exception("JPEG compression did not complete");
            }
            pictureDescriptor.setFormat("jpeg");
            

            // Tutorial completion is recorded in the user's settings under "tut", and the tutorial
            // is told the picture was sent. The listener is called 2200 ms later.
            if (_isTutorial)
            {
              JSONObject tutorial = new JSONObject();
              
              tutorial.put("t", "selfie");
              tutorial.put("s", "f");
              
              User user = User.getInstance(this.getSupportActivity());
              user.putSettings("tut",tutorial);
              
              tutorialFragment.tutorialDidSendPicture();
              
              if (buttonCircleAnimatorSet != null) {
                buttonCircleAnimatorSet.cancel(); 
              }
              buttonCircle.setVisibility(View.GONE);
              
              GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                public void run() {
                  if (cameraListener != null) {
                    cameraListener.pictureTakenAndEdited(pictureDescriptor);
                  }
                }
              }, 2200);
            }
            else {
              if (cameraListener != null) {
                cameraListener.pictureTakenAndEdited(pictureDescriptor);
              }
            }
          } catch (Exception e) {
            // A partly written file is deleted and a closing error dialog is shown, which reports
            // null to the listener when dismissed.
            Trace.v(null, "Error writing photo to file: " + e.getMessage());
            try {
              file.delete();
            } catch (Exception e1) {
              // Do nothing
            }
            Analytics.logHandledException(new Exception("Error writing photo to file on confirm: " + e.getMessage()));
            showErrorDialog(getString(R.string.camera_capture_error_no_space), true);
          }
        }
      }
    }
  }

  /**
   * The enabled check makes repeated calls do nothing until the preview has been reset. The camera
   * preview restarts immediately, and the views are swapped back after 100 ms.
   */
  private void rejectPicture() {
    if (buttonReject.isEnabled()) {
      buttonReject.setEnabled(false);
      buttonConfirm.setEnabled(false);
      photoPreview.setImageBitmap(null);
      if (originalBitmap != null && !originalBitmap.isRecycled()) { 
        originalBitmap.recycle();
        originalBitmap = null;
      }
      if (bufferBitmap != null && !bufferBitmap.isRecycled()) { 
        bufferBitmap.recycle();
        bufferBitmap = null;
      }
      // On older devices the mask hides the preview while it restarts and is removed again in the
      // delayed runnable.
      if (cameraPreviewTopMask != null) { cameraPreviewTopMask.setVisibility(View.VISIBLE); }
      cameraView.startPreview();
      layoutPhotoPreview.postDelayed(new Runnable() {
        @Override
        public void run() {
          photoPreview.setImageDrawable(null);
          photoPreviewShadowUp.setVisibility(View.GONE);
          photoPreviewShadowDown.setVisibility(View.GONE);
          layoutPhotoPreview.setVisibility(View.GONE);
          photoPreviewBar.setVisibility(View.GONE);
          hideFiltersSetup();
          buttonFlash.setEnabled(true);
          buttonPhoto.setEnabled(true);
          buttonPhotoIcon.setEnabled(true);
          // Tutorial mode keeps gallery, secret and switch-camera disabled after a retake.
          if (_isTutorial) {
            buttonGallery.setEnabled(false);
            buttonSecret.setEnabled(false);
            buttonSwitchCamera.setEnabled(false);
          } else {
            buttonSwitchCamera.setEnabled(true);
            buttonGallery.setEnabled(true);
            buttonSecret.setEnabled(true);
          }
          
          layoutCameraPreview.setVisibility(View.VISIBLE);
          photoCaptureBar.setVisibility(View.VISIBLE);
          layoutBackgroundPhotoSecret.setVisibility(View.GONE);
          if (cameraPreviewTopMask != null) { cameraPreviewTopMask.setVisibility(View.GONE); }
        }
      }, 100);
    }    
  }
  
  @Override
  public void onPictureTaken(byte[] data, Camera camera) {
    // The bar swap is posted to the UI thread. The later preview runnable checks photoPreviewBar
    // visibility to decide whether to show the bitmap or recycle it.
    photoCaptureBar.post(new Runnable() {
      @Override
      public void run() {
        photoCaptureBar.setVisibility(View.GONE);
        photoPreviewBar.setVisibility(View.VISIBLE);
      }
    });
    boolean error = false;
    // The raw JPEG is written to photoFilePath before decoding. On failure the partial file is
    // deleted and a closing error dialog is posted.
    File file = new File(photoFilePath);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      fos.write(data);
      fos.close();
    } catch (Exception e) {
      error = true;
      try {
        if (fos != null) fos.close();
      } catch (Exception e2) {
        // Do nothing
      }
      Trace.v(null, "Error writing photo to file: " + e.getMessage());
      try {
        file.delete();
      } catch (Exception e1) {
        // Do nothing
      }
      Analytics.logHandledException(new Exception("Error writing photo to file on picture taken: " + e.getMessage()));
      photoCaptureBar.post(new Runnable() {
        @Override
        public void run() {
          showErrorDialog(getString(R.string.camera_capture_error_no_space), true);
        }
      });
    }
    if (!error) {
      // Uri.parse of a plain file path has no scheme, so showPhotoInPreview treats it as internal:
      // it decodes from the path, reads EXIF from it and deletes the file when done.
      showPhotoInPreview(Uri.parse(photoFilePath), false);
    }
  }

  /**
   * Called once the camera is open. It removes the mask, re-enables switching outside tutorial
   * mode and syncs the flash button with the camera's current mode.
   */
  @Override
  public void cameraReady(Camera camera) {
    if (cameraPreviewTopMask != null) { cameraPreviewTopMask.setVisibility(View.GONE); }
    
    if (_isTutorial) {
      buttonSwitchCamera.setEnabled(false);
    } else {
      buttonSwitchCamera.setEnabled(true);
    }
    List<String> flashModes = cameraView.getSupportedFlashModes();
    // Flash is offered only with more than one supported mode. The button fades in or out over 200
    // ms after a 400 ms delay, and the visibility change happens at the start of a fade-in or the
    // end of a fade-out.
    if (flashModes != null && flashModes.size() > 1) {
      String flashMode = cameraView.getFlashMode();
      if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO)) {
        ((LevelListDrawable)buttonFlash.getDrawable()).setLevel(0);
      } else if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)) {
        ((LevelListDrawable)buttonFlash.getDrawable()).setLevel(1);
      } else {
        ((LevelListDrawable)buttonFlash.getDrawable()).setLevel(2);
      }
      if (buttonFlash.getVisibility() != View.VISIBLE) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(buttonFlash, "alpha", 0, 1).setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {

          @Override
          public void onAnimationStart(Animator animation) {
            buttonFlash.setVisibility(View.VISIBLE);
          }

        });
        animator.setStartDelay(400);
        animator.start();
      }
    } else if (buttonFlash.getVisibility() == View.VISIBLE) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(buttonFlash, "alpha", 1, 0).setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {

          @Override
          public void onAnimationEnd(Animator animation) {
            buttonFlash.setVisibility(View.INVISIBLE);
          }
          
        });
        animator.setStartDelay(400);
        animator.start();
    }
  }
  
  @Override
  public void cameraException(Exception e) {
    // A RuntimeException whose message starts with the camera-service connection text gets the
    // locked-camera message. Any other error is logged and gets the generic capture message. Both
    // dialogs close the screen.
    if (e instanceof RuntimeException && e.getMessage() != null && e.getMessage().startsWith("Fail to connect to camera service")) {
      showErrorDialog(getSupportActivity().getResources().getString(R.string.camera_locked_error), true);
    } else {
      Analytics.logHandledException(new Exception("Exception in createCamera: " + e.toString()));
      showErrorDialog(getSupportActivity().getResources().getString(R.string.camera_capture_error), true);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private void showPhotoInPreview(Uri photoUri, boolean fromGallery) {
    ContentResolver cr = this.getSupportActivity().getContentResolver();
    // Content URIs have a scheme and are read through the ContentResolver. Plain paths have none
    // and are decoded as files.
    boolean external = photoUri.getScheme() != null;
    try {
      try {
        if (cameraPreviewTopMask != null) {
          layoutPhotoPreview.post(new Runnable() {
            @Override
            public void run() {
              cameraPreviewTopMask.setVisibility(View.GONE);
            }
          });
        }
        
        // Read only the image bounds first
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        int photoW;
        int photoH;
        if (external) {
          InputStream is = cr.openInputStream(photoUri);
          BitmapFactory.decodeStream(is, null, options);
          is.close();
        } else {
          BitmapFactory.decodeFile(photoUri.getPath(), options);
        }
        
        photoH = options.outHeight;
        photoW = options.outWidth;
        
        // Pick a sample size so the image fits the preview area
        int targetW = layoutContent.getWidth();
        int targetH = layoutContent.getHeight();
        if (isCameraAvailable) {
          // With a camera, the target is the preview size divided by 1.1. For example, a 792 x
          // 1280 preview gives 720 x 1163.
          targetW = (int)((float)cameraView.getWidth() / 1.1);
          targetH = (int)((float)cameraView.getHeight() / 1.1);
        }
        Trace.v(null, "View width: " + targetW + " height: " + targetH);
                              
        // Landscape photos are fitted by height and portrait photos by width. For example, 3264 x
        // 2448 against a 1163 target height gives ceil(2448 / 1163) = 3.
        if (photoH > targetH || photoW > targetW) {
          if (photoW > photoH) {
            options.inSampleSize = (int) Math.ceil((float) photoH / (float) targetH);
          } else {
            options.inSampleSize = (int) Math.ceil((float) photoW / (float) targetW);
          }
        }
        
        // Force power of 2
        options.inSampleSize = (int) Math.pow(2, (int)(Math.log(options.inSampleSize)/Math.log(2)));
        
        // Decode the image file into a Bitmap sized to fill the view
        options.inJustDecodeBounds = false;
        photoW = photoW / options.inSampleSize;
        photoH = photoH / options.inSampleSize;
        // The output bitmap is sized from the computed sample size and filled white, and the
        // decoded source is drawn at its top-left corner.
        Bitmap bitmap = Bitmap.createBitmap(photoW, photoH, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Bitmap source;
        canvas.drawColor(Color.WHITE);
        if (external) {
          InputStream is = null;
          try {
            is = cr.openInputStream(photoUri);
            source = BitmapFactory.decodeStream(is, null, options);
            is.close();
            Trace.d("Camera", "Experiment the bitmap is " + source);
            Trace.d("Camera", "Experiment the bitmap size is " + source.getWidth() + ", " + source.getHeight());
          } catch (OutOfMemoryError oom) {
            is.close();
            // A second attempt uses twice the sample size. OutOfMemoryError is an Error,
            // not an Exception, so a failure here skips the outer catch; only the finally runs.
            options.inSampleSize *= 2;
            is = cr.openInputStream(photoUri);
            source = BitmapFactory.decodeStream(is, null, options);
            is.close();
          }
        } else {
          try {
            source = BitmapFactory.decodeFile(photoUri.getPath(), options);
          } catch (OutOfMemoryError oom) {
            options.inSampleSize *= 2;
            source = BitmapFactory.decodeFile(photoUri.getPath(), options);
          }
        }
        // A null decode leaves bitmap null, and that ends in the exception path further on.
        if (source != null) {
          canvas.drawBitmap(source, new Matrix(), new Paint());
        } else {
          bitmap = null;
        }
        
        // Rotate the image based on rotation angle from exif data or media store
        float angle = 0;
        boolean angleLocated = false;
        if (external) {
          // For content URIs the MediaStore orientation column is tried first. A failed or empty
          // query falls back to EXIF read from the URI's path.
          String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
          Cursor cur;
          try {
            cur = cr.query(photoUri, orientationColumn, null, null, null);
            if (cur.moveToFirst()) {
              angle = cur.getInt(0);
              angleLocated = true;
            }
            cur.close();
          } catch (Exception e) {
            // Do nothing
          }
        }
        if (!angleLocated) {
          ExifInterface exif = new ExifInterface(photoUri.getPath());
          int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
          // Only the three plain rotation tags set an angle. Any other EXIF orientation leaves it
          // at 0.
          switch (rotation) {
            case ExifInterface.ORIENTATION_ROTATE_90: angle = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: angle = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: angle = 270; break;
          }
        }
        
        boolean isFront = false;
        if (isCameraAvailable) {
          // Facing can only be read through CameraInfo, which exists from Gingerbread on. Before
          // that isFront stays false.
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraView.getCurrentCameraId(), ci);
            isFront = ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
          }
        }
        
        // Gallery pictures aim for 0. Captures aim for the current icon orientation, turned 180
        // for the front camera when held sideways. For example, front camera at 90 gives 270, and
        // EXIF 270 then needs no rotation.
        int desiredOrientation = fromGallery ? 0 : (isFront && (currentIconOrientation == 90 || currentIconOrientation == 270)) ? (currentIconOrientation + 180)%360 : currentIconOrientation;
        HashMap<String, String> logParams = new HashMap<String, String>();
        logParams.put("Photo Rotation", String.valueOf(angle));
        logParams.put("Desired Orientation", String.valueOf(desiredOrientation));
        Analytics.logEvent("DEV_CAMERA", logParams);
        if (angle != desiredOrientation) {
          Bitmap b = bitmap;
          Matrix matrix = new Matrix();
          // Rotates by the stored angle minus the desired one. For example, back camera held
          // upright (0) with EXIF 90 rotates 90 degrees.
          matrix.postRotate(angle - desiredOrientation);
          try {
            bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
          } catch (OutOfMemoryError oom) {
            // When the rotated copy does not fit in memory, it is retried at half scale.
            matrix.postScale(0.5F, 0.5F);
            bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
          }
          b.recycle();
          Trace.v(null, "Captured picture rotated " + (angle - desiredOrientation) + " degrees.");
        } else {
          Trace.v(null, "Captured picture not rotated.");
        }
        
        if (bitmap != null) {
          originalBitmap = bitmap;
        } else {
          throw new Exception((external ? "External" : "Internal") + " bitmap from Uri: " + photoUri + " is null.");
        }
        
        // The thumbnail source is the centre square, with side equal to the shorter dimension,
        // scaled to filterSmallWidth dp. For example, 1632 x 1224 at density 2 crops 1224 x 1224
        // from x = 204 and scales it by 120 / 1224.
        int smallDimention = (int)((float)this.filterSmallWidth * this.getSupportActivity().getResources().getDisplayMetrics().density);
        Matrix smallMatrix = new Matrix();
        float originalSquareSize = originalBitmap.getWidth() > originalBitmap.getHeight() ? originalBitmap.getHeight() : originalBitmap.getWidth();
        smallMatrix.postScale((float)smallDimention / originalSquareSize, (float)smallDimention / originalSquareSize);
        originalBitmapSmall = Bitmap.createBitmap(originalBitmap, (int)(originalBitmap.getWidth()/2.0F - originalSquareSize/2.0F), (int)(originalBitmap.getHeight()/2.0F - originalSquareSize/2.0F), (int)originalSquareSize, (int)originalSquareSize, smallMatrix, true);
        
        // A new picture always starts unfiltered, matching the highlighted first thumbnail.
        filterIndex = 0;

        if (_isTutorial)        
          GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
            @Override public void run() {
            tutorialFragment.tutorialDidTakePicture();
            }
          }, 50);
        
        layoutPhotoPreview.post(new Runnable() {
          @Override
          public void run() {
            // If the preview bar was hidden meanwhile, for example by a reject, the new bitmap is
            // recycled instead of shown.
            if (photoPreviewBar.getVisibility() == View.VISIBLE) {
              photoPreview.setImageBitmap(originalBitmap);
              updatePreviewShadow();
              buttonReject.setEnabled(true);
              buttonConfirm.setEnabled(true);
              if (_isTutorial)
              {
                buttonSecretPhotoPreview.setEnabled(false);
                
                Drawable background = buttonCircle.getBackground();
                // The tutorial ring is drawn only once: a 54 dp bitmap with a 25 dp-radius, 2 dp
                // stroke circle, kept as the view's background for later pictures.
                if (background == null) {
                  float density = getSupportActivity().getResources().getDisplayMetrics().density;
                  
                  int width = (int)(54.0f * density);
                  int height = (int)(54.0f * density);
                  
                  int oval_width = (int)(25.0f * density);
                  
                  Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                  Canvas tempCanvas = new Canvas(bitmap);
                  Paint paint = new Paint();
                  paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                  paint.setStyle(Paint.Style.STROKE);
                  paint.setColor(Color.argb(255, 110,224,255));
                  paint.setStrokeWidth(2.0f * density);
                  tempCanvas.drawCircle(width/2, height/2, oval_width, paint);
                  
                  buttonCircle.setBackgroundDrawable(new BitmapDrawable(getSupportActivity().getResources(), bitmap));
                }
                
                buttonCircle.setVisibility(View.VISIBLE);
                
                // Pulses scale between 1 and 1.2 every 400 ms with no end. It is cancelled in
                // onClick on reject or confirm.
                buttonCircleAnimatorSet = new AnimatorSet();
                ObjectAnimator scale1 = ObjectAnimator.ofFloat(buttonCircle, "scaleX", 1f, 1.2f);
                scale1.setRepeatCount(ValueAnimator.INFINITE);
                scale1.setDuration(400);
                scale1.setRepeatMode(ValueAnimator.REVERSE);
                ObjectAnimator scale2 = ObjectAnimator.ofFloat(buttonCircle, "scaleY", 1f, 1.2f);
                scale2.setRepeatCount(ValueAnimator.INFINITE);
                scale2.setDuration(400);
                scale2.setRepeatMode(ValueAnimator.REVERSE);
                buttonCircleAnimatorSet.playTogether(scale1, scale2);
                buttonCircleAnimatorSet.start();
                
                
              } else {
                buttonSecretPhotoPreview.setEnabled(true);
              }
              // The filter bar is moved down by its own height instantly so showFiltersSetup can
              // slide it in from there.
              ObjectAnimator.ofFloat(bottomAdditionalBar, "translationY", 0, bottomAdditionalBar.getHeight()).setDuration(0).start();
              showFiltersSetup();
            } else {
              originalBitmap.recycle();
            }
          }
        });
      } catch (Exception e) {
        Trace.v(null, "Exception in showPhotoInPreview: " + e.toString());
        Analytics.logHandledException(new Exception("Exception in showPhotoInPreview: " + e.toString()));
        layoutPhotoPreview.post(new Runnable() {
          @Override
          public void run() {
            // On failure the preview is hidden. Gallery pictures get a non-closing error and
            // return to the camera, while captures get a closing error.
            if (layoutPhotoPreview.getVisibility() == View.VISIBLE) {
              layoutPhotoPreview.setVisibility(View.GONE);
            }
            if (fromGallery) {
              showErrorDialog(getString(R.string.camera_gallery_error), false);
              rejectPicture();
            } else {
              showErrorDialog(getString(R.string.camera_capture_error), true);
            }
          }
        });
      }
    } finally {
      // The captured file is deleted on success as well as failure, because the pixels now live in
      // originalBitmap and confirm writes the file again.
      if (!external) {
        new File(photoFilePath).delete();
      }
    }
  }
  
  // Build a timestamped path for saving an image or a video
  private String generateOutputMediaFilePath(int type) {
    String path;
    // Uses the public Pictures folder when storage is mounted, otherwise the app's private files
    // folder.
    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
      path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    } else {
      path = this.getSupportActivity().getFilesDir().getAbsolutePath();
    }
    // The file name is the local time as yyyyMMdd_HHmmss plus .jpg or .mp4. Any other type returns
    // null.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    if (type == MEDIA_TYPE_IMAGE) {
      path += File.separator + timeStamp + ".jpg";
    } else if (type == MEDIA_TYPE_VIDEO) {
      path += File.separator + timeStamp + ".mp4";
    } else {
      path = null;
    }
    return path;
  }
  
  /**
   * Turns the picture 90 degrees clockwise, replacing and recycling the old originalBitmap. It
   * then rebuilds bufferBitmap with the current filter, so afterwards the buffer always exists and
   * is what confirm saves.
   */
  private void rotatePreview() {
    if (originalBitmap != null) {
      Bitmap b = originalBitmap;
      Matrix matrix = new Matrix();
      matrix.postRotate(90);
      originalBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
      b.recycle();
      if (bufferBitmap != null) {
        bufferBitmap.recycle();
        bufferBitmap = null;
      }
      if (bufferBitmap == null) {
        bufferBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
      }
      CameraFilter filter = filters.get(filterIndex);
      filter.applyFilter(originalBitmap, bufferBitmap);
      photoPreview.setImageBitmap(bufferBitmap);
      
      updatePreviewShadow();
    }
  }

  private void updatePreviewShadow() {
    // Example: content width 720 and a 1632 x 1224 bitmap give a portrait height of 720 / 1632 *
    // 1224 = 540 and a sideways height of 720 / 1224 * 1632 = 960.
    pictureHeightPortrait = (int)((float)layoutContent.getWidth() / (float)originalBitmap.getWidth() * (float)originalBitmap.getHeight());
    pictureHeightLandscape = (int)((float)layoutContent.getWidth() / (float)originalBitmap.getHeight() * (float)originalBitmap.getWidth());
    ViewGroup.LayoutParams lp = photoPreview.getLayoutParams();
    lp.width = layoutContent.getWidth();
    lp.height = pictureHeightPortrait;
    photoPreview.setLayoutParams(lp);
    int translate = 0;
    // When held sideways the view is scaled so the rotated picture fills the width. In the example
    // the scale is 720 / 540 ≈ 1.33, and the shadows move by (540 - 960) / 2 = -210.
    if (currentIconOrientation == 90 || currentIconOrientation == 270) {
      currentPhotoScale = (float)lp.width / (float)lp.height;
      translate = (pictureHeightPortrait - pictureHeightLandscape) / 2;
    } else {
      currentPhotoScale = 1f;
    }
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(ObjectAnimator.ofFloat(photoPreview, "scaleX", 1F, currentPhotoScale), ObjectAnimator.ofFloat(photoPreview, "scaleY", 1F, currentPhotoScale), ObjectAnimator.ofFloat(photoPreviewShadowUp, "translationY", 0, translate), ObjectAnimator.ofFloat(photoPreviewShadowDown, "translationY", 0, -translate));
    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        if (photoPreview.getDrawable() != null) {
          photoPreviewShadowUp.setVisibility(View.VISIBLE);
          photoPreviewShadowDown.setVisibility(View.VISIBLE);
        }
        layoutPhotoPreview.setVisibility(View.VISIBLE);
        layoutCameraPreview.setVisibility(View.GONE);
      }
    });
    // A zero-length animation applies the values at once. Its end listener swaps from the camera
    // layout to the preview layout.
    animatorSet.setDuration(0).start();
  }
  
  private void toggleFiltersSetup() {
    if (isFiltersShowing) {
      hideFiltersSetup();
    } else {
      showFiltersSetup();
    }
  }
  
  /**
   * Closes the secret overlay first so only one panel is open. The thumbnails are built when the
   * slide-in animation starts, because hideFiltersSetup removes and recycles them each time.
   */
  private void showFiltersSetup() {
    hideSecretSetup();
    bottomAdditionalBar.setVisibility(View.VISIBLE);
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(ObjectAnimator.ofFloat(bottomAdditionalBar, "translationY", bottomAdditionalBar.getHeight(), 0F), ObjectAnimator.ofFloat(bottomAdditionalBar, "alpha", 1F));
    animatorSet.addListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationCancel(Animator animation) {
        
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        bottomAdditionalBar.setEnabled(true);
        buttonFilters.setSelected(true);
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
        
      }

      @Override
      public void onAnimationStart(Animator animation) {
        bottomAdditionalBar.setEnabled(false);
        // One thumbnail per filter, added in filters order so a child's index equals its filter
        // index. This is what the tap handler relies on with getChildAt.
        for (int i = 0; i < filters.size(); i++) {
          final CameraFilter filter = filters.get(i);
          ViewGroup v = (ViewGroup)View.inflate(getSupportActivity(), R.layout.camera_additional_item, null);
          ImageView iv = (ImageView)v.findViewById(R.id.image);
          int smallDimention = (int)((float)filterSmallWidth * getSupportActivity().getResources().getDisplayMetrics().density);
          Bitmap.Config config = originalBitmapSmall.getConfig();
          // getConfig can return null for some bitmaps, so RGB_565 is used then.
          if (config == null) {
              config = Bitmap.Config.RGB_565;
          }
          Bitmap bitmap = Bitmap.createBitmap(smallDimention, smallDimention, config);
          filter.applyFilter(originalBitmapSmall, bitmap);
          iv.setImageBitmap(bitmap);
          if (i == filterIndex) iv.setBackgroundColor(0xFFFFFFFF);
          TextView name = ((TextView)v.findViewById(R.id.text));
          name.setText(i == 0 ? getSupportActivity().getResources().getText(R.string.camera_filter_normal) : filter.getName());
          v.setTag(i);
          bottomAdditionalBarContent.addView(v);
          v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Tapping the selected thumbnail does nothing. Otherwise the white highlight moves
              // and the full-size filter is applied to originalBitmap.
              int newFilterIndex = (Integer)v.getTag();
              if (filterIndex != newFilterIndex) {
                ((ImageView)bottomAdditionalBarContent.getChildAt(filterIndex).findViewById(R.id.image)).setBackgroundColor(Color.TRANSPARENT);
                filterIndex = (Integer)v.getTag();
                ((ImageView)bottomAdditionalBarContent.getChildAt(filterIndex).findViewById(R.id.image)).setBackgroundColor(0xFFFFFFFF);
                final CameraFilter filter = filters.get(filterIndex);
                Trace.d("CL", "Trying to apply filter " + filter.getName());
                // The help icon appears only for filters that have help, and it is rebound to the
                // newly chosen filter.
                if (filter.hasHelp()) {
                  filterHelp.setVisibility(View.VISIBLE);
                  filterHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      filter.showHelp(getSupportActivity());
                    }
                  });
                } else {
                  filterHelp.setVisibility(View.INVISIBLE);
                  filterHelp.setOnClickListener(null);
                }
                if (originalBitmap != null) {
                  // The buffer is created once per picture and reused by later filter taps.
                  // rotatePreview and rejectPicture discard it.
                  if (bufferBitmap == null) {
                    Bitmap.Config config = originalBitmap.getConfig();
                    if (config == null) {
                        config = Bitmap.Config.RGB_565;
                    }
                    bufferBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), config);
                  }
                  filter.applyFilter(originalBitmap, bufferBitmap);
                  photoPreview.setImageBitmap(bufferBitmap);
                  
                }
              }
            }
          });
          
        }
        // Set when the slide-in starts, so a toggle during the animation hides the bar.
        isFiltersShowing = true;
      }
      
    });
    animatorSet.setDuration(200).start();
  }
  
  private void hideFiltersSetup() {
    AnimatorSet animatorSet = new AnimatorSet();
    // Slides the bar down by its height and fades it to 0.2 over 200 ms. Also called when the bar
    // is already hidden, for example from rejectPicture.
    animatorSet.playTogether(ObjectAnimator.ofFloat(bottomAdditionalBar, "translationY", bottomAdditionalBar.getHeight()), ObjectAnimator.ofFloat(bottomAdditionalBar, "alpha", 0.2F));
    animatorSet.addListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationCancel(Animator animation) {
        
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // At the end the bar is gone, the thumbnail bitmaps are recycled and the children removed.
        // Exceptions, such as a missing child when no thumbnails exist, are ignored.
        bottomAdditionalBar.setVisibility(View.GONE);
        bottomAdditionalBar.setEnabled(true);
        buttonFilters.setSelected(false);
        for (int i = 0; i < filters.size(); i++) {
          try {
            ((BitmapDrawable)((ImageView)bottomAdditionalBarContent.getChildAt(i).findViewById(R.id.image)).getDrawable()).getBitmap().recycle();
          } catch (Exception e) {
            // Do nothing
          }
        }
        bottomAdditionalBarContent.removeAllViews();
        isFiltersShowing = false;
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
        
      }

      @Override
      public void onAnimationStart(Animator animation) {
        bottomAdditionalBar.setEnabled(false);
      }
      
    });
    animatorSet.setDuration(200).start();
  }
  
  private void toggleSecretSetup() {
    // The overlay counts as open until its fade-out ends, because it becomes GONE only in
    // hideSecretSetup's end listener.
    if (layoutBackgroundPhotoSecret.getVisibility() == View.GONE) {
      showSecretSetup();
    } else {
      hideSecretSetup();
    }
  }
  
  public void showSecretSetup() {
    // Closes the filter bar, then wires the switches and time choices anew each time the overlay
    // opens. The descriptor is updated immediately by each control.
    if (layoutBackgroundPhotoSecret.getVisibility() == View.GONE) {
      hideFiltersSetup();
      layoutBackgroundPhotoSecret.setVisibility(View.VISIBLE);
      final View time = layoutPhotoSecret.findViewById(R.id.time);
      final Switch lockSwitch = (Switch) layoutPhotoSecret.findViewById(R.id.lockSwitch);
      final Switch destructSwitch = (Switch) layoutPhotoSecret.findViewById(R.id.destructSwitch);
      final FrameLayout onceLayout = (FrameLayout) layoutPhotoSecret.findViewById(R.id.onceLayout);
      final FrameLayout threeLayout = (FrameLayout) layoutPhotoSecret.findViewById(R.id.threeLayout);
      final FrameLayout fiveLayout = (FrameLayout) layoutPhotoSecret.findViewById(R.id.fiveLayout);
      final FrameLayout tenLayout = (FrameLayout) layoutPhotoSecret.findViewById(R.id.tenLayout);
      final int grayColor = getResources().getColor(R.color.camera_secret_time);
      final int blueColor = this.getSupportActivity().getResources().getColor(R.color.holo_blue_dark);
      
      lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Turning the lock off also turns destruct off, so destruct never stays on without the
          // lock.
          if (!isChecked) {
            destructSwitch.setChecked(false);
          }
          pictureDescriptor.setIsSecret(isChecked);
          buttonSecret.setSelected(isChecked);
          buttonSecretPhotoPreview.setSelected(isChecked);
        }
      });
      destructSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Turning destruct on forces the lock on and selects the once choice (-1). Turning it off
      // grays every choice and stores -2.
      if (isChecked) {
        lockSwitch.setChecked(true);
        time.setEnabled(true);
        threeLayout.setBackgroundColor(grayColor);
        fiveLayout.setBackgroundColor(grayColor);
        tenLayout.setBackgroundColor(grayColor);
        onceLayout.setBackgroundColor(blueColor);
        pictureDescriptor.setDestructTimeLimit(-1);
        pictureDescriptor.setIsDestructEnabled(true);
      } else {
        time.setEnabled(false);
        onceLayout.setBackgroundColor(grayColor);
        threeLayout.setBackgroundColor(grayColor);
        fiveLayout.setBackgroundColor(grayColor);
        tenLayout.setBackgroundColor(grayColor);
        pictureDescriptor.setDestructTimeLimit(-2);
        pictureDescriptor.setIsDestructEnabled(false);
      }
    }
      });
      View.OnClickListener timeLimitListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Picking a time while destruct is off turns on lock and destruct. Their listeners run
      // inside setChecked and select the once choice. The recoloring and limit set right after
      // override that, so the tapped choice wins.
      if (!time.isEnabled()) {
              lockSwitch.setChecked(true);
              destructSwitch.setChecked(true);
              time.setEnabled(true);
      }
      onceLayout.setBackgroundColor(grayColor);
      threeLayout.setBackgroundColor(grayColor);
      fiveLayout.setBackgroundColor(grayColor);
      tenLayout.setBackgroundColor(grayColor);
      v.setBackgroundColor(blueColor);
      if (v == onceLayout) {
        pictureDescriptor.setDestructTimeLimit(-1);
      } else if (v == threeLayout) {
        pictureDescriptor.setDestructTimeLimit(3);
      } else if (v == fiveLayout) {
        pictureDescriptor.setDestructTimeLimit(5);
      } else if (v == tenLayout) {
        pictureDescriptor.setDestructTimeLimit(10);
      }
    }
      };
      onceLayout.setOnClickListener(timeLimitListener);
      threeLayout.setOnClickListener(timeLimitListener);
      fiveLayout.setOnClickListener(timeLimitListener);
      tenLayout.setOnClickListener(timeLimitListener);
      // On reopening, the time row's enabled state follows the destruct switch.
      time.setEnabled(destructSwitch.isChecked());
      // The panel consumes its own touches, so only touches on the surrounding background reach
      // the listener that closes the overlay on ACTION_UP.
      layoutPhotoSecret.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });
      layoutBackgroundPhotoSecret.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_UP) {
            hideSecretSetup();
          }
          return true;
        }
      });
      // Fades in over 300 ms on Honeycomb and later, and instantly on older versions.
      ObjectAnimator.ofFloat(layoutBackgroundPhotoSecret, "alpha", 0, 1).setDuration(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? 300 : 0).start();
    }
  }

  public void hideSecretSetup() {
    if (layoutBackgroundPhotoSecret.getVisibility() != View.GONE) {
      // Touch listeners are removed before the fade so the overlay cannot be closed twice by
      // further taps.
      layoutPhotoSecret.setOnTouchListener(null);
      layoutBackgroundPhotoSecret.setOnTouchListener(null);
      ObjectAnimator animator = ObjectAnimator.ofFloat(layoutBackgroundPhotoSecret, "alpha", 1, 0).setDuration(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? 300 : 0);
      animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          layoutBackgroundPhotoSecret.setVisibility(View.GONE);
        }
      });
      animator.start();
    }
  }
  
  private static Uri fixExternalUri(Activity activity, Uri oldUri) {
    Uri newUri = oldUri;
    if (!oldUri.toString().startsWith("content://")) {
      String newUriString = oldUri.getPath();
      String[] projection = { "_data" };
      Cursor cursor = activity.getContentResolver().query(oldUri, projection, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndexOrThrow("_data");
        String value = cursor.getString(columnIndex);
        if (value != null) {
          newUriString = value;
        }
        cursor.close();
      }
      newUri = Uri.parse(newUriString);
    }
    return newUri;
  }
  
  /**
   * With closeOnClick, OK reports a null picture to the listener and an outside touch cannot
   * dismiss the dialog. Without it, OK only dismisses and an outside touch cancels. Only the
   * latest dialog is kept for onDestroy to dismiss.
   */
  private void showErrorDialog(String message, boolean closeOnClick) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.getSupportActivity());
    builder.setTitle(R.string.camera_camera);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, closeOnClick ? new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (cameraListener != null) {
          cameraListener.pictureTakenAndEdited(null);
        }
      }
    } : null);
    errorDialog = builder.create();
    errorDialog.setCanceledOnTouchOutside(!closeOnClick);
    errorDialog.show();
  }
  
  /**
   * Turns sensor angles into the icon angle and animates every control to it. Its updates to
   * currentIconOrientation also decide how the next capture is rotated.
   */
  private class OrientationListener extends OrientationEventListener {
    
    OrientationListener(Context context) {
      super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    @Override
    public void onOrientationChanged(final int orientation) {
      boolean iconOrientationChanged = false;
      final int oldIconOrientation = currentIconOrientation;
      // Each 90-degree band around a cardinal angle maps to one icon angle. The sides are swapped
      // so icons counter-rotate: 280 gives 90 and 60 gives 270. ORIENTATION_UNKNOWN, as when the
      // device lies flat, changes nothing.
      if (orientation != ORIENTATION_UNKNOWN) {
        if (orientation >= 315 || orientation < 45) {
          if (currentIconOrientation != 0) {
            currentIconOrientation = 0;
            iconOrientationChanged = true;
          }
        } else if (225 <= orientation && orientation < 315){
          if (currentIconOrientation != 90) {
            currentIconOrientation = 90;
            iconOrientationChanged = true;
          }
        } else if (135 <= orientation && orientation < 225){
          if (currentIconOrientation != 180) {
            currentIconOrientation = 180;
            iconOrientationChanged = true;
          }
        } else if (45 <= orientation && orientation < 135){
          if (currentIconOrientation != 270) {
            currentIconOrientation = 270;
            iconOrientationChanged = true;
          }
        }
      }
      if (iconOrientationChanged) {
          // Changes are debounced: a pending animation is dropped and the newest one runs 400 ms
          // later, so a device wobbling near a band edge does not spin the icons.
          orientationAnimationHandler.removeCallbacksAndMessages(null);
          Runnable runnable = new Runnable() {
            @Override
            public void run() {
              int newIconOrientation = currentIconOrientation;
              // The wrap-around cases animate to 360 or -90 so the icons turn 90 degrees the short
              // way instead of 270 the long way.
              if (oldIconOrientation == 270 && currentIconOrientation == 0) {
                newIconOrientation = 360;
              } else if (oldIconOrientation == 0 && currentIconOrientation == 270) {
                newIconOrientation = -90;
              }
              ArrayList<Animator> animators = new ArrayList<Animator>();
              // Flash and switch buttons are rotated only while visible. The secret panel rotates
              // only on Honeycomb and later.
              if (buttonFlash.getVisibility() == View.VISIBLE) {
                animators.add(ObjectAnimator.ofFloat(buttonFlash, "rotation", oldIconOrientation, newIconOrientation));
              }
              if (buttonSwitchCamera.getVisibility() == View.VISIBLE) {
                animators.add(ObjectAnimator.ofFloat(buttonSwitchCamera, "rotation", oldIconOrientation, newIconOrientation));
              }
              animators.add(ObjectAnimator.ofFloat(filterHelp, "rotation", oldIconOrientation, newIconOrientation));
              animators.add(ObjectAnimator.ofFloat(buttonRotate, "rotation", oldIconOrientation, newIconOrientation));
              animators.add(ObjectAnimator.ofFloat(buttonSecret, "rotation", oldIconOrientation, newIconOrientation));
              animators.add(ObjectAnimator.ofFloat(buttonPhotoIcon, "rotation", oldIconOrientation, newIconOrientation));
              animators.add(ObjectAnimator.ofFloat(buttonGallery, "rotation", oldIconOrientation, newIconOrientation));
              animators.add(ObjectAnimator.ofFloat(buttonReject, "rotation", oldIconOrientation, newIconOrientation));
              animators.add(ObjectAnimator.ofFloat(buttonSecretPhotoPreview, "rotation", oldIconOrientation, newIconOrientation));
              animators.add(ObjectAnimator.ofFloat(buttonFilters, "rotation", oldIconOrientation, newIconOrientation));
              animators.add(ObjectAnimator.ofFloat(buttonConfirm, "rotation", oldIconOrientation, newIconOrientation));
              if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                animators.add(ObjectAnimator.ofFloat(layoutPhotoSecret, "rotation", oldIconOrientation, newIconOrientation));
              }
              animators.add(ObjectAnimator.ofFloat(photoPreview, "rotation", oldIconOrientation, newIconOrientation));
              int translation = 0;
              Bitmap bitmap = originalBitmap != null ? originalBitmap : bufferBitmap;
              // With a picture shown, its scale is animated from the current value to fit the new
              // orientation. For example, 720 / 540 when turned sideways and 1 upright.
              if (bitmap != null) {
                float newScale = 1f;
                if (currentIconOrientation == 90 || currentIconOrientation == 270) {
                  newScale = (float)photoPreview.getWidth() / (float)pictureHeightPortrait;
                  translation = (pictureHeightPortrait - pictureHeightLandscape) / 2;
                }
                animators.add(ObjectAnimator.ofFloat(photoPreview, "scaleX", currentPhotoScale, newScale));
                animators.add(ObjectAnimator.ofFloat(photoPreview, "scaleY", currentPhotoScale, newScale));
                currentPhotoScale = newScale;
              }

              AnimatorSet animatorSet = new AnimatorSet();
              animatorSet.playTogether(animators);
              final int finalTranslation = translation;
              final Bitmap finalBitmap = bitmap; 
              // Shadows are hidden while the rotation runs and moved to the new offset at the end,
              // but only when there is a picture.
              animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                  photoPreviewShadowUp.setVisibility(View.GONE);
                  photoPreviewShadowDown.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                  if (finalBitmap != null) {
                    ObjectAnimator.ofFloat(photoPreviewShadowUp, "translationY", 0, finalTranslation).setDuration(0).start();
                    ObjectAnimator.ofFloat(photoPreviewShadowDown, "translationY", 0, -finalTranslation).setDuration(0).start();
                    photoPreviewShadowUp.setVisibility(View.VISIBLE);
                    photoPreviewShadowDown.setVisibility(View.VISIBLE);
                  }
                }
              });
              // 400 ms on Honeycomb and later, and a near-instant 10 ms on older versions.
              animatorSet.setDuration(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? 400 : 10).start();
            }
          };
          orientationAnimationHandler.postDelayed(runnable, 400);
        }

    }

  }

}
