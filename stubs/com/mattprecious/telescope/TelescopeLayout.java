// Stand-in for Telescope (bug reports with a screenshot): the layout that captures the screen.
// The stand-in captures nothing; cleanUp() deletes the folder where captures are kept.
package com.mattprecious.telescope;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;

public class TelescopeLayout extends FrameLayout {
    private static final String SCREENSHOT_FOLDER = "telescope";

    public TelescopeLayout(Context context) {
        super(context);
    }

    public TelescopeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Deletes the screenshots kept for bug reports. */
    public static void cleanUp(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root != null) {
            delete(new File(root, SCREENSHOT_FOLDER));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
