/*
 * Wraps one shared twitter4j client that posts a photo tweet and runs the browser OAuth login. The
 * access token and secret live in the default shared preferences: the constructor loads them into
 * the client, handleCallback writes them, logout removes them, and isLoggedIn checks for the token
 * key. When share or login finds no saved token, the wanted action goes into currentOperation, and
 * loginInternal fetches a request token in the background and opens the authentication page in a
 * browser. The redirect to CALLBACK_URL must then be passed to handleCallback, which trades the
 * verifier for an access token and resumes the share or reports the login through the
 * TwitterCallback.
 */
package com.mivefen.juliet.external;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.GrandCentralDispatch.Dispatchable;
import com.mivefen.juliet.core.JulietUtilities;

import java.io.File;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Toast;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterManager {
    /**
     * Redirect target handed to the service with the request token; handleCallback acts only on
     * URIs that start with this prefix.
     */
    public static final String CALLBACK_URL = "oauth://com.mivefen.juliet";
    
	public static final String EXTRA_OAUTH = "twitter_oauth";
    /**
     * Name of the query parameter on the redirect URI that carries the verifier.
     */
    public static final String EXTRA_OAUTH_VERIFIER = "oauth_verifier";
    
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    
    /**
     * Preference keys for the saved access token; isLoggedIn tests only OAUTH_TOKEN, not the
     * secret.
     */
    private static final String OAUTH_TOKEN = "twitter_oauth_token";
    private static final String OAUTH_SECRET = "twitter_oauth_secret";
    
    /**
     * Values of currentOperation, telling handleCallback what to do once a login started by share
     * or login finishes.
     */
    private static final int NONE = 0;
    private static final int SHARE = 1;
    private static final int LOGIN = 2;
	
	private static TwitterManager manager;
	private Twitter twitter;
	
	public interface TwitterCallback {
		public void twitterLoginCompleted();
		public void twitterPostCompleted(Status status);
		public void twitterPostFailed();
	}
	private TwitterCallback twitterCallback = null;
	
	/**
	 * Written by getAuthenticationUrl and read by handleCallback, so a second login started before
	 * the first redirect arrives replaces the token the verifier is checked against.
	 */
	private RequestToken requestToken = null;
	/** Set while the one new login that a failed request-token fetch starts is running. */
	private boolean loginRestarted = false;
	
	private Activity activity = null;
	/**
	 * Path of the photo file on disk, and the tweet text; each call to share overwrites both
	 * before any login starts.
	 */
	private String sharePhotoUrl = null;
	private String sharePhotoMessage = null;

	private int currentOperation = NONE;
	
	/**
	 * The client gets an access token only when both the token and the secret were saved;
	 * otherwise it has just the consumer key until handleCallback stores new credentials.
	 */
	private TwitterManager (Activity theActivity) {
		twitter = null;
		activity = theActivity;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(theActivity);
        String oauthToken = prefs.getString(OAUTH_TOKEN, null);
        String oauthSecret = prefs.getString(OAUTH_SECRET, null);
        
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(CONSUMER_KEY);
        builder.setOAuthConsumerSecret(CONSUMER_SECRET);
        Configuration conf = builder.build();
        
        TwitterFactory factory = new TwitterFactory(conf);
        twitter = factory.getInstance();
        	
        if (oauthToken != null && oauthSecret != null) {
        	twitter.setOAuthAccessToken(new AccessToken(oauthToken, oauthSecret));
        }
	}
	/**
	 * Only the first call creates the manager. Later calls replace the stored Activity, so
	 * preferences, toasts and browser launches use the most recent Activity.
	 */
	public static TwitterManager getInstance(Activity activity) {
		if (manager == null) {
			manager =  new TwitterManager(activity);
		}
		else {
			manager.activity = activity;
		}
		
		return manager;
	}
	
	public void setCallback(TwitterCallback theCallback) {
		twitterCallback = theCallback;
	}
	
	/**
	 * Looks up the authenticated user over the network; a missing access token or a failed request
	 * is printed and gives null.
	 */
	public String getProfilePhotoUrl() {
        String profilePhotoUrl = null;
        
        if (twitter != null) {
	    	try {
	        	User user = twitter.showUser(twitter.getId());
	    	
	    		profilePhotoUrl = user.getProfileImageURL();
	        } catch (IllegalStateException e) {
	        	e.printStackTrace();
	        } catch (TwitterException e) {
	        	e.printStackTrace();
	        }
        }
    	
    	return profilePhotoUrl;
    }
	
	/**
	 * Returns null if no access token is set or the request fails.
	 */
	public String getScreenName() {
		String screenName = null;
		
		if (twitter != null) {
    		try {
    			screenName = twitter.getScreenName();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
		
		return screenName;
	}

	/**
	 * Keeps the request token in a field because handleCallback must exchange the verifier against
	 * this same token. On failure the saved credentials are cleared, a new login is started in the
	 * background unless this call is that new login, and this call returns null.
	 */
	public String getAuthenticationUrl() {
		String url = null;
		
		try {
			requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
			url = requestToken.getAuthenticationURL();
			loginRestarted = false;
		} catch (TwitterException e) {
            // clear the saved token and start the login again, once
			e.printStackTrace();
			logout();
			// Example: the first failure turns false into true and starts one new login; if that
			// login's fetch also fails, true turns back into false and nothing more is started; a
			// success resets the flag to false.
			loginRestarted = !loginRestarted;
			if (loginRestarted) {
				loginInternal();
			}
	    }
		 
		return url;
	}
	
	/**
	 * With a saved token the post runs at once in the background; otherwise SHARE is recorded so
	 * handleCallback posts the stored message after the user signs in.
	 */
	public void share(String message, String photoPath) {
		sharePhotoUrl = photoPath;
		sharePhotoMessage = message;
		
		if (isLoggedIn()) {
			GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {

				@Override
				public void run() {
					shareInternal();	
				}
				
			});
		}
		else {
			currentOperation = SHARE;
			loginInternal();
		}
	}
	
	/**
	 * An existing saved token reports success straight away, on the caller's thread.
	 */
	public void login() {
		if (isLoggedIn()) {
			if (twitterCallback != null) {
				twitterCallback.twitterLoginCompleted();
			}
		}
		else {
			currentOperation = LOGIN;
			loginInternal();
		}
	}
	
	/**
	 * Only checks that a token is stored, not that the service still accepts it.
	 */
	public boolean isLoggedIn() {		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		return prefs.contains(OAUTH_TOKEN);
	}
	
	/**
	 * A null URL means the request-token fetch failed, so no browser is opened; any error while
	 * launching the VIEW intent is printed and dropped.
	 */
	public void loginInternal() {
		GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {

			@Override
			public void run() {
				try {
					String authUrl = getAuthenticationUrl();
					
					if (authUrl != null) {
						activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(authUrl)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * commit writes the removal synchronously, so isLoggedIn returns false as soon as this
	 * returns.
	 */
	public void logout() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(OAUTH_TOKEN);
		editor.remove(OAUTH_SECRET);
		editor.commit();
		
		twitter.setOAuthAccessToken(null);
		twitter.shutdown();
	}
	
	private void shareInternal() {
		currentOperation = NONE;
		// Temporary copy sits next to the photo: "/x/p.jpg" becomes "/x/p.jpgtemp".
		String tempPhotoUrl = sharePhotoUrl + "temp";
		
		try {
			GrandCentralDispatch.runOnUiThread(new Dispatchable() {

				@Override
				public void run() {
					Toast.makeText(activity, "Sending Tweet", Toast.LENGTH_SHORT).show();
				}
				
			});
			
	    	// Draw the photo onto a white background and save it as a temporary copy
			try {
				Bitmap tempPhoto = BitmapFactory.decodeFile(sharePhotoUrl);

				// Same size and pixel config as the decoded photo; filling white first makes
				// transparent pixels show white once the photo is drawn over it.
				Bitmap whiteBackgroundPhoto = Bitmap.createBitmap(tempPhoto.getWidth(), tempPhoto.getHeight(), tempPhoto.getConfig());
				Canvas canvas = new Canvas(whiteBackgroundPhoto);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(tempPhoto, new Matrix(), new Paint());

				JulietUtilities.writeBitmapToFile(activity, whiteBackgroundPhoto, tempPhotoUrl);
			} catch (Exception e) {
				e.printStackTrace();
				// If decoding or writing fails (decodeFile returning null ends up here too), the
				// original file is posted instead.
				tempPhotoUrl = sharePhotoUrl;
			}
			
			// Stays null when updateStatus throws IllegalStateException, which leads to
			// twitterPostFailed below.
			Status status = null;
			
			try {
				StatusUpdate photoStatus = new StatusUpdate(sharePhotoMessage);
	    		photoStatus.setMedia(new File(tempPhotoUrl));
	    		status = twitter.updateStatus(photoStatus);
	    		
				GrandCentralDispatch.runOnUiThread(new Dispatchable() {

					@Override
					public void run() {
						Toast.makeText(activity, "Tweet successful", Toast.LENGTH_SHORT).show();
					}
					
				});
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			
			currentOperation = NONE;
			if (twitterCallback != null) {
				if (status != null) {
					twitterCallback.twitterPostCompleted(status);
				}
				else {
					twitterCallback.twitterPostFailed();
				}
			}
	    } catch (TwitterException e) {
	    	e.printStackTrace();
	    	if (twitterCallback != null) {
	    		twitterCallback.twitterPostFailed();
	    	}
	    } finally {
	    	// Deletes the temporary copy, whatever the outcome of the post.
	    	File temp = new File(sharePhotoUrl + "temp");
	    	if (temp.exists()) {
	    		temp.delete();
	    	}
		}
	}
	
	/**
	 * Returns, without waiting, whether data is the OAuth redirect; the token exchange itself runs
	 * in a background task using the same test.
	 */
	public boolean handleCallback(final Uri data) {
		GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {

			@Override
			public void run() {
				if (data != null && data.toString().startsWith(CALLBACK_URL)) {
			        String verifier = data.getQueryParameter(EXTRA_OAUTH_VERIFIER);
			 
			        try {
			            // Needs the requestToken from the getAuthenticationUrl call that produced
			            // this redirect.
			            AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
	
			            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			            SharedPreferences.Editor editor = prefs.edit();
			            editor.putString(OAUTH_TOKEN, accessToken.getToken());
			            editor.putString(OAUTH_SECRET, accessToken.getTokenSecret());
			            editor.commit();
			 
			            // SHARE posts right away on this background thread; a plain LOGIN only
			            // notifies the callback.
			            if (currentOperation == SHARE) {
			            	shareInternal();
			            }
			            else if (currentOperation == LOGIN && twitterCallback != null) {
			            	twitterCallback.twitterLoginCompleted();
			            }
			        } catch (Exception e) {
			        	e.printStackTrace();
			        	if (currentOperation == SHARE && twitterCallback != null) {
			        		twitterCallback.twitterPostFailed();
			        	}
			        	// Clears the pending action so a later redirect does not resume a failed
			        	// share.
			        	currentOperation = NONE;
			        }
			    }
			}
			
		});
		
	    return (data != null && data.toString().startsWith(CALLBACK_URL));
	}
	
}
