/*
 * Declares the callback that passes each log line as a plain string to a listener.
 */
package com.landeza.stmdfuusb;

public class CLogger {
    public interface IOnLogStr {
        void onLogStr(String str);
    }
}
