/*
 * Stand-in for the android-scalablevideoview library's ScalableType: how a ScalableVideoView
 * fits its video into the view.
 */
package com.yqritc.scalablevideoview;

public enum ScalableType {
    /** Fill the view, keeping the video's aspect ratio and cutting off what sticks out. */
    CENTER_CROP
}
