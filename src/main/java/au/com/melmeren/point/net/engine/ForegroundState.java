package au.com.melmeren.point.net.engine;

/**
 * Whether the application is in the foreground or background
 */

enum ForegroundState {

        /** The application is in the Foreground */
        FOREGROUND,

        /** The application is in the Background*/
        BACKGROUND

}
