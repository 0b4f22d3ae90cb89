/*
 * Reads a raw resource's entire content into a String with the platform default charset, returning
 * null if reading throws an IOException.
 */
package com.belrera.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class TextHelper {
       
        
        /** 
         * Reads a raw textfile resource into a String.
         * @return The file content.
         */
        public static String readRawTextFile(Context ctx, int resId)
        {
            InputStream inputStream = ctx.getResources().openRawResource(resId);

            String strText = null;

            try {
                byte[] buffer;
                // The buffer is sized from available() and filled by a single read call.
                buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                strText = new String(buffer);
            } catch (IOException e) {
            } finally {
                try { inputStream.close(); } catch (IOException e) { }
            }
            
            return strText;
        }

}
