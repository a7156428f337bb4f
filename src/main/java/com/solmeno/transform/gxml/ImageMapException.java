/*
 * Unchecked exception that the image map handlers throw for parse failures and mismatched link
 * data.
 */
package com.solmeno.transform.gxml;

public class ImageMapException extends RuntimeException {
    
    public ImageMapException(Throwable t) {
        super(t);
    }

    public ImageMapException(String msg) {
        super(msg);
    }

}
