/*
 * Runs a static live wallpaper that draws a single bitmap stretched over the whole surface. Each
 * engine's constructor loads that bitmap into a field shared by the service. It decodes a
 * user-chosen gallery file, downsampled and scaled to the screen size, or a bundled raw resource
 * chosen by a preference index, and falls back to the bundled resource if the file cannot be
 * loaded. onSurfaceChanged works out the source and destination rectangles and draws one frame,
 * and the service's onDestroy recycles the bitmap.
 */
package com.smart.mobile.lin.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.smart.mobile.lin.activity.Wallpaper;
import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.util.PreferenceUtils;

import java.io.FileInputStream;
import java.io.InputStream;

public class LockerWallpaper extends WallpaperService {
    
    /**
     * Shared by every engine this service creates; a new engine replaces it, and the service's
     * onDestroy recycles it.
     */
    private Bitmap wallpaperBitmap;
    private int screenWidth;
    private int screenHeight;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (wallpaperBitmap != null && !wallpaperBitmap.isRecycled()) {
                wallpaperBitmap.recycle();
                wallpaperBitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }
    
    /**
     * Does all of its decoding in the constructor, so the image reflects the preferences as they
     * were when the engine was created.
     */
    final class WallpaperEngine extends Engine {
        private Paint paint;
        
        private LockerWallpaper wallpaper;
        
        public WallpaperEngine() {
            super();
            
            wallpaper = LockerWallpaper.this;
            
            paint = new Paint();
            // SRC mode copies the bitmap's pixels, alpha included, over the surface instead of
            // blending with what was there before.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            
            InputStream in = null;
            
            // Index into Wallpaper.wallpaperIds, used when no gallery path is stored and on any
            // failure while loading the gallery file.
            int wallpaperId = PreferenceUtils.getPreferenceInt(wallpaper, "key_wallpaper", 0);
            String gallery = PreferenceUtils.getPreferenceString(wallpaper, "key_gallery", "");
            
			try {
				if (!"".equals(gallery)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
	                // The first pass reads only the image size into options, so a sample size can
	                // be picked without decoding the full image.
	                options.inJustDecodeBounds = true;
	                FileInputStream fileInputStream = new FileInputStream(gallery);
	                BitmapFactory.decodeStream(fileInputStream, null, options);
	                
	                // These locals hide the service fields of the same name, so the fields are set
	                // only in onSurfaceChanged.
	                int screenWidth = DisplayUtils.getScreenWidth(wallpaper);
	                int screenHeight = DisplayUtils.getScreenHeight(wallpaper);
	                options.inSampleSize = DisplayUtils.calculateInSampleSize(options, screenWidth, screenHeight);
	                options.inJustDecodeBounds = false;
	                
	                FileInputStream decodeInputStream = new FileInputStream(gallery);
	                Bitmap oriBitmap = BitmapFactory.decodeStream(decodeInputStream, null, options);
	                decodeInputStream.close();
	                
	         		if (oriBitmap != null) {
	         			// Sampling can still leave the bitmap larger than the screen; for example,
	         			// a 1080x2400 result on a 1080x1920 screen exceeds the height and is
	         			// scaled to the screen size.
	         			if (oriBitmap.getWidth() > screenWidth || oriBitmap.getHeight() > screenHeight) {
	         				oriBitmap = DisplayUtils.scaleBitmap(oriBitmap, DisplayUtils.getScreenWidth(wallpaper), DisplayUtils.getScreenHeight(wallpaper));
	         			}
	         		}

	         		if (oriBitmap != null) {
	         			// The old bitmap is recycled only after the new one has decoded, so a
	         			// failed decode keeps the current wallpaper.
	         			if (wallpaperBitmap != null && !wallpaperBitmap.isRecycled()) {
	         				wallpaperBitmap.recycle();
	         				wallpaperBitmap = null;
	         				wallpaperBitmap = oriBitmap;
	         				System.gc();
	         			} else {
	         				wallpaperBitmap = oriBitmap;
	         			}
	         		}

	         		fileInputStream.close();
				} else {
					in = wallpaper.getResources().openRawResource(Wallpaper.wallpaperIds[wallpaperId]);
		            wallpaperBitmap = BitmapFactory.decodeStream(in);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// fall back to the bundled wallpaper
				try {
					in = wallpaper.getResources().openRawResource(Wallpaper.wallpaperIds[wallpaperId]);
		            wallpaperBitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} finally {
				// Only the raw-resource stream is closed here; the gallery streams are closed
				// inside the try.
				if (in != null) {
	                try {
	                	in.close();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
			}
            
            // Sets the source to the full bitmap; onSurfaceChanged sets it again before drawing.
            if (wallpaperBitmap != null && !wallpaperBitmap.isRecycled()) {
                srcRect.left = 0;
                srcRect.top = 0;
                srcRect.right = wallpaperBitmap.getWidth();
                srcRect.bottom = wallpaperBitmap.getHeight();
            }  
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Lets the system deliver touch events to this engine.
            setTouchEventsEnabled(true);
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
        }
        



        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            screenWidth = width;
            screenHeight = height;
            
            
            // If no bitmap loaded, getWidth throws here and the exception is caught, so both
            // rectangles keep their previous values and the draw below is skipped.
            try {
                srcRect.left = 0;
                srcRect.top = 0;
                srcRect.right = wallpaperBitmap.getWidth();
                srcRect.bottom = wallpaperBitmap.getHeight();
                
                dstRect.left = 0;
                dstRect.top = 0;
                // The destination is the whole surface, so the bitmap is stretched to fill it
                // without keeping its aspect ratio.
                dstRect.right = screenWidth;
                dstRect.bottom = screenHeight;
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Draws one frame each time the surface size or format changes; this is the engine's
            // only drawing in this class.
            Canvas canvas = holder.lockCanvas();
            canvas.save();
            try {
                if (wallpaperBitmap != null && !wallpaperBitmap.isRecycled()) {
                    canvas.drawBitmap(wallpaperBitmap, srcRect, dstRect, paint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            canvas.restore();
            holder.unlockCanvasAndPost(canvas);
            
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
        }
        
        @Override
        public Bundle onCommand(String action, int x, int y, int z,
                Bundle extras, boolean resultRequested) {
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }
        
    }
}
