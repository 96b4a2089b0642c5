/*
 * Callback that hands over the file path of a chosen image or video.
 */
package com.mivefen.juliet;

public interface JulietMomentsDelegate {

	public void momentsDidSelectImage(String path);
	public void momentsDidSelectVideo(String path);

}
