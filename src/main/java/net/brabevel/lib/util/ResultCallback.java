/*
 * Groups small callback interfaces that report an int result, plain completion, or a result with
 * extras.
 */
package net.brabevel.lib.util;

public class ResultCallback {

    public interface IntCallback {
        void onResult(int result);
    }

    public interface DoneCallback {
        void onDone();
    }

    public interface UriCallback {
        void onResult(int result, Object extras);
    }
}
