/*
 * Stand-in for the AdMob ad request of an outside ad service that is not available here.
 */
package com.google.ads;

public class AdRequest {
}
