package com.google.ads;

/**
 * Stand-in for the ad service's request: the ad network is not part of this build, so a request
 * carries nothing.
 */
public class AdRequest {
}
