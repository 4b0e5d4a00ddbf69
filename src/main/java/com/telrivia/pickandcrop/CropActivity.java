/*
 * Lets the user pick one photo with the photo picker, crop it to a fixed aspect ratio, and returns
 * the saved crop's path. The ratio comes from the starting intent. onCreate launches the picker,
 * onActivityResult decodes the chosen file into the crop view, and the done item passes the
 * cropped bitmap to PickAndCrop.saveImage, then finishes with the path under KEY_CROP_IMAGE. The
 * chosen path survives recreation through the saved instance state, where it is decoded again at
 * the default size.
 */
package com.telrivia.pickandcrop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.edmodo.cropper.CropImageView;

import java.util.ArrayList;

import me.iwf.photopicker.utils.PhotoPickerIntent;

public class CropActivity extends AppCompatActivity {

    private CropImageView cropImageView;
    private static final int REQUEST_CODE = 2;
    private static final String KEY_SELECTED_PHOTO = "key_selected_photo";
    private boolean returnData = false;
    private String selectedPhoto;

    private int defaultHeight;
    private int defaultWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_layout);
        setDefaultSize();
        Intent intent = getIntent();
        // Missing extras default to a 1:1 ratio.
        int ratioX = intent.getIntExtra(PickAndCrop.KEY_RATIO_X, 1);
        int ratioY = intent.getIntExtra(PickAndCrop.KEY_RATIO_Y, 1);
        cropImageView = (CropImageView) findViewById(R.id.crop);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setAspectRatio(ratioX, ratioY);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.cancel);
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                actionBar.setElevation(25f);
        }
        // The picker opens right away; this screen only shows the picked photo for cropping. A
        // recreated screen shows the photo picked before, or waits for the open picker's result.
        if (savedInstanceState == null) {
            openPicker();
        } else {
            selectedPhoto = savedInstanceState.getString(KEY_SELECTED_PHOTO);
            if (selectedPhoto != null)
                cropImageView.setImageBitmap(PickAndCrop.createImage(selectedPhoto, defaultHeight, defaultWidth));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is stored; the bitmap is decoded again from it when the screen is
        // recreated.
        outState.putString(KEY_SELECTED_PHOTO, selectedPhoto);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first selected photo is used, matching setPhotoCount(1).
        if ((requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null)) {
            ArrayList<String> select = data.getStringArrayListExtra("SELECTED_PHOTOS");
            returnData = true;
            // The crop view may not be measured yet when the result arrives. A size of zero falls
            // back to the 720x1080 default, so decoding still gets a positive target.
            int height = cropImageView.getMeasuredHeight();
            int width = cropImageView.getMeasuredWidth();
            if(height<=0)
                height = defaultHeight;
            if(width<=0)
                width = defaultWidth;
            if(select!=null&&select.size()>0) {
                selectedPhoto = select.get(0);
                cropImageView.setImageBitmap(PickAndCrop.createImage(selectedPhoto,height,width));
            }
        } else if (requestCode == REQUEST_CODE && resultCode == RESULT_CANCELED) {
            // onBackPressed finishes the screen without setting a result, so the caller receives
            // RESULT_CANCELED.
            onBackPressed();
        } else if (data == null) {
            // Any other result that carries no data also closes the screen.
            onBackPressed();
        }
    }

    private void setDefaultSize(){
        // This is the decode target used when the crop view has no measured size yet, as on
        // recreation.
        defaultHeight = 1080;
        defaultWidth = 720;
    }

    private void openPicker() {
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        intent.setPhotoCount(1);
        startActivityForResult(intent,REQUEST_CODE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The up arrow acts like back, so it also ends with a cancelled result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else if (item.getItemId() == R.id.action_done) {
            Intent intent = new Intent();
            // saveImage returns null if the cropped bitmap is null or writing fails, so the caller
            // can get RESULT_OK with a null path. The quality of 80 has no effect, because PNG
            // output ignores it.
            String savePath = PickAndCrop.saveImage(cropImageView.getCroppedImage(), 80);
            intent.putExtra(PickAndCrop.KEY_CROP_IMAGE, savePath);
            setResult(RESULT_OK, intent);
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
