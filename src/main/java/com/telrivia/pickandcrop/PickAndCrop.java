/*
 * Configures and launches CropActivity, and supplies the static helpers that screen uses to decode
 * the picked photo and save the crop. A caller sets options with the with* methods and calls
 * start, which fills in a default save path and sends the aspect ratio as intent extras. Ratio,
 * save path and output size live in static fields, so every instance shares them, and saveImage
 * reads them while CropActivity runs. start therefore has to run before saveImage can find a path.
 */
package com.telrivia.pickandcrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public final class PickAndCrop {
    private Activity useActivity;
    private static String mImageSavePath;
    static final String KEY_RATIO_X = "key_ratio_x";
    static final String KEY_RATIO_Y = "key_ratio_y";
    public static final String KEY_CROP_IMAGE = "key_crop_image";
    private int mRequestCode;
    /**
     * The ratio fields are static, so a ratio set once also applies to later instances that set
     * none.
     */
    private static int ratioX = 1;
    private static int ratioY = 1;
    /**
     * Zero or less means the size is derived from the ratio in checkImageSize. Any derived or
     * reduced size is written back here and reused by later saves.
     */
    private static int imageWidth;
    private static int imageHeight;
    private static final String DefaultImageName = "image.png";

    public PickAndCrop(Activity activity) {
        useActivity = activity;
    }

    public PickAndCrop withRequestCode(int requestCode) {
        this.mRequestCode = requestCode;
        return this;
    }

    public PickAndCrop withRatio(int x, int y) {
        ratioX = x;
        ratioY = y;
        return this;
    }

    public PickAndCrop withImageSavePath(String path) {
        mImageSavePath = path;
        return this;
    }

    public PickAndCrop withImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        return this;
    }

    public void start() {
        checkImagePath(useActivity);
        Intent intent = new Intent(useActivity, CropActivity.class);
        intent.putExtra(KEY_RATIO_X, ratioX);
        intent.putExtra(KEY_RATIO_Y, ratioY);
        useActivity.startActivityForResult(intent, mRequestCode);
    }

    private void checkImagePath(Activity activity) {
        if (mImageSavePath == null) {
            try {
                // getExternalFilesDir returns null when shared storage is unavailable. The
                // exception from toString then falls back to internal storage.
                mImageSavePath = activity.getExternalFilesDir(null).toString() + "/" + DefaultImageName;
            } catch (Exception e) {
                mImageSavePath = activity.getFilesDir().getAbsolutePath() + "/" + DefaultImageName;
            }
        }
    }

    private static void checkImageSize(int width, int height) {
        // Example: a 4:3 ratio with no size set gives a width of 300 and a height of 300*3/4 =
        // 225.
        if (imageHeight <= 0 || imageWidth <= 0) {
            imageWidth = 300;
            imageHeight = imageWidth * ratioY / ratioX;
        }
        // Example: a 240x240 crop with a 300x300 target at 1:1 has equal ratios, so the else
        // branch sets both sides to 240.
        if (imageHeight > height || imageWidth > width) {
            float imageRatio = ((float) width) / ((float) height);
            float reqRatio = ((float) ratioX) / ((float) ratioY);
            if (reqRatio > imageRatio) {
                imageHeight = height;
                imageWidth = (int) (imageHeight * reqRatio);
            } else {
                imageWidth = width;
                imageHeight = (int) (imageWidth / reqRatio);
            }
        }

    }

    static Bitmap createImage(String path, int reqHeight, int reqWidth) {
        Bitmap image = null;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels. The second pass decodes with the computed sample size.
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bitmapOptions);
        bitmapOptions.inSampleSize = computeSampleSize(bitmapOptions, reqHeight, reqWidth);
        bitmapOptions.inJustDecodeBounds = false;
        try {
            // Any exception is swallowed here, so a failed decode yields a null bitmap.
            image = BitmapFactory.decodeFile(path, bitmapOptions);
        } catch (Exception e) {
        }
        return image;
    }

    static int computeSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
        int sampleSize = 1;
        // Example: a photo 3000 wide and 4000 high against a 720x1080 target has a height/width of
        // 1.33, below 1.5, so the width decides. 3000/720 = 4, which decodes to 750x1000. Integer
        // division rounds down, and the decoder also rounds to a power of two, so the result can
        // stay larger than the target. The out fields written here are replaced by the second
        // decode.
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            float imageRatio = ((float) options.outHeight) / ((float) options.outWidth);
            float reqRatio = ((float) reqHeight) / ((float) reqWidth);
            if (imageRatio > reqRatio) {
                sampleSize = options.outHeight / reqHeight;
                options.outHeight = reqHeight;
                options.outWidth = (int) (options.outHeight / imageRatio);
            } else {
                sampleSize = options.outWidth / reqWidth;
                options.outWidth = reqWidth;
                options.outHeight = (int) (options.outWidth * imageRatio);
            }
        }
        return sampleSize;
    }

    static String saveImage(Bitmap image, int quality) {
        String returnPath = null;
        if (image != null) {
            checkImageSize(image.getWidth(), image.getHeight());
            File imageFile = new File(mImageSavePath);
            // An existing file is deleted first, so the new PNG replaces it completely.
            if (imageFile.exists()) imageFile.delete();
            try {
                FileOutputStream bos = new FileOutputStream(imageFile);
                // Scales to the stored output size without filtering. If any step throws, the
                // method returns null instead of the path.
                Bitmap saveImage = Bitmap.createScaledBitmap(image, imageWidth, imageHeight, false);
                saveImage.compress(Bitmap.CompressFormat.PNG, quality, bos);
                bos.flush();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
                return returnPath;
            }
            returnPath = mImageSavePath;
        }
        return returnPath;
    }
}
