/*
 * Both methods write the given string to the debug log, tagged "TAG".
 */
package com.belnovio.myaarlibrary;

import android.util.Log;

public class LibraryClass {
    public void printLog(String val) {
        Log.d("TAG",val);
    }

    public void printLog2(String val)
    {
        Log.d("TAG",val);
    }
}
