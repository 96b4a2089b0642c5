/*
 * Callback that hands over the file path of a selected image.
 */
package com.mivefen.juliet;

public interface JulietImageSelectDelegate {
	public void imageSelectDidSelectImage(String imagePath);
}
