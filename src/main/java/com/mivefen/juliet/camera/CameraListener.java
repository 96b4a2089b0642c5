/*
 * Single callback reporting the finished picture; CameraActivity treats a null descriptor as
 * failure.
 */
package com.mivefen.juliet.camera;

public interface CameraListener
{
    public void pictureTakenAndEdited(PictureDescriptor descriptor);
}
