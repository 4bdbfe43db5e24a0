/*
 * Lets the user crop an image to a fixed aspect ratio and saves the crop as a JPEG file. onCreate
 * picks the aspect ratio (the screen size, or the extra_width/extra_height extras) and the source
 * image (the launching intent's data URI, or a bundled wallpaper resource when extra_wallpaper is
 * given). It then decodes the image and hands it to the CropImageView. onClick takes the crop,
 * scales it down if a target size was passed, and overwrites the output file. It sets RESULT_OK
 * only when the write succeeds and always finishes; a failure in either step shows a toast.
 */
package com.smart.mobile.lin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.util.PreferenceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropActivity extends Activity implements View.OnClickListener{
	
	private CropImageView cropView;
	/**
	 * -1 means no bundled wallpaper was requested, so the image is read from the intent's data URI
	 * instead.
	 */
	private int wallpaperIndex=-1;
	private String photoPath;
	/**
	 * Both stay 0 unless extra_width is passed; onClick treats a cropWidth of 0 as "no target
	 * size" and skips scaling.
	 */
	private int cropWidth,cropHeight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop);
        // Default output name, replaced by extra_photo_path whenever extra_width is present.
        photoPath=DisplayUtils.getGalleryFileName();
        int w=DisplayUtils.getScreenWidth(this);
        int h=DisplayUtils.getScreenHeight(this);
        Intent intent=getIntent();
        if(intent!=null){
            if(intent.hasExtra("extra_width")){
                w=intent.getIntExtra("extra_width", w);
                // A missing extra keeps the screen value, e.g. extra_width 720 with no
                // extra_height gives a 720 by screen-height ratio.
                h=intent.getIntExtra("extra_height", h);
                cropWidth=w;
                cropHeight=h;
                photoPath=intent.getStringExtra("extra_photo_path");
            }
            if(intent.hasExtra("extra_wallpaper")){
                wallpaperIndex=intent.getIntExtra("extra_wallpaper", -1);
            }
        }
        try{
           
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither=false;                     //Disable Dithering mode
            options.inPreferredConfig=Bitmap.Config.ARGB_8888;  //Set default decoding mode 
            
            Bitmap bit=null;
            // Without a wallpaper index the image comes from the file path that PreferenceUtils
            // resolves from the launching intent's URI.
            if(wallpaperIndex==-1){
                String path =PreferenceUtils.getPath(this,getIntent().getData());
                bit=BitmapFactory.decodeFile(path,options);
            }
            else{
                // The index selects from Wallpaper.wallpaperIds; an index out of range throws, and
                // the catch block shows a toast and finishes.
                InputStream is = this.getResources().openRawResource(Wallpaper.wallpaperIds[wallpaperIndex]);
                // Decoded with default options, unlike the file branch, which forces ARGB_8888
                // without dithering.
                bit = BitmapFactory.decodeStream(is); 
                if(is!=null)
                    is.close();
            }
            
           
            findViewById(R.id.crop).setOnClickListener(this);
            cropView=(CropImageView)findViewById(R.id.cropView);
            cropView.setFixedAspectRatio(true);
            // The frame keeps the ratio w:h, e.g. a 1080x1920 screen gives a 9:16 crop frame.
            cropView.setAspectRatio(w, h);
            cropView.setImageBitmap(bit);
            
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(CropActivity.this, "Fail to crop wallpaper", Toast.LENGTH_LONG).show();
            finish();
        }
    }
    @Override
    public void onClick(View v) {
        try{
            Bitmap resized=cropView.getCroppedImage();
            // Only crops wider than the target are scaled, and always to exactly cropWidth x
            // cropHeight; e.g. with a 720x1280 target, a 1440x2560 crop becomes 720x1280, while a
            // 600x1067 crop is kept at its own size.
            if(cropWidth!=0 && resized.getWidth()>cropWidth)
                resized=Bitmap.createScaledBitmap(resized,cropWidth,cropHeight, true);
            
            File file = new File(DisplayUtils.getExternalFilePath(this,photoPath));
            // Any previous file at this path is removed, so each crop replaces the last one.
            if(file.exists())
                file.delete();
            try {
                FileOutputStream out = new FileOutputStream(file);
                // Quality 100 is the highest JPEG quality setting.
                resized.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
           
            // A failed write is rethrown to the outer block, so RESULT_OK means the file was saved.
            setResult(RESULT_OK);
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(CropActivity.this, "Fail to crop wallpaper,retry", Toast.LENGTH_LONG).show();
            
        }
        // Runs on success and failure alike; after a failure no result is set, so the caller
        // receives RESULT_CANCELED.
        finish();
    }
    
}
