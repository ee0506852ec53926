/*
 * Stand-in for the StartApp ad SDK's ad object; it holds nothing here.
 */
package com.startapp.android.publish.adsCommon;

public class Ad {
}
