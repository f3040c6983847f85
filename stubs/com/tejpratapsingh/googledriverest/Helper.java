/*
 * Stand-in for the Google-Drive REST helper library (com.tejpratapsingh.googledriverest), which no
 * registry serves: Helper.GDException, the error its calls fail with.
 */
package com.tejpratapsingh.googledriverest;

public class Helper {

    public static class GDException extends Exception {
        public GDException(String message) {
            super(message);
        }
    }
}
