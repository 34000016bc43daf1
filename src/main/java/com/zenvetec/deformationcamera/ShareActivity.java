package com.zenvetec.deformationcamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvetec.deformationcamera.util.SystemUiHider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Full-screen activity that shows the resulting image, applies effects to it
 * and lets the user save or share it. The system UI (status bar and
 * navigation/system bar) is shown and hidden with user interaction.
 *
 * @see SystemUiHider
 */
public class ShareActivity extends AppCompatActivity implements View.OnClickListener {
	// effect() is native: load its library here too, as this activity may be the first screen.
	static { System.loadLibrary("deformationcamera2"); }

	/**
	 * Whether or not the system UI should be auto-hidden after
	 * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
	 */
	private static final boolean AUTO_HIDE = true;

	/**
	 * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after
	 * user interaction before hiding the system UI.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 5000;

	/**
	 * The flags to pass to {@link SystemUiHider#getInstance}.
	 */
	private static final int HIDER_FLAGS = SystemUiHider.FLAG_FULLSCREEN | SystemUiHider.FLAG_HIDE_NAVIGATION;

	/**
	 * If set, will toggle the system UI visibility upon interaction. Otherwise,
	 * will show the system UI visibility upon interaction.
	 */
	private static final boolean TOGGLE_ON_CLICK = true;

	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mSystemUiHider.hide();
		}
	};
	/**
	 * Touch listener to use for in-layout UI controls to delay hiding the
	 * system UI. This is to prevent the jarring behavior of controls going away
	 * while interacting with activity UI.
	 */
	View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			delayedHide(AUTO_HIDE_DELAY_MILLIS);
			return false;
		}
	};
	private SystemUiHider mSystemUiHider;
	Menu mainMenu;
	String shotsFolder;
	private Bitmap[] effectsBMs = new Bitmap[4];
	private final int EFFECT_BTN_SIZE = 72;
	Bitmap curbitmap;
    Bitmap bitmapToSave;
	boolean adsStarted=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share);
		adsStarted = false;

		final View controlsView = findViewById(R.id.fullscreen_content_controls);
		final ImageView contentView = findViewById(R.id.view);
        final String fnPath = getIntent().getStringExtra("IMAGE");
        // Without an IMAGE extra there is nothing to show, so the activity finishes before any
        // view, hider or listener is set up.
        if(fnPath==null) {
            finish();
            return;
        }
        createFolders();
		bitmapToSave = BitmapFactory.decodeFile(fnPath);
        contentView.setImageBitmap(bitmapToSave);
        // curbitmap starts as the same object as bitmapToSave. Later code compares them by
        // identity to tell "no effect applied" from an effect copy.
        curbitmap = bitmapToSave;
        // This must run after bitmapToSave is set, because the thumbnails are cut from it. If
        // decoding returned null, the exception is swallowed and the effect buttons get neither
        // images nor listeners.
        createEffectsButtons();
		AdsManager.startAdsInView(this);

		// Set up an instance of SystemUiHider to control the system UI for
		// this activity.
		mSystemUiHider = SystemUiHider.getInstance(this, contentView, HIDER_FLAGS);
		mSystemUiHider.setup();
		mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			// Cached values.
			int mControlsHeight;
			int mShortAnimTime;

			@Override
			public void onVisibilityChange(boolean visible) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					// If the ViewPropertyAnimator API is available
					// (Honeycomb MR2 and later), use it to animate the
					// in-layout UI controls at the bottom of the
					// screen.
					if (mControlsHeight == 0) {
						mControlsHeight = controlsView.getHeight();
					}
					if (mShortAnimTime == 0) {
						mShortAnimTime = getResources().getInteger(
								android.R.integer.config_shortAnimTime);
					}
					// Translating by the controls' own height slides them fully off the bottom
					// edge when hidden.
					controlsView.animate()
							.translationY(visible ? 0 : mControlsHeight)
							.setDuration(mShortAnimTime);
				} else {
					// If the ViewPropertyAnimator APIs aren't
					// available, simply show or hide the in-layout UI
					// controls.
					controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
				}

				// Every show restarts the auto-hide countdown.
				if (visible && AUTO_HIDE) {
					// Schedule a hide().
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			}
		});

		// Set up the user interaction to manually show or hide the system UI.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (TOGGLE_ON_CLICK) {
					mSystemUiHider.toggle();
				} else {
					mSystemUiHider.show();
				}
			}
		});

		// Returning false leaves touches unconsumed.
		findViewById(android.R.id.content).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						return false;
					}
				});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() after the activity has been
		// created, to hint to the user that UI controls
		// are available. Without a picture onCreate set up no hider, and there is nothing to hide.
		if (mSystemUiHider != null) delayedHide(AUTO_HIDE_DELAY_MILLIS);
	}


	/**
	 * Schedules a call to hide() in [delay] milliseconds, canceling any
	 * previously scheduled calls.
	 */
	private void delayedHide(int delayMillis) {
		// Removing first keeps at most one pending hide, so repeated interaction postpones the
		// hide instead of stacking hides.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mainMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.share_menu, menu);
		return true;
	}

	private void saveImage() {
		if(curbitmap==null) return;
		String sfn = NewShotName();
		if(sfn==null) return;

		OutputStream fos = null;
		try {
			File pictureFile = new File(sfn);

			fos = new FileOutputStream(pictureFile);
			// Any failure while writing closes the stream, tells the user and returns without the
			// media scan or the dialog.
			curbitmap.compress(Bitmap.CompressFormat.JPEG, 85,
					fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			try { if (fos != null) fos.close(); } catch (Exception e2) { }
			Toast.makeText(ShareActivity.this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
			return;
		}

		File pictureFile = new File(sfn);
		// Registers the new file so gallery apps can list it.
		new SingleMediaScanner(this, pictureFile);

		String mesg = getString(R.string.savedas) + "\n" + sfn;
		new AlertDialog.Builder(ShareActivity.this)
				.setTitle(R.string.app_name)
				.setMessage(mesg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The interstitial is shown only after the user confirms the saved-as
						// dialog.
						AdsManager.showInterstital(ShareActivity.this);
					}
				})
				.show();

	}

	/**
	 * Returns the first free name: Caricature.jpg, then Caricature_1.jpg, Caricature_2.jpg and so
	 * on. If the first two exist, the result is .../Caricature_2.jpg. It returns null when storage
	 * is not mounted.
	 */
	String NewShotName() {
		if(!createFolders()) return null;
		String nm = "Caricature";
		String fn = shotsFolder+nm+".jpg";
		if(!new File(fn).exists()) return (new File(shotsFolder+nm+".jpg")).getPath();
		for(int i=1;; i++){
			nm = "Caricature_"+Integer.toString(i);
			if(!(new File(shotsFolder+nm+".jpg").exists())) break;
		}
		return (new File(shotsFolder+nm+".jpg")).getPath();
	}

    /**
     * Returns false and shows a toast when external storage is not mounted. Otherwise it sets
     * shotsFolder to Pictures/<app name>/. The mkdirs result is ignored, so a folder that already
     * exists is fine.
     */
    Boolean createFolders()
	{
		if(!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()))
		{
			Toast.makeText(ShareActivity.this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
			return false;
		}
        shotsFolder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString()+"/"+this.getString(R.string.app_name);
        new File(shotsFolder).mkdirs();
		// The trailing slash is added after mkdirs because NewShotName appends file names
		// directly.
		shotsFolder +="/";
        return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.menu_save:
				saveImage();
				break;
			case R.id.menu_share:
				send();
				break;
			default: break;
		}
		// Returns true for every item, including unhandled ones.
		return true;
	}

	private void send() {
		// The same cache file name is used every time, so each share overwrites the previous one.
		String fnsnd = getExternalCacheDir()+"/Caricature.jpg";
		File fsnd = new File(fnsnd);
		try {
			FileOutputStream fos = new FileOutputStream(fsnd);
			curbitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/jpeg");

		//grant access to the file for the incoming app
        Uri fileUri = Utils.getUriForFile(this, fsnd);
		sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.send_title)));

	}


	/**
	 * Applies effect effect_id to bmp in place.
	 */
	public native int effect(Bitmap bmp, int effect_id);

	/**
	 * Builds four 72x72 thumbnails from a centred square crop of the original. For example,
	 * 1280x720 gives x=280 and src (280,0,1000,720). Slot 0 is left unprocessed for "no effect".
	 */
	private void createEffectsBMs() {

	    Bitmap.Config conf = Bitmap.Config.ARGB_8888;

	    effectsBMs[0] = Bitmap.createBitmap(EFFECT_BTN_SIZE, EFFECT_BTN_SIZE, conf);
	    Canvas canvas = new Canvas(effectsBMs[0]);
	    float w, h;
	    w = bitmapToSave.getWidth();
	    h = bitmapToSave.getHeight();
	    int x, y;
	    x = y = 0;
	    // A square image takes the else branch with y=0, so nothing is cropped.
	    if(w>h)
	    {
	        x = (int)(w-h)/2;
	        w = h;
	    }
	    else
    	{
	        y = (int)(h-w)/2;
	        h = w;
	    }

	    Rect src = new Rect(x, y, (int)(x+w), (int)(y+h));
	    RectF dst = new RectF( 0, 0, EFFECT_BTN_SIZE, EFFECT_BTN_SIZE);
	    final Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setFilterBitmap(true);
		canvas.drawBitmap(bitmapToSave, src, dst, paint);

	    // The copies are mutable so the native effect can write into them; ids 0..2 match buttons
	    // effect1..effect3.
	    effectsBMs[1] = effectsBMs[0].copy(conf, true);
		effectsBMs[2] = effectsBMs[0].copy(conf, true);
		effectsBMs[3] = effectsBMs[0].copy(conf, true);
	    effect(effectsBMs[1], 0);
	    effect(effectsBMs[2], 1);
	    effect(effectsBMs[3], 2);
	}

	private void createEffectsButtons() {
		try {
		createEffectsBMs();
		((ImageButton)findViewById(R.id.effectNo)).setImageBitmap(effectsBMs[0]);
		((ImageButton)findViewById(R.id.effect1)).setImageBitmap(effectsBMs[1]);
		((ImageButton)findViewById(R.id.effect2)).setImageBitmap(effectsBMs[2]);
		((ImageButton)findViewById(R.id.effect3)).setImageBitmap(effectsBMs[3]);
		findViewById(R.id.effectNo).setOnClickListener(this);
		findViewById(R.id.effect1).setOnClickListener(this);
		findViewById(R.id.effect2).setOnClickListener(this);
		findViewById(R.id.effect3).setOnClickListener(this);
		} catch (Exception e){}
	}

	@Override
	public void onClick(View v) {
		// Any effect tap restarts the auto-hide countdown.
		delayedHide(AUTO_HIDE_DELAY_MILLIS);

		switch (v.getId()){
			case R.id.effectNo:
				((TouchImageView )findViewById(R.id.view)).setImageBitmap(
						bitmapToSave);
                // The view is pointed back at the original first. The effect copy is recycled only
                // when it is not the original, which must stay valid for reset and for later
                // effects.
                if(bitmapToSave != curbitmap) curbitmap.recycle();
							curbitmap = bitmapToSave;
				break;
			case R.id.effect1:
				applyeffect(0);
				break;
			case R.id.effect2:
				applyeffect(1);
				break;
			case R.id.effect3:
				applyeffect(2);
				break;
		}
	}
    void applyeffect(int eff)
    {
        if(bitmapToSave == curbitmap)
        {
            curbitmap = bitmapToSave.copy(Bitmap.Config.ARGB_8888, true);
            // If the copy fails, the original stays current and no effect is applied.
            if(curbitmap == null) {curbitmap = bitmapToSave; return;}
        }

        // Every effect starts from a fresh mutable copy of the unmodified original, so effects
        // replace each other rather than stacking.
        curbitmap = bitmapToSave.copy(Bitmap.Config.ARGB_8888, true);
        effect(curbitmap, eff);
        ((TouchImageView )findViewById(R.id.view)).setImageBitmap(curbitmap);
    }
}
