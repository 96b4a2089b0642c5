/*
 * Runs two Facebook SDK flows for an Activity: checking that the user likes a fixed page, and
 * uploading a photo with a caption. likePage and shareOnFacebook record the operation in
 * currentOperation and call login, which either reuses an open active session or opens a new one.
 * The status callback then sends control to checkIfLikedObjectOnFacebook or
 * shareOnFacebookInternal. Those methods report back through FacebookCallback and reset the
 * operation to NONE. The host activity must forward onResume, onPause and onActivityResult,
 * because pending work is resumed and login results are delivered through them.
 */
package com.mivefen.juliet.external;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager {
	
	private static String TAG = "FBManager";
	
	/**
	 * Values of currentOperation. NONE lets likePage and shareOnFacebook start even while a
	 * session is open.
	 */
	private static final int NONE = 0;
	private static final int LIKE = 1;
	private static final int SHARE = 2;
	
	/**
	 * likePage copies this into pageId; checkIfLikedObjectOnFacebook and openFacebookPage then use
	 * it.
	 */
	private static String COUPLE_FACEBOOK_PAGE_ID = "118758458248581";
	private static String COUPLE_FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	
	private Activity activity;
	private FacebookCallback facebookCallback;
	private StatusCallback statusCallback;
	private Session session;
	/**
	 * Set by openFacebookPage and cleared when an operation starts. It decides whether a "not
	 * liked" result opens the page or schedules a delayed re-check.
	 */
	private boolean hasOpenedFacebookPage;
	private String pageId;
	private String photoUrl;
	private String photoMessage;
	private int currentOperation = NONE;
	/**
	 * Stays true from the first shareOnFacebookInternal call until the next shareOnFacebook. The
	 * status callback, onResume and the publish callback may all reach that method, and this
	 * limits them to one upload per share.
	 */
	private boolean shareUploadStarted;
	/**
	 * Reset to 0 when the page is opened and raised before each delayed re-check; at 5 the like
	 * check gives up.
	 */
	private int numCheckRetries;
    /**
     * Delayed like re-checks are posted here. likePage and shareOnFacebook drop all pending posts,
     * so an old retry loop cannot outlive a new operation.
     */
    private final Handler handler = new Handler();
    
    private static final String[] LIKE_PERMISSIONS = {
            "user_likes",
        };
    private static final String[] SHARE_PERMISSIONS = {
            "user_likes",
            "basic_info",
            "publish_actions",
        };
	
	/**
	 * Moves the pending operation on once the session opens. A failed login (CLOSED_LOGIN_FAILED)
	 * logs out and reports facebookShareFailed, even during a like. All other states are ignored.
	 */
	private class StatusCallback implements Session.StatusCallback {
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Trace.d(TAG, "Status callback " + session);
			if (session.isOpened()) {
				if (currentOperation == LIKE) {
					Trace.d(null, "Status callback like");
					checkIfLikedObjectOnFacebook(pageId);
				}
				else if (currentOperation == SHARE) {
					Trace.d(null, "Sharing on Facebook");
					shareOnFacebookInternal(photoUrl, photoMessage);
				}
			}
			else if (state == SessionState.CLOSED_LOGIN_FAILED) {
				logout();
				if (facebookCallback != null) {
					facebookCallback.facebookShareFailed();
				}
				Trace.d(TAG, "Status not open or null");
			}
		}
		
	}

	/**
	 * The callback may be null; every use of it is null-checked. The activity is used to build
	 * sessions, start intents and show the toast.
	 */
	public FacebookManager(Activity activity, FacebookCallback facebookCallback) {
		this.activity = activity;
		this.facebookCallback = facebookCallback;
		this.statusCallback = new StatusCallback();
	}
	
	/**
	 * Starts only when not logged in, when idle, or after the page was already opened. So a repeat
	 * call with an open session, during a check that has not opened the page yet, is ignored.
	 */
	public void likePage() {
		if ((!isLoggedIn()) || (currentOperation == NONE) || (hasOpenedFacebookPage)) {
			handler.removeCallbacksAndMessages(null);
			currentOperation = LIKE;
			hasOpenedFacebookPage = false;
			pageId = COUPLE_FACEBOOK_PAGE_ID;
			login(LIKE_PERMISSIONS, true);
		}
	}
	
	/**
	 * Takes the same guard as likePage. It clears shareUploadStarted so this request can upload,
	 * and stores the path and caption for the callbacks to read later.
	 */
	public void shareOnFacebook(String photoUrl,String photoMessage) {
		if ((!isLoggedIn()) || (currentOperation == NONE) || (hasOpenedFacebookPage)) {
			handler.removeCallbacksAndMessages(null);
			currentOperation = SHARE;
			shareUploadStarted = false;
			hasOpenedFacebookPage = false;
			this.photoUrl = photoUrl;
			this.photoMessage = photoMessage;
			login(SHARE_PERMISSIONS, false);
		}
	}
	
	/**
	 * A pending like is continued whenever the activity resumes with an open session; a pending
	 * share only once publish_actions is granted and its upload has not started. After
	 * the page was opened elsewhere, this re-runs the like check that feeds the retry loop.
	 */
	public void onResume() {
		Trace.d(TAG, "onResume ");
		if ((session != null) && (session.isOpened())) {
			if (currentOperation == LIKE) {
			    checkIfLikedObjectOnFacebook(pageId);
			}
			else if (currentOperation == SHARE && session.getPermissions().contains("publish_actions")) {
				shareOnFacebookInternal(photoUrl, photoMessage);
			}
		}
	}
	
	/**
	 * Detaches the listener so session changes while paused do not run the flow. onResume then
	 * picks up from currentOperation instead.
	 */
	public void onPause() {
		if (session != null) {
			session.removeCallback(statusCallback);
		}
	}
	
	/**
	 * Passes login and permission dialog results to the session so it can finish opening; the
	 * status callbacks depend on this.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Trace.d("Facebook", "onActivityResult " + requestCode + ", " + resultCode);
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}
	
	public void login(String[] permissions, boolean openForRead) {
		// An already open active session is reused for reading, or for publishing once it holds
		// publish_actions: the listener is called directly instead of opening a new session.
		session = Session.getActiveSession();
		if (session != null && session.isOpened() && (openForRead || session.getPermissions().contains("publish_actions"))) {
			statusCallback.call(session, session.getState(), null);
		}
		else {
			// The new session becomes the active one because isLoggedIn, logout and the like
			// request all read Session.getActiveSession().
			session = new Session.Builder(activity).setApplicationId(COUPLE_FACEBOOK_APP_ID).build();
			Session.setActiveSession(session);
			if (openForRead) {
				Session.OpenRequest request = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(statusCallback);
				session.openForRead(request);
			}
			else {
				// The publish path opens for read without permissions. This callback's first open
				// notification asks for publish_actions; the next open notification, after the
				// grant, starts the upload. publishRequested belongs to this one callback object.
				session.openForRead(new Session.OpenRequest(activity).setCallback(new StatusCallback() {
					private boolean publishRequested = false;
					@Override
					public void call(Session session, SessionState state, Exception exception) {
					    Trace.d(TAG, "Status callback1 " + session);
						if (session.isOpened()) {
						    if (!publishRequested) {
						    	Trace.d(TAG, "Status callback2 " + session);
						        Session.NewPermissionsRequest newPermissionsRequest = new Session
						                .NewPermissionsRequest(activity, "publish_actions");
						        session.requestNewPublishPermissions(newPermissionsRequest);
						        publishRequested = true;
						    }
						    else {
						    	Trace.d(TAG, "Status callback3 " + session);
						    	shareOnFacebookInternal(photoUrl, photoMessage);
						    }
						}
						else if (state == SessionState.CLOSED_LOGIN_FAILED) {
							logout();
							if (facebookCallback != null) {
								facebookCallback.facebookShareFailed();
							}
							Trace.d(TAG, "Status not open or null1");
						}
						else {
							Trace.d(TAG, "Status not open or null2");
						}
					}
				}));
			}
			
		}
	}
	
	public void logout() {
		// Closes and clears any cached token, then unsets the active session so isLoggedIn returns
		// false. It works when no session exists.
		session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
	}
	
	private boolean isLoggedIn() {
		return ((Session.getActiveSession() != null) && Session.getActiveSession().isOpened());
	}
	
	/**
	 * Asks Graph for me/likes/{objectId}. The page counts as liked only when the first item of
	 * "data" has a matching id, ignoring case. A missing graph object or an empty array throws
	 * inside the try and counts as not liked. Trace: the first miss opens the page; after return,
	 * onResume checks again and misses; runnables then re-check at 1 s intervals with
	 * numCheckRetries 0 to 4. The sixth runnable sees 5 and reports false.
	 */
	private void checkIfLikedObjectOnFacebook(final String objectId) {
        Request infoRequest = new Request(Session.getActiveSession(), "me/likes/" + objectId, null, HttpMethod.GET, new Request.Callback() {
            @TargetApi(11)
            @Override
            public void onCompleted(Response response) {
            	boolean objectLiked = false;
        		try {
                    JSONArray jsonArray = (JSONArray) response.getGraphObject().getProperty("data");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String likedObjectId = jsonObject.optString("id");
                    if (objectId.equalsIgnoreCase(likedObjectId)) {
                    	objectLiked = true;
                    }
                } catch (Exception e) {
                	
                }
        		
        		if (objectLiked) {
        			if (facebookCallback != null) {
        				facebookCallback.facebookLikeCompleted(objectId, true);
        			}
        			// Going back to NONE makes likePage and shareOnFacebook accept new calls while
        			// the session stays open.
        			currentOperation = NONE;
        		}
        		else if (!hasOpenedFacebookPage) {
        			numCheckRetries = 0;
        			openFacebookPage(pageId);        			
        		}
        		else {
        			handler.postDelayed(new Runnable(){
        				public void run()
        				{
            				Log.v(null, "Num retries: " + numCheckRetries);
        				    if (numCheckRetries < 5) {
        				    	numCheckRetries = numCheckRetries + 1;
        				    	checkIfLikedObjectOnFacebook(objectId);
        				    }
        				    else {
        				    	if (facebookCallback != null) {
                    				facebookCallback.facebookLikeCompleted(pageId, false);
                    			}
                    			currentOperation = NONE;
        				    }
        				}
                		}, 1000);
        		}
            }
        });

        Request.executeBatchAsync(infoRequest);
	}
	
	/**
	 * Paints the image onto a white canvas of the same size, so transparent pixels become white.
	 * It writes the result to photoUrl + "temp" (for example "/x/p.png" becomes "/x/p.pngtemp")
	 * and uploads that file with the caption under "name". If decoding or writing throws, the
	 * original file is uploaded instead.
	 */
	private void shareOnFacebookInternal(final String photoUrl, final String photoMessage) {
		Trace.d(TAG, "The facebook share internal " + photoUrl + ", " + photoMessage);
		if (shareUploadStarted) {
			return;
		}
		// Set before any work so a second call returns at once.
		shareUploadStarted = true;
		try {
			File f = new File (photoUrl);
			Bundle params = new Bundle();
			params.putString("name", photoMessage);
			String finalFileName = photoUrl + "temp";
			
			try{
				Bitmap bitmap = BitmapFactory.decodeFile(photoUrl);
				Bitmap whiteBackgroundBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
				Canvas c = new Canvas(whiteBackgroundBitmap);     
				c.drawColor(Color.WHITE);
				c.drawBitmap(bitmap, new Matrix(), new Paint());
				JulietUtilities.writeBitmapToFile(activity, whiteBackgroundBitmap, finalFileName);
				// Reached only after the write succeeded, so f points at the flattened copy just
				// in that case.
				f = new File(finalFileName);
			}catch(Exception e){
				e.printStackTrace();
			}

		    Request request = Request.newUploadPhotoRequest(session, f, new Request.Callback() {
		            @Override
		            public void onCompleted(Response response) {	
		            	Trace.d("FBManager", "Response is " + response);
		            	// Success needs both no error and a graph object; any other response logs
		            	// out and reports failure.
		            	if ((response.getError() == null) && (response.getGraphObject() != null))  {
		            		GraphObject go  =  response.getGraphObject();
		            		JSONObject  jso =  go.getInnerJSONObject();
		            		Trace.d("FBManager", "The response data is " + jso);
		            		if (facebookCallback != null) {
		            			facebookCallback.facebookShareComplete();
		            		}
		            	}
		            	else {
		            		logout();
		            		if (facebookCallback != null) {
		            			facebookCallback.facebookShareFailed();
		            		}
		            	}
		            	currentOperation = NONE;
		            }});
		    
		    // Adds the caption to the upload request's own parameters rather than replacing them,
		    // so the photo parameter is kept.
		    Bundle parameters = request.getParameters();
		    parameters.putAll(params);
		    request.setParameters(parameters);
		    request.executeAsync();
		} catch (FileNotFoundException e) {
			// newUploadPhotoRequest throws this when the file cannot be opened; the flow then ends
			// as a failed share.
			Toast.makeText(activity, "Share on Facebook not working", Toast.LENGTH_LONG).show();
			e.printStackTrace(); 
			if (facebookCallback != null) {
				facebookCallback.facebookShareFailed();
			}
			currentOperation = NONE;
		}
	}
	
    private void openFacebookPage(String pageId) {
    	// Set before launching so the next "not liked" result starts the retry loop instead of
    	// opening the page again.
    	hasOpenedFacebookPage = true; 
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("fb://page/" + pageId));
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(facebookIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if(list.size() > 0) {
        	facebookIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);  
        	activity.startActivity(facebookIntent);
        }
        else {
    		String facebookUrl = "https://m.facebook.com/" + pageId;
        	Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(facebookUrl));
            activity.startActivity(intent);
        }
    }
    
	/**
	 * Receives flow results. facebookLikeCompleted gets the checked id and whether the like was
	 * found. A login failure during a like arrives as facebookShareFailed.
	 */
	public interface FacebookCallback {
		public void facebookShareComplete();
		public void facebookShareFailed();
		public void facebookLikeCompleted(String objectId, boolean isLiked);
		public void facebookFriendsList(ArrayList<FacebookFriend> friends);
		public void facebookFriendsListError();
	}

}
