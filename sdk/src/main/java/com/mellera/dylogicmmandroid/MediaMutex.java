package com.mellera.dylogicmmandroid;

/**
 * Its class object is the lock that camera, audio and video composer setup share.
 */
public final class MediaMutex {

	private MediaMutex() { }
}
