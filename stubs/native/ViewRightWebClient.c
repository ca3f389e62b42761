/*
 * Stand-in for the native DRM client library "ViewRightWebClient" that both
 * MainActivity classes load with System.loadLibrary. The real library can't
 * be had; this empty one only lets those classes load on the JVM.
 */
