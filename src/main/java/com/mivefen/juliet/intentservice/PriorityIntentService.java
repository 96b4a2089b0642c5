/*
 * Runs queued intents one at a time, starting every high-priority intent before any low-priority
 * one. The add methods enqueue into shared static lists and call pushToPipe, which starts a
 * service only when nothing is queued or running. onHandleIntent marks the work as running, calls
 * the subclass's handleIntent, then clears the flag and pushes the next intent.
 */
package com.mivefen.juliet.intentservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public abstract class PriorityIntentService extends IntentService {
	/**
	 * Static, so every instance shares these lists and flags, each guarded by the class lock.
	 */
	private static ArrayList<Intent> lowPriorityItems = new ArrayList<Intent>();
	private static ArrayList<Intent> highPriorityItems = new ArrayList<Intent>();
	private static boolean currentlyRunning = false;
	private static boolean currentlyQueued = false;
	
	public PriorityIntentService() {
		super("priority");
		currentlyRunning = false;
		currentlyQueued = false;
	}
	
	public static synchronized void addItem(Context context, Intent intent) {
		lowPriorityItems.add(intent);	
		pushToPipe(context);
	}
	
	public static synchronized void addHighPriorityItem(Context context, Intent intent) {
		highPriorityItems.add(intent);
		pushToPipe(context);
	}
	
	private static synchronized void pushToPipe(Context context) {
		// Two quick addItem calls start only the first intent; the second waits for the finally
		// block.
		if(!currentlyRunning && !currentlyQueued) {
			if(highPriorityItems.size() > 0) {
				Intent intent = highPriorityItems.remove(0);
				try {
					currentlyQueued = true;
					context.startService(intent);
				} catch(Exception e) {
					// Resetting the flag lets a later push start the next intent; the removed
					// intent is not put back.
					currentlyQueued = false;
				}
			} else if(lowPriorityItems.size() > 0) {
				Intent intent = lowPriorityItems.remove(0);
				try {
					currentlyQueued = true;
					context.startService(intent);
				} catch(Exception e) {
					currentlyQueued = false;
				}
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		synchronized(PriorityIntentService.class) {
			currentlyRunning = true;
			currentlyQueued = false;
		}
		try {
			handleIntent(intent);
		} catch(Exception e) {
			// Failures of a single item are ignored so the queue keeps moving
			return;
		} finally {
			// This runs even after the catch block's return, so a failed item still lets the next
			// one start.
			synchronized(PriorityIntentService.class) {
				currentlyRunning = false;
				pushToPipe(this.getApplicationContext());
			}
		}
	}
	
	protected abstract void handleIntent(Intent intent);

}
