/*
 * Full-screen picker that pages through twelve bundled backgrounds with Universal Image Loader and
 * records the index of the chosen page. The pager opens at the index saved under key_wallpaper.
 * When the starting intent carries extra_wallpaper, the OK button returns the current index as a
 * result. Otherwise it saves the index, resets key_gallery and opens MainActivity. The loader is
 * initialised in onCreate and stopped, cleared and destroyed in onDestroy.
 */
package com.smart.mobile.lin.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.util.PreferenceUtils;

public class Wallpaper extends Activity {
	private ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	/**
	 * Set in onCreate when the intent has extra_wallpaper; it decides whether OK returns a result
	 * or saves the choice itself.
	 */
	private boolean launchedForResult;
	private Handler handler = new Handler();
	
	/**
	 * Loader URIs for the same drawables as wallpaperIds, in the same order, so one pager position
	 * indexes both arrays.
	 */
	String[] imageUris = new String[] {
			"drawable://" + R.drawable.bg0,
			"drawable://" + R.drawable.bg1,
			"drawable://" + R.drawable.bg2,
			"drawable://" + R.drawable.bg3,
			"drawable://" + R.drawable.bg4,
			"drawable://" + R.drawable.bg5,
			"drawable://" + R.drawable.bg6,
			"drawable://" + R.drawable.bg7,
			"drawable://" + R.drawable.bg8,
			"drawable://" + R.drawable.bg9,
			"drawable://" + R.drawable.bg10, 
			"drawable://" + R.drawable.bg11 
	};
	
	/**
	 * Resource ids indexed by the stored wallpaper position; their order must match imageUris, or
	 * a saved index would point at a different image.
	 */
	public static final Integer[] wallpaperIds = {
	        R.drawable.bg0, R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, 
	        R.drawable.bg4, R.drawable.bg5,
	        R.drawable.bg6, R.drawable.bg7,
	        R.drawable.bg8, R.drawable.bg9,
	        R.drawable.bg10, R.drawable.bg11
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fr_image_pager);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		imageLoader.init(config);
		// A missing or failed image falls back to bg0. RGB_565 uses two bytes per pixel instead of
		// ARGB_8888's four, and each image fades in over 300 ms.
		displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.bg0)
				.showImageOnFail(R.drawable.bg0).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
		
		ViewPager pager = (ViewPager) findViewById(R.id.mypager);
		pager.setAdapter( new ImagePagerAdapter());
		// Defaults to page 0 when nothing is saved; ViewPager clamps the position to its item
		// range.
		int pos=PreferenceUtils.getPreferenceInt(this, "key_wallpaper", 0);
		pager.setCurrentItem(pos);
		Intent intent = getIntent();
        if (intent != null && intent.hasExtra("extra_wallpaper")) {
			launchedForResult = true;
		}
		final Wallpaper wallpaper = this;
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ViewPager pager = (ViewPager) findViewById(R.id.mypager);
                
                // Reads the page on screen at click time, not the page the pager opened on.
                int pos = pager.getCurrentItem();
				if (launchedForResult) {
					Intent intent = new Intent();
					intent.putExtra("extra_wallpaper", pos);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// key_gallery is set to an empty string in the same commit as the index.
					// commit writes synchronously, so both values are stored before MainActivity
					// opens.
					SharedPreferences.Editor ed = PreferenceUtils.getSharePreference(wallpaper).edit();
					ed.putInt("key_wallpaper", pos);
					ed.putString("key_gallery", "");
					ed.commit();
					DisplayUtils.openActivity(wallpaper, MainActivity.class, true);
				}
			}
        }); 
				
		DisplayUtils.isNetworkConnected(this);
	}
	 @Override
	  protected void onDestroy() {
	    super.onDestroy();
	    // destroy drops the loader's configuration, which is why onCreate calls init again before
	    // the singleton displays anything on the next launch.
	    imageLoader.stop();
	    imageLoader.clearMemoryCache();
	    imageLoader.destroy();
	  }

	  @Override
	  protected void onPause() {
	    super.onPause();
	  }

	  /** Called when returning to the activity */
	  @Override
	  protected void onResume() {
	    super.onResume();
	  }
	  
	/**
	 * Inflates one page per URI on demand and removes it when ViewPager discards it; no adapter
	 * state is saved or restored.
	 */
	final class ImagePagerAdapter extends PagerAdapter {
			private LayoutInflater inflater;
			private Wallpaper wallpaper;
			ImagePagerAdapter() {
				wallpaper = Wallpaper.this;
				this.inflater =LayoutInflater.from(Wallpaper.this);
			}

		 	 @Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getCount() {
				return imageUris.length;
			}

			@Override
			public Object instantiateItem(ViewGroup view, final int position) {
				// Inflating with attachToRoot false and adding the page at index 0 below lets the
				// page view itself serve as the key object that isViewFromObject compares.
				View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
				assert imageLayout != null;
				ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
				final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
				// The spinner shows when loading starts and hides on completion or failure; a
				// failure also toasts a message chosen from the reason type.
				ImageLoader.getInstance().displayImage(imageUris[position], imageView, displayOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						spinner.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason reason) {
						String message = null;
						switch (reason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
						}
						Toast.makeText(wallpaper, message, Toast.LENGTH_SHORT).show();

						spinner.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						spinner.setVisibility(View.GONE);
					}
				});

	            view.addView(imageLayout, 0);
				return imageLayout;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view.equals(object);
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
			}

			@Override
			public Parcelable saveState() {
				return null;
			}
		}
}
