/*
 * Lets the user preview an image given by a Uri and apply it as wallpaper, either fixed (pan and
 * zoom in a TouchImageView) or scrolled (drag a frame across a screen-wide copy of the image).
 * onCreate inflates the layout and finds the views, shows the fixed preview, then setup wires the
 * menus and finally clicks the saved mode's button, so the first preview follows the stored
 * preference. In fixed mode the zoom view's matrix and rect are cached through
 * MatrixChangeListener and handed to WallpaperHelper.setWallpaper. In scrolled mode Picasso loads
 * the image, setupFrame sizes the draggable frame, and setWallpaperScroll maps the frame's screen
 * edges back to image pixels. Other apps' set-as and viewer activities are reached through intents
 * with a read grant on the Uri.
 */
package ru.pelvaFen.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.activeandroid.Cache;
import com.squareup.picasso.MemoryPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.WallpaperHelper;
import ru.pelvaFen.net.PicassoHelper;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.IntentUtils;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.ui.widgets.TouchImageView;
import ru.pelvaFen.utils.Pref;

/**
 * Диалоговое окно для установки изображения на обои
 */
public class SetWallActivity extends BaseActivity {
	
	/**
	 * Zoomable preview for fixed mode; its drawable is also what validateImageView checks before
	 * any wallpaper is set, in both modes.
	 */
	TouchImageView mImageView;
	RelativeLayout mRoot;
	ImageView mImageViewScroll;
	/**
	 * Last visible rect reported by the zoom view; null until MatrixChangeListener receives its
	 * first callback.
	 */
	RectF mRect;	
	/**
	 * Last matrix reported by the zoom view, passed unchanged to WallpaperHelper; null until the
	 * first callback.
	 */
	Matrix mMatrix;
	/**
	 * mFrame is the draggable selection in scrolled mode; mLeftFrame and mRightFrame are resized
	 * on each drag to fill the strips left and right of it.
	 */
	ImageView mFrame,mLeftFrame,mRightFrame;
	View mOtherView;
	TextView mTxtSet;
	Toolbar mToolbar;
	private Uri mUri;
	RelativeLayout mScrollBox;	
	LinearLayout mResizePanel;
	/**
	 * Tracks whether the toolbar and resize panel are showing, so a tap on the preview toggles
	 * them.
	 */
	boolean isShow = true;
	/**
	 * Screen size in pixels, read once when the class loads; every size, threshold and frame limit
	 * in this activity is based on these two values.
	 */
	private static final int REL_HEIGHT , REL_WIDTH;
	View mSetWallFixView , mSetWallNotFixView;
	//menu
	LinearLayout gone_menu,menu_install,
			screen_both,screen_home, screen_lock, screen_double,screen_other,screen_view,
			menu_double,
			screen_double_grey,screen_double_sepia, screen_double_sketch, screen_double_negative,
			screen_double_blur,screen_double_blur_grey,screen_double_pixel,screen_double_pixel_grey,
			screen_double_diagonal,screen_double_out_bars;
	/**
	 * Labels on the extra double-menu entries; all are hidden when any of the FonApplication ad or
	 * subscription values is nonzero.
	 */
	TextView screen_double_pro1, screen_double_pro2, screen_double_pro3, screen_double_pro5,
			screen_double_pro4, screen_double_pro6, screen_double_pro7, screen_double_pro8;
	/**
	 * Full image size in pixels, filled by setupFrame on a background thread; setWallpaperScroll
	 * does nothing while the width is still 0.
	 */
	private int mRealImageWidth,
				mRealImageHeight;
	
	/**
	 * Intent extra read in setupFixView's layout callback and passed to setZoomMaxHeight; defaults
	 * to 0 when absent.
	 */
	private static final String EXTRA_CROP = "crop";
	
	static {
		// A static initializer runs once per class load, so these values do not follow later
		// rotation or display changes.
		REL_HEIGHT = SettingsPref.getRealScreenHeight(Cache.getContext());
		REL_WIDTH = SettingsPref.getRealScreenWidth(Cache.getContext());
	}
	
	/**
	 * Starts the activity with the image as the intent data; crop reaches setZoomMaxHeight, and
	 * down makes the save dialog follow SettingsHelper.isSaveFile instead of always showing.
	 */
	public static void open(Context context, Uri uri , int crop , final boolean down) {
		Intent intent = new Intent(context, SetWallActivity.class);
		intent.setData(uri);
		intent.putExtra(EXTRA_CROP, crop);
		intent.putExtra("downActivity",down);
		Log.d("SetWallDown",""+uri);
		context.startActivity(intent);
	}


	/**
	 * Lays content out under a translucent status bar: pads the view below the action bar by
	 * status bar plus action bar height, and sizes a fake status bar view where one is still
	 * drawn.
	 */
	protected void setStatusBarTranslucent() {
		View actionbarPadding = findViewById(R.id.bellow_actionbar);
		if (actionbarPadding != null) {
			int statusBarheight = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				statusBarheight = DisplayUtils.getStatusBarHeight(SetWallActivity.this);
			}

			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, typedValue, true);
			// Example: a 24 px status bar and a 56 px action bar give 80 px of top padding; below
			// KitKat the status part stays 0.
			actionbarPadding.setPadding(0, statusBarheight
					+ TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics())
					, 0, 0);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View fakeStatusBarView = findViewById(R.id.fake_status_bar);
			// The fake bar is hidden on API 22 and later unless the device is MIUI; elsewhere it
			// is shown at exactly the status bar height.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !SettingsPref.isMIUI(this)) {
				fakeStatusBarView.setVisibility(View.GONE);
			} else {
				fakeStatusBarView.setVisibility(View.VISIBLE);
				fakeStatusBarView.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						DisplayUtils.getStatusBarHeight(SetWallActivity.this)));
			}

            // Only added from KitKat on; the padding above assumes the window draws under the
            // status bar.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_test);
		// activity_set_wall is inflated into the first child of the content view that
		// activity_test provides, so both layouts' ids are found through this activity.
		ViewGroup root = (ViewGroup) ( (ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		LayoutInflater.from(this).inflate( R.layout.activity_set_wall, root, true );
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(getResources().getColor(R.color.primaryDarkTheme));
		}
		setStatusBarTranslucent();

		mToolbar = findViewById(R.id.toolbar);
		mTxtSet = findViewById(R.id.action_bar_title);
		
		mOtherView = findViewById(R.id.set_other);
		mResizePanel = findViewById( R.id.rezise_panel );
		mSetWallFixView = findViewById(R.id.set_wall_fix);
		mSetWallNotFixView = findViewById(R.id.set_wall_notfix);
		
		mImageView =  findViewById(R.id.image);
		mRoot = findViewById(R.id.root);
		mImageViewScroll = findViewById(R.id.image_scroll);
		mScrollBox = findViewById(R.id.scroll_type);
		mFrame = findViewById(R.id.frame);
		mLeftFrame = findViewById(R.id.left_frame);
		mRightFrame = findViewById(R.id.right_frame);
		//menu
		gone_menu = findViewById( R.id.gone_menu );
		menu_install = findViewById( R.id.menu_install );
		screen_both = findViewById( R.id.screen_both );
		screen_home = findViewById( R.id.screen_home );
		screen_lock = findViewById( R.id.screen_lock );
		screen_double = findViewById( R.id.screen_double );
		screen_other = findViewById( R.id.screen_other );
		screen_view = findViewById( R.id.screen_view );
		menu_double = findViewById( R.id.menu_double );
		screen_double_grey = findViewById( R.id.screen_double_grey );		
		screen_double_sepia = findViewById( R.id.screen_double_sepia );
		screen_double_sketch = findViewById( R.id.screen_double_sketch );
		screen_double_negative = findViewById( R.id.screen_double_negative );
		screen_double_blur = findViewById( R.id.screen_double_blur );
		screen_double_blur_grey = findViewById( R.id.screen_double_blur_grey );
		screen_double_pixel = findViewById( R.id.screen_double_pixel );
		screen_double_pixel_grey = findViewById( R.id.screen_double_pixel_grey );
		screen_double_diagonal = findViewById( R.id.screen_double_diagonal );
		screen_double_out_bars = findViewById( R.id.screen_double_out_bars );
		screen_double_pro1 = findViewById( R.id.screen_double_pro1 );
		screen_double_pro2 = findViewById( R.id.screen_double_pro2 );
		screen_double_pro3 = findViewById( R.id.screen_double_pro3 );
		screen_double_pro5 = findViewById( R.id.screen_double_pro5 );
		screen_double_pro4 = findViewById( R.id.screen_double_pro4 );
		screen_double_pro6 = findViewById( R.id.screen_double_pro6 );
		screen_double_pro7 = findViewById( R.id.screen_double_pro7 );
		screen_double_pro8 = findViewById( R.id.screen_double_pro8 );
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
			param.setMargins(0,DisplayUtils.getStatusBarHeight(this), 0, 0);
		}

		setupToolbar(mToolbar);
        // The preview is exactly one screen tall in pixels, matching the height used when the
        // bitmap is decoded in setupFixView.
        mImageView.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, REL_HEIGHT ) );
        mImageView.setDisableDoubleTap( true );
		
		// The Uri is read before showFixedType because setupFixView decodes it right away.
		mUri = getIntent().getData();
		 
		showFixedType();
		setup();

		// Only above KitKat, where the immersive sticky flag toggled there exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
			toggleHideyBar();
		}
	
	/**
	 * Wires every menu button to a wallpaper action, hides entries the device or account state
	 * does not allow, and ends by selecting the stored mode, which triggers that mode's preview
	 * setup.
	 */
	private void setup () {  
				
		mImageView.setOnMatrixChangeListener(new MatrixChangeListener());
		
		// On Xiaomi only the home and other entries remain; elsewhere the other entry is hidden
		// instead.
		if (SettingsPref.isXiaomi(this)) {
			screen_both.setVisibility(View.GONE);
			screen_lock.setVisibility(View.GONE);
			screen_double.setVisibility(View.GONE);
	    } else screen_other.setVisibility(View.GONE);
		
		gone_menu.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	            // The install menu only exists as a popup from Android N; on older versions this
	            // tap does nothing.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	            	menu_install.setVisibility(View.INVISIBLE);
	            	gone_menu.setVisibility(View.INVISIBLE);
	            	menu_double.setVisibility(View.INVISIBLE);
	            }
	        }
		});
		
		mTxtSet.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	    		// From N the title opens the target menu; below N it sets the wallpaper at once
	    		// with target code 0, the same code the both button uses.
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    			menu_install.setVisibility(View.VISIBLE);
	    			gone_menu.setVisibility(View.VISIBLE);
	    		}
	    		else {
		            if(mType == Pref.SetWallType.FIXED) {
		            	setWallpaper(0);
		            }
			    	else setWallpaperScroll(0);
	    		}
	        }
		});
		
		screen_both.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	            // Target codes passed to WallpaperHelper: 0 from the both button, 1 from home, 2
	            // from lock, and 11 to 20 from the double-menu entries in their order.
	            if(mType == Pref.SetWallType.FIXED)
	            	setWallpaper(0);
		    	else setWallpaperScroll(0);
	            // The toggle runs after the set call, which has already called finish, so it only
	            // matters if setting returned early because the image has not loaded.
	            if (menu_install.isShown())
        			menu_install.setVisibility(View.INVISIBLE);
        		else menu_install.setVisibility(View.VISIBLE);
	        }
		});
		
		screen_home.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	            if(mType == Pref.SetWallType.FIXED)
	            	setWallpaper(1);
		    	else setWallpaperScroll(1);
            	if (menu_install.isShown())
        			menu_install.setVisibility(View.INVISIBLE);
        		else menu_install.setVisibility(View.VISIBLE);
	        }
		});	
		
		screen_lock.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	            if(mType == Pref.SetWallType.FIXED)
	            	setWallpaper(2);
		    	else setWallpaperScroll(2);
            	if (menu_install.isShown())
        			menu_install.setVisibility(View.INVISIBLE);
	            else menu_install.setVisibility(View.VISIBLE);
	        }
		});		
		
		screen_view.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	if (menu_install.isShown())
        			menu_install.setVisibility(View.INVISIBLE);
	        	else menu_install.setVisibility(View.VISIBLE);
              	// Opens the image in a viewer with read permission; if no activity handles it, the
              	// exception falls back to the system set-as chooser.
              	try {
					Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
					} catch (Exception e) {
				requestSetWallpaper(mUri);
				}
	        }
		});		
		
		screen_other.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	requestSetWallpaper(mUri);
	        	if (menu_install.isShown())
        			menu_install.setVisibility(View.INVISIBLE);
	        	else menu_install.setVisibility(View.VISIBLE);
	        }
		});		
		
		// Swaps the target menu for the effects menu; nothing is set until an effect entry is
		// tapped.
		screen_double.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	menu_install.setVisibility(View.INVISIBLE);
	        	menu_double.setVisibility(View.VISIBLE);
	        }
		});
		
		// Some effects depend on screen height: under 1200 px the grey blur and grey pixel entries
		// are hidden, and under 1400 px also the diagonal and out-bars entries. Example: a 1280 px
		// screen keeps the first two and loses the last two.
		if (REL_HEIGHT < 1200) {
			screen_double_blur_grey.setVisibility(View.GONE);
    		screen_double_pixel_grey.setVisibility(View.GONE);
		}
		if (REL_HEIGHT < 1400) {
			screen_double_diagonal.setVisibility(View.GONE);
			screen_double_out_bars.setVisibility(View.GONE);		
		}
		
		// Grey and sepia are available in every account state, unlike the entries set up below.
		screen_double_grey.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	if(mType == Pref.SetWallType.FIXED)
	            	setWallpaper(11);
		    	else setWallpaperScroll(11);
            	if (menu_double.isShown()) 
            		menu_double.setVisibility(View.INVISIBLE);
	        }
		});

		screen_double_sepia.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	if(mType == Pref.SetWallType.FIXED)
	            	setWallpaper(12);
		    	else setWallpaperScroll(12);
            	if (menu_double.isShown())
            		menu_double.setVisibility(View.INVISIBLE);
	        }
		});
		
		// When any ad or subscription value is nonzero, the pro labels are hidden and the
		// remaining effects set the wallpaper with codes 13 to 20.
		if (FonApplication.AD_SHOW != 0 || FonApplication.AD_STOP != 0 || FonApplication.SUBSCRIBED_STATUS != 0) {
			screen_double_pro1.setVisibility(View.GONE);
			screen_double_pro2.setVisibility(View.GONE);
			screen_double_pro3.setVisibility(View.GONE);
			screen_double_pro4.setVisibility(View.GONE);
			screen_double_pro5.setVisibility(View.GONE);
			screen_double_pro6.setVisibility(View.GONE);
			screen_double_pro7.setVisibility(View.GONE);
			screen_double_pro8.setVisibility(View.GONE);		
			
			screen_double_sketch.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	if(mType == Pref.SetWallType.FIXED)
		            	setWallpaper(13);
			    	else setWallpaperScroll(13);
            		if (menu_double.isShown())
            			menu_double.setVisibility(View.INVISIBLE);
		        }
			});

			screen_double_negative.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	if(mType == Pref.SetWallType.FIXED)
		            	setWallpaper(14);
			    	else setWallpaperScroll(14);
		        	if (menu_double.isShown())
            			menu_double.setVisibility(View.INVISIBLE);
		        }
			});
			
			screen_double_blur.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	if(mType == Pref.SetWallType.FIXED)
		            	setWallpaper(15);
			    	else setWallpaperScroll(15);
		        	if (menu_double.isShown())
            			menu_double.setVisibility(View.INVISIBLE);
		        }
			});		
			
			screen_double_blur_grey.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	if(mType == Pref.SetWallType.FIXED)
		            	setWallpaper(16);
			    	else setWallpaperScroll(16);
		        	if (menu_double.isShown())
            			menu_double.setVisibility(View.INVISIBLE);
		        }
			});		
			
			screen_double_pixel.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	if(mType == Pref.SetWallType.FIXED)
		            	setWallpaper(17);
			    	else setWallpaperScroll(17);
		        	if (menu_double.isShown())
            			menu_double.setVisibility(View.INVISIBLE);
		        }
			});		
			
			screen_double_pixel_grey.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	if(mType == Pref.SetWallType.FIXED)
		            	setWallpaper(18);
			    	else setWallpaperScroll(18);
		        	if (menu_double.isShown())
            			menu_double.setVisibility(View.INVISIBLE);
		        }
			});	

			screen_double_diagonal.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	if(mType == Pref.SetWallType.FIXED)
		            	setWallpaper(19);
			    	else setWallpaperScroll(19);
		        	if (menu_double.isShown())
            			menu_double.setVisibility(View.INVISIBLE);
			    	}
			});	

			screen_double_out_bars.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	if(mType == Pref.SetWallType.FIXED)
		            	setWallpaper(20);
			    	else setWallpaperScroll(20);
		        	if (menu_double.isShown())
            			menu_double.setVisibility(View.INVISIBLE);
		        }
			});
		} else {
			// Otherwise the extra effects open the listing returned by ConfigHelper.getPro in the
			// market, or are hidden entirely when ConfigHelper.isShowPRO is false.
			if (!ConfigHelper.isShowPRO()) {
				screen_double_sketch.setVisibility(View.GONE);
				screen_double_negative.setVisibility(View.GONE);
				screen_double_blur.setVisibility(View.GONE);
				screen_double_blur_grey.setVisibility(View.GONE);
				screen_double_pixel.setVisibility(View.GONE);
				screen_double_pixel_grey.setVisibility(View.GONE);
				screen_double_diagonal.setVisibility(View.GONE);
				screen_double_out_bars.setVisibility(View.GONE);	
			}
			screen_double_sketch.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	IntentUtils.openAppInMarket(SetWallActivity.this , ConfigHelper.getPro(), false);
		        }
			});

			screen_double_negative.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	IntentUtils.openAppInMarket(SetWallActivity.this , ConfigHelper.getPro(), false);
		        }
			});
			
			screen_double_blur.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	IntentUtils.openAppInMarket(SetWallActivity.this , ConfigHelper.getPro(), false);
		        }
			});		
			
			screen_double_blur_grey.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	IntentUtils.openAppInMarket(SetWallActivity.this , ConfigHelper.getPro(), false);
		        }
			});		
			
			screen_double_pixel.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	IntentUtils.openAppInMarket(SetWallActivity.this , ConfigHelper.getPro(), false);
		        }
			});		
			
			screen_double_pixel_grey.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	IntentUtils.openAppInMarket(SetWallActivity.this , ConfigHelper.getPro(), false);
		        }
			});	

			screen_double_diagonal.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	IntentUtils.openAppInMarket(SetWallActivity.this , ConfigHelper.getPro(), false);
		        }
			});	

			screen_double_out_bars.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	IntentUtils.openAppInMarket(SetWallActivity.this , ConfigHelper.getPro(), false);
		        }
			});
		}
				
		// Selecting fixed mode rebuilds the fixed preview each time, which decodes the image
		// again.
		this.mSetWallFixView.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSetWallFixView.setSelected(true);
				mSetWallNotFixView.setSelected(false);
				mType = Pref.SetWallType.FIXED;
				showFixedType();
				
			}
		} );
		
		// Scrolled mode needs the image's bounds; if they cannot be read, the ratio stays 0 and
		// the toast is shown.
		mSetWallNotFixView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				BitmapFactory.Options bitmapOptions = getSizeImage();
				int widthToHeight = 0;
					if (bitmapOptions.outWidth != 0 && bitmapOptions.outHeight != 0) 
						widthToHeight = bitmapOptions.outWidth  /  bitmapOptions.outHeight;

					// scrolling is only offered for images at least as wide as they are tall
					if (widthToHeight >= 1) {
						mSetWallFixView.setSelected(false);
						mSetWallNotFixView.setSelected(true);
						mType = Pref.SetWallType.SCROLLED;
						showScrollType();
					} else {
						CustomToast.makeText(Cache.getContext(), Cache.getContext()
										.getString(R.string.not_scroll_wall), Toast.LENGTH_SHORT)
										.show();
					}
			}
		} );
		
		this.mOtherView.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestSetWallpaper(mUri);
			}
		} );
		
		// Tapping the preview hides or shows the toolbar and resize panel, leaving more of the
		// image visible.
		mImageView.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isShow)
					OnInVisible();
				else OnVisible();
			}
		});
		
		// performClick runs the listeners above, so mType, the selection state and the preview all
		// match the stored mode on start.
		if (SettingsPref.getSetWallType(this) == Pref.SetWallType.SCROLLED) {
			this.mSetWallNotFixView.performClick();
		} else { 
			if ( this.mSetWallFixView != null )			
				this.mSetWallFixView.performClick();
		}
	}

	/**
	 * Sets the wallpaper from the frame's position in scrolled mode, converting its screen edges
	 * to image pixels and passing those with the zoom state to WallpaperHelper.setWallpaperScroll.
	 */
	public void setWallpaperScroll(final int screen) {
		if (!validateImageView()) return;

		final int windowWidth = REL_WIDTH;

		// mRealImageWidth is 0 until setupFrame's background read finishes, so an early tap
		// returns without doing anything.
		if (windowWidth != 0 && mRealImageWidth != 0) {
			if (mFrame == null) return;
			RectF scaledRect = new RectF();
			// The frame's on-screen bounds in view pixels, passed along next to the converted
			// rect.
			scaledRect.set(mFrame.getLeft(), mFrame.getTop(), mFrame.getRight(), mFrame.getBottom());

			// Scales by image width over screen width. Example: a 3000 px wide image, a 1080 px
			// screen and a frame from 200 to 806 give image columns 555 to 2238 by integer
			// division.
			int calculatedRectLeft = mRealImageWidth * mFrame.getLeft() / windowWidth; 
			int calculatedRectRight = mRealImageWidth * mFrame.getRight() / windowWidth; 

			RectF rect = new RectF();
			// Only the horizontal span is set; top and bottom are 0.
			rect.set(calculatedRectLeft, 0, calculatedRectRight, 0);

						try {
							boolean isShowSaveDialog = true;
							// The save dialog is shown by default and follows the user setting
							// only when the caller passed down as true.
							if (getIntent().getBooleanExtra("downActivity", false)) {
								isShowSaveDialog = SettingsHelper.isSaveFile(SetWallActivity.this);
							}

							// finish only asks for the activity to close; the helper call below
							// still runs with this activity as its context.
							finish();

							WallpaperHelper.setWallpaperScroller(
									SetWallActivity.this, mUri, mType, mMatrix, rect,
									mImageView.getCurrentZoom(), scaledRect, new IWallpaperListener() {
										@Override
										public void wallpaperIsSet(boolean result) {
										}
									} , screen , isShowSaveDialog);
						} catch (Exception ex) {
							ex.printStackTrace();
						}					
					}
				}
	
	/**
	 * Shows the toolbar and resize panel again and records that state for the next preview tap.
	 */
	public void OnVisible() {
		isShow = true;
		mToolbar.setVisibility(View.VISIBLE);
		mResizePanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the toolbar and resize panel so the preview is unobstructed.
	 */
	public void OnInVisible() {
		mToolbar.setVisibility(View.GONE);
		mResizePanel.setVisibility(View.GONE);
		isShow = false;
	}

	/**
	 * Callback for WallpaperHelper to report whether setting succeeded; both callers here pass
	 * empty implementations.
	 */
	public interface IWallpaperListener {
		void wallpaperIsSet(boolean result);
	}

	/**
	 * Returns true once the fixed preview holds a drawable and shows a toast otherwise; scrolled
	 * mode relies on it too, because showFixedType fills that view during onCreate.
	 */
	public boolean validateImageView() {
		if (mImageView.getDrawable() == null) {
			CustomToast.makeText(this, "Please, wait for image load", Toast.LENGTH_SHORT).show();
		}
		return mImageView.getDrawable() != null;
	}

	/**
	 * Sets the wallpaper in fixed mode from the zoom view's zoomed rect, the cached matrix and
	 * rect and the current zoom; the save dialog follows the same down extra rule as scrolled
	 * mode.
	 */
	public void setWallpaper(final int screen) {
		if (!validateImageView()) return;
			try {
				boolean isShowSaveDialog = true;
				if (getIntent().getBooleanExtra("downActivity", false)) {
					isShowSaveDialog = SettingsHelper.isSaveFile(SetWallActivity.this);
				}

				finish();
						WallpaperHelper.setWallpaper(
							SetWallActivity.this
							, mUri
							, mType
							, mImageView.getZoomedRect()
							, mMatrix
							, mRect
							, mImageView.getCurrentZoom()
							, new IWallpaperListener() {
								@Override
								public void wallpaperIsSet(boolean result) {
								}
							} , screen , isShowSaveDialog);
					} catch (Exception ex) {
					ex.printStackTrace();
				}
	}

	
	/**
	 * Keeps mMatrix and mRect in step with the zoom view so setWallpaper sends the latest pan and
	 * zoom.
	 */
	public class MatrixChangeListener implements TouchImageView.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect, Matrix matrix) {
			mMatrix = matrix;
			mRect = rect;
		}
	}
	
	/**
	 * Hands the image to another app's set-as activity through a chooser; a null Uri does nothing.
	 */
	private void requestSetWallpaper(Uri uri) {
		if (uri == null) return;
		
		try {
			Intent intent = null;

			// Below Q the Uri's path is wrapped as a File and turned into a FileProvider content
			// Uri, with authority taken from the app string plus ".fileprovider"; from Q the Uri
			// is used as given.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				final File newFile = new File(uri.getPath() != null ? uri.getPath() : uri.toString());
				intent = IntentUtils.createIntentSetWallpaper(FileProvider.getUriForFile(this, getString(R.string.app) + ".fileprovider", newFile));
			} else {
				intent = IntentUtils.createIntentSetWallpaper(uri);
			}
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, getString(R.string.set_as)));
		} catch (Exception e) {
			e.printStackTrace();
			CustomToast.makeText(this, getString(R.string.no_options), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Toggles hidden navigation and sticky immersive mode with XOR, so a second call would restore
	 * the previous state.
	 */
	public final void toggleHideyBar() {
		int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
		newUiOptions = newUiOptions ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		newUiOptions = newUiOptions ^ View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}
	
	/**
	 * Shows the scrolled preview; the image is loaded only the first time, since
	 * setupScrollImageView sets the flag as it starts.
	 */
	public void showScrollType(){
		mScrollBox.setVisibility( View.VISIBLE );
        mImageView.setVisibility( View.GONE );
        if(!isScrolledSettup)
			setupScrollImageView();
	}

	/**
	 * Shows the fixed preview and rebuilds it on every call.
	 */
	public void showFixedType(){
		mScrollBox.setVisibility( View.GONE );
        mImageView.setVisibility( View.VISIBLE );
        setupFixView();
	}
	
	/**
	 * Current mode, FIXED until the stored or chosen mode changes it; every set button branches on
	 * it.
	 */
	private int mType = Pref.SetWallType.FIXED;
	
	/**
	 * Decodes the image at screen size into the zoom view, works out its width when scaled to
	 * screen height, and after layout tells the zoom view how tall zooming may go.
	 */
	private void setupFixView() {
		int imageWidth = REL_WIDTH;
		try {
			
			// Setup image
			Bitmap bm = null;
			// If decoding throws, or returns null so getHeight throws, the catch shows the image
			// by Uri and imageWidth stays REL_WIDTH.
			bm = WallpaperHelper.decodeSampledBitmapFromResource(mUri, this, REL_WIDTH, REL_HEIGHT, 1);

			mImageView.setImageBitmap(bm);

			// Scales width by screen height over bitmap height. Example: a 1000x2000 bitmap on a
			// 1920 px screen gives ratio 0.96 and width 960.
			float ratio = (float) REL_HEIGHT/bm.getHeight();
			imageWidth = (int) (ratio * (float)bm.getWidth());

		} catch (Exception ex) {
			try {
				mImageView.setImageURI(mUri);
			} catch (OutOfMemoryError e) {
				Toast toast_wall = CustomToast.makeText(Cache.getContext(),
						Cache.getContext().getString(R.string.OutOfMemoryError),
						Toast.LENGTH_LONG);
				toast_wall.show();
				finish();
			}
		}
		
		mImageView.setMaxZoom(4f);
		mImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, REL_HEIGHT));


		final int scaledWidth = imageWidth;
		// The zoom limits need the view laid out, so they are set on the first global layout; the
		// listener removes itself so this runs once for each setupFixView call.
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int crop = getIntent() != null ? getIntent().getIntExtra(EXTRA_CROP, 0) : 0;
				int height = REL_HEIGHT;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// When the scaled image is narrower than the screen, the allowed height grows
					// by REL_WIDTH/scaledWidth so the zoom can fill the width. Example: scaledWidth 540 on a
					// 1080 px screen doubles the height.
					if (scaledWidth < REL_WIDTH) {
						if (scaledWidth != 0) {
							height = (int) ((float) REL_WIDTH / ((float) scaledWidth)
									* REL_HEIGHT);
						}
					}
					mImageView.setZoomMaxHeight(height, scaledWidth , crop);
				} else {
					// Before Lollipop the status bar height is taken off the allowed height, since
					// content does not draw under it there.
					mImageView.setZoomMaxHeight(REL_HEIGHT - DisplayUtils.getStatusBarHeight(SetWallActivity.this), scaledWidth , crop);
				}
			}
		});
		
	}

	/**
	 * Set when the scrolled preview starts loading, so later mode switches reuse it instead of
	 * loading again.
	 */
	boolean isScrolledSettup = false;
	/**
	 * Loads the image scaled to the display width into the scroll view with Picasso and builds the
	 * frame once loading succeeds.
	 */
	private void setupScrollImageView() {
			try {
				// Set before any work, so a failed attempt is not retried on later switches.
				isScrolledSettup = true;
				BitmapFactory.Options bitmapOptions = getSizeImage();
				int realHeight = 0;
				int realWidth = 0;
				Point displaySize = DisplayUtils.getDisplaySize(Cache.getContext());
				realWidth = displaySize.x;
				float ratio = 0;
				if (bitmapOptions.outWidth != 0) { 
					// Example: a 3000x1500 image on a 1080 px display gives ratio 0.36 and a
					// height of 540; with unknown width the ratio stays 0 and the height becomes
					// 0.
					ratio = (float)realWidth / (float)bitmapOptions.outWidth;
					
				}
				realHeight = (int)(bitmapOptions.outHeight * ratio);

				PicassoHelper.getInstance().getPicasso()
						.load(mUri)
						.memoryPolicy(MemoryPolicy.NO_CACHE)
						.resize(realWidth, realHeight)
						.into(mImageViewScroll, new com.squareup.picasso.Callback() {
							@Override
							public void onSuccess() {
								// The frame needs the loaded image, so it is built only after
								// Picasso succeeds.
								setupFrame();
							}

							@Override
							public void onError() {
								Toast toast_wall = CustomToast.makeText(Cache.getContext(),
										Cache.getContext().getString(R.string.not_install_wall),
										Toast.LENGTH_LONG);
								toast_wall.setGravity(Gravity.CENTER, 0, 50);
								toast_wall.show();
							}
						});
				mImageViewScroll.getViewTreeObserver()
						.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								mImageViewScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
						});
			} catch (OutOfMemoryError ex) {
				Toast toast = CustomToast.makeText(SetWallActivity.this,
										getString(R.string.OutOfMemoryError),
										Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER, 0,0);
										toast.show();
			} catch (Exception e) {
				Toast toast = CustomToast.makeText(SetWallActivity.this,
										getString(R.string.OutOfMemoryError),
										Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER, 0,0);
										toast.show();
			}
		}
	
	/**
	 * Reads the full image size off the main thread, then on the main thread sizes the scroll view
	 * and a draggable frame and attaches the drag handling that moves it.
	 */
	private void setupFrame() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
					BitmapFactory.Options options = getSizeImage();
					mRealImageWidth = options.outWidth;
					mRealImageHeight = options.outHeight;
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				mFrame.setVisibility( View.VISIBLE );
				
				// Image height scaled to screen width. Example: 3000x1500 on a 1080x1920 screen
				// gives 540.
				int realheight = (int)(mRealImageHeight / ((float)mRealImageWidth / (float)REL_WIDTH));
				// A screen-proportioned width at that height: 540 x 1080 / 1920 gives 303, and the
				// frame below is twice that, 606 px wide and 540 px tall.
				int realwidth = (int)(realheight * (float)REL_WIDTH / (float)REL_HEIGHT);
				
				mImageViewScroll.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						realheight));

				mFrame.setLayoutParams(new RelativeLayout.LayoutParams(realwidth * 2 , realheight));				
						
				// Moves the frame only horizontally and keeps its left edge between 0 and
				// REL_WIDTH minus its width; the return value of true keeps the gesture's later
				// events coming to this listener.
				mFrame.setOnTouchListener(new View.OnTouchListener() {
					private int _xDelta;
					float startX=0, startY=0;
                    final float dX = 0, dY = 0;
                    float prevDx = 0, prevDy = 0;

		            @Override
					public boolean onTouch(View view, MotionEvent event) {
					    final int X = (int) event.getRawX();
					    switch (event.getAction() & MotionEvent.ACTION_MASK) {
					        case MotionEvent.ACTION_DOWN:
					            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					            // Remembers how far the finger is from the frame's left edge, so
					            // the frame does not jump under the finger on the first move.
					            _xDelta = X - lParams.leftMargin;

					            startX = event.getRawX() - prevDx;
					            startY = event.getY() - prevDy;
					            break;
					        case MotionEvent.ACTION_UP:
					        case MotionEvent.ACTION_CANCEL:
					            prevDx = 0;
					            prevDy = 0;
					            break;
				            case MotionEvent.ACTION_POINTER_DOWN:
				                break;					            
					        case MotionEvent.ACTION_POINTER_UP:
					            break;
					        case MotionEvent.ACTION_MOVE:
					            RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) mLeftFrame.getLayoutParams();
					            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) mRightFrame.getLayoutParams();
					            // Example: a 606 px frame on a 1080 px screen can move from 0 to
					            // 474; dragging to 600 is capped at 474.
					            mainParams.leftMargin = Math.max(X - _xDelta, 0);
					            if (mainParams.leftMargin + mFrame.getWidth() > REL_WIDTH) {
					            	mainParams.leftMargin = REL_WIDTH - mFrame.getWidth();
								}
					            view.setLayoutParams(mainParams);
					            leftParams.leftMargin = 0;
					            leftParams.rightMargin = REL_WIDTH - mainParams.rightMargin - mainParams.width;
					            leftParams.height = mainParams.height;
					            leftParams.width = mainParams.leftMargin;
					            mLeftFrame.setLayoutParams(leftParams);
					            rightParams.rightMargin = 0;
					            rightParams.height = mainParams.height;
					            // The right strip fills from the frame's right edge to the screen
					            // edge: with a left margin of 200 and width 606 it is 274 px wide,
					            // starting at 806.
					            rightParams.width = REL_WIDTH - mainParams.leftMargin - mainParams.width;
					            rightParams.leftMargin = REL_WIDTH  - rightParams.width;
					            mRightFrame.setLayoutParams(rightParams);
					        break;
					    }
					    return true;
					}
				});
				// Sizes the side strips once for the frame's starting position, before any drag.
				updateFrames();
			}
		}.execute();

	}
	
	/**
	 * Sizes the left strip to the frame's left margin and the right strip to the rest of the
	 * screen width, the same arithmetic the drag handler repeats on each move.
	 */
	private void updateFrames() {
		RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) mFrame.getLayoutParams();
		RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) mLeftFrame.getLayoutParams();
		RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) mRightFrame.getLayoutParams();
		
        leftParams.leftMargin = 0;
        leftParams.rightMargin = REL_WIDTH - mainParams.rightMargin - mainParams.width;
        leftParams.height = mainParams.height;
        leftParams.width = mainParams.leftMargin;
        mLeftFrame.setLayoutParams(leftParams);
        rightParams.rightMargin = 0;
        rightParams.height = mainParams.height;
        rightParams.width = REL_WIDTH - mainParams.leftMargin - mainParams.width;
        rightParams.leftMargin = REL_WIDTH - rightParams.width;
        mRightFrame.setLayoutParams(rightParams);
		
	}

	/**
	 * Reads only the image's dimensions from the content resolver, without allocating pixels; if
	 * the stream cannot be opened the sizes keep their initial values, which callers test against
	 * 0.
	 */
	public BitmapFactory.Options getSizeImage(){
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		try (final InputStream inputStream = FonApplication.getInstance().getContentResolver().openInputStream(mUri)) {
			BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
		} catch (final IOException fnfEx) {
			fnfEx.printStackTrace();
		}
		return bitmapOptions;
	}
	
}
