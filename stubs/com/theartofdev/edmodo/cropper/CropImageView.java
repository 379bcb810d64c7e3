// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper), which is not
// served. Only its Guidelines enum is used.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
