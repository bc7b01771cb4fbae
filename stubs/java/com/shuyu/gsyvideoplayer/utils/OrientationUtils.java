// Stand-in for OrientationUtils of the GSYVideoPlayer library (com.shuyu.gsyvideoplayer), which
// cannot be had here. The app only declares a field of this type, so it has no members.
package com.shuyu.gsyvideoplayer.utils;

public class OrientationUtils {
}
