/*
 * Chooses an image size from the device's screen-size class, for callers that pass any Context
 * with resources.
 */
package co.uk.elletix.helpers;

import android.content.Context;
import android.content.res.Configuration;

public class ImageHelper  {

    public final static int phone_image_size = 320;
    public final static int tablet_image_size = 5000;


    /**
     * Large and extra-large screens keep tablet_image_size. Every other size class, including
     * undefined, gets phone_image_size.
     */
    public static int getImageSize(Context c)
    {
        // Starting at the tablet value means the large cases only need to break.
        int imageSize = tablet_image_size;
        int screenLayout = c.getResources().getConfiguration().screenLayout;
        // The mask keeps only the size bits, so a large screen returns 5000, while a normal phone
        // falls to default and returns 320.
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                break;
            default:
                imageSize = phone_image_size;

        }

        return imageSize;
    }

}
