/*
 * A Runnable that keeps an ImageView and a Bitmap together and puts the bitmap on that view when
 * run.
 */
package com.welravo.android.tvthai.lazylist;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageDisplayer implements Runnable {
    public ImageView view;
    public Bitmap bmp;
    public ImageDisplayer(ImageView view, Bitmap bmp){ 
        this.view = view; this.bmp = bmp; 
    }
    public void run() { 
        view.setImageBitmap(bmp);
    }		
}
