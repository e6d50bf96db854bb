/*
 * Holds a stream's size and frame rate, and compares them by value.
 */
package com.e1c.mobile.videocalls;

/** A video stream's size and frame rate; equal by value. */
public final class VideoSize {
    public int width;
    public int height;
    public int frameRate;

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VideoSize))
            return false;
        VideoSize size = (VideoSize) other;
        return width == size.width && height == size.height && frameRate == size.frameRate;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: 640x480 at 30 gives (640*31+480)*31+30 = 629950.
        return (width * 31 + height) * 31 + frameRate;
    }
}
