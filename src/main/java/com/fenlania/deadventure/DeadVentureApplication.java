package com.fenlania.deadventure;

import android.app.Application;
import android.os.Build;

/**
 * Custom Unified Exception Handler
 */
public class DeadVentureApplication extends Application {

    // default ueh
    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    // create ueh
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        // Wraps every uncaught throwable in an Error whose message carries the build fingerprint,
        // with the original as its cause.
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            String message = "Fingerprint: " + Build.FINGERPRINT;

            // create new error that encloses another one
            Error err = new Error(message, ex);

            // drop the wrapper's own stack frames from the dump
            err.setStackTrace(new StackTraceElement[0]);


            // call default ueh
            androidDefaultUEH.uncaughtException(thread, err);
        }
    };

    /**
     * The previous default handler is kept so crashes are still passed to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // If installing fails, the error is ignored and the previous handler stays in place.
        try {

            // get default ueh
            androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();


            // set default uncaught exception handler
            Thread.setDefaultUncaughtExceptionHandler(handler);


        } catch (Exception e) {
            // catch any exceptions while setting default UEH
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();


    }

}
