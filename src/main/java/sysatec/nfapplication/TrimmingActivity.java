/*
 * Lets the user crop an image passed by URI and returns the result through SharedPreferences
 * rather than the result Intent. The image is shown in a CropImageView; OK encodes the cropped
 * bitmap as Base64 PNG, stores it under the key bitmap and finishes with RESULT_OK, while cancel
 * just finishes.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.isseiaoki.simplecropview.CropImageView;

import java.io.ByteArrayOutputStream;

import sysatec.nfapplication.images.BitmapUtils;

public class TrimmingActivity extends AppCompatActivity {

    TextView okButton, cancelButton;
    CropImageView cropImageView;
    ProgressBar progressBar;
    /**
     * Name of the SharedPreferences file that carries the cropped image back to the caller.
     */
    String PREFERENCE_BITMAP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimming);

        PREFERENCE_BITMAP = getString(R.string.bitmap_save);

        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        cropImageView = (CropImageView)findViewById(R.id.crop_image_view);
        okButton = (TextView)findViewById(R.id.trimming_ok);
        cancelButton = (TextView)findViewById(R.id.trimming_cancel);

        Intent intent = getIntent();

        // The launching Intent must carry a uri string extra; Uri.parse throws on a null string.
        Uri imageUri = Uri.parse(intent.getStringExtra("uri"));
        // Asks the media scanner to index the file at the URI's path as a JPEG; no completion
        // callback is used.
        MediaScannerConnection.scanFile(this, new String[]{imageUri.getPath()}, new String[]{"image/jpeg"}, null);
        // The crop view shows the bitmap returned by BitmapUtils.zip for this URI.
        Bitmap bitmap = BitmapUtils.zip(this, imageUri);
        cropImageView.setImageBitmap(bitmap);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("onClick", "true");
                // Hides the crop view and both buttons and shows the progress bar while the crop
                // is encoded and saved.
                progressBar.setVisibility(View.VISIBLE);
                cropImageView.setVisibility(View.INVISIBLE);
                okButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                Bitmap bitmap = cropImageView.getCroppedBitmap();
                Log.d("bitmap", "cropImageView.get");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                String bitmapStr = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                SharedPreferences pref = getSharedPreferences(PREFERENCE_BITMAP, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("bitmap", bitmapStr);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the caller can read the bitmap key as soon as it gets the result.
                editor.apply();
                Intent intent = new Intent();
                // The result Intent carries no data; the caller reads the image from the
                // preferences.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED, and the stored
                // bitmap entry is left unchanged.
                finish();
            }
        });
    }
}
