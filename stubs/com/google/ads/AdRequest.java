package com.google.ads;

/**
 * Stand-in for the ad SDK's request; it carries nothing.
 */
public class AdRequest {
}
