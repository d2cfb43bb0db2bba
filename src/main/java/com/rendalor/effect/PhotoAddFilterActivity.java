/*
 * Shows one or more photos inside the cells of a layout template, lets the user pick and blend
 * filters, and saves the composed picture as an image file. Photos come either from BitmapCache
 * (camera path) or as album URIs decoded by UriImageProcessor. Both paths go through layoutImages,
 * which sizes the container and configures four stacked TRoundImageViewLayout views.
 * processOriginalBitmaps then copies the originals into processedBitmaps on a worker thread.
 * Choosing a filter from the list, by fling or with the random button leads to applyFilter, which
 * renders filteredBitmaps into composeView and fadeComposeView. The processing flag, set while the
 * progress dialog is up, makes applyFilter and the random button ignore input until the current
 * work ends.
 */
package com.rendalor.effect;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.rendalor.effect.adapter.FilterAdapter;
import com.rendalor.effect.model.FilterInfo;
import com.rendalor.effect.model.FilterInfoManager;
import com.rendalor.sweetcamera.application.InstaCameraApplication;
import com.rendalor.sweetcamera.commonview.FilterListView;
import com.rendalor.sweetcamera.main.FullscreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import unnamed.BitmapCache;
import unnamed.ComposeLayoutInfo;
import unnamed.DegreeUtils;
import unnamed.DeviceUtils;
import unnamed.FilterActions;
import unnamed.FilterEventLogger;
import unnamed.FilterFactory;
import unnamed.FilterItem;
import unnamed.FilterListProvider;
import unnamed.FilterRenderer;
import unnamed.ImageFilter;
import unnamed.PhotoFileUtils;
import unnamed.PrefUtils;
import unnamed.ProcessDialog;
import unnamed.SettingsStore;
import unnamed.Template;
import unnamed.TemplateCell;
import unnamed.TemplateManager;
import unnamed.ToastUtils;
import unnamed.UriImageProcessor;

import wantu.sephiroth.android.library.imagezoom.TRoundImageViewLayout;

/**
 * Everything happens on the main thread except bitmap copying, file saving and the delayed beauty
 * capture. Worker threads hand their results back through runOnUiThread before any view is
 * touched.
 */
public class PhotoAddFilterActivity extends FullscreenActivity {

    private static final String TAG = "PhotoAddFilterActivity";

    private FrameLayout imageArea;
    private FrameLayout filterLayout, imageContainer;
    private FrameLayout filterCloseLayout;
    private Button backButton, saveButton, filterButton, randomButton;
    private TextView filterNameText, softLevelText, softTagText;
    private RelativeLayout softLevelLayout;
    private int templateId;
    /**
     * All four views get the same ComposeLayoutInfo in layoutImages, so their cells line up
     * exactly. A press held on touchView hides beautyView, composeView and fadeComposeView and
     * leaves originalView showing; ACTION_UP restores them.
     */
    private TRoundImageViewLayout composeView, originalView, beautyView, fadeComposeView;
    private View touchView;
    private FilterListView filterListView;

    /**
     * Looked up by id on the camera path, or by the first photo's aspect ratio in layoutImages on
     * the album path. layoutImages reads its ratio and cells, and applyFilter compares its cell
     * count with the rendered bitmaps.
     */
    private Template template;
    /**
     * On the camera path this is replaced by the list from BitmapCache; on the album path it is
     * cleared and refilled with the single decoded bitmap in processorListener.
     */
    private ArrayList<Bitmap> originalBitmaps = new ArrayList<Bitmap>();
    /**
     * Mutable ARGB_8888 copies of the originals, appended by processOriginalBitmaps on a worker
     * thread. Every filter pass copies from these, and the original filter shows them directly.
     */
    private ArrayList<Bitmap> processedBitmaps = new ArrayList<Bitmap>();
    /**
     * Filter output, one bitmap per cell, shown in composeView and fadeComposeView.
     */
    private ArrayList<Bitmap> filteredBitmaps = new ArrayList<Bitmap>();
    private ArrayList<Bitmap> spareBitmaps = new ArrayList<Bitmap>();
    private ArrayList<Bitmap> extraBitmaps = new ArrayList<Bitmap>();// no use
    //photos come from the album instead of the camera
    private boolean photoFromAlbum = false;
    /**
     * Created by startUriProcessing and reports back through processorListener.
     */
    private UriImageProcessor imageProcessor;
    /**
     * Filter to preselect once the copies are ready; processOriginalBitmaps selects it in the list
     * only when it differs from the 10000 default.
     */
    private int filterInfoId = 10000;
    private int groupInfoId = 100;
    /**
     * softenEnabled only decides the starting softenLevel in onCreate; blurEnabled and
     * cornerEnabled are only reported by logFilterEvent.
     */
    private boolean softenEnabled = true, slimFaceEnabled = true, blurEnabled = false, cornerEnabled = false;
    private boolean watermarkEnabled;
    /**
     * Flipped when the list reports a click with isNoShowFilter set, and reset to false by
     * hideFilterPanel.
     */
    private boolean filterPanelShown = false;
    private SeekBar filterSeekBar, softenSeekBar;
    private FrameLayout filterSeekLayout, softSeekLayout;
    private FrameLayout randomTipLayout, flipTipLayout;
    private GestureDetector gestureDetector;

    private String currentFilterName;
    private int currentFilterId;
    /**
     * Ranges from 0 to 1 (seek bar progress / 100). It is applied as the alpha of both compose
     * views and as the target alpha of fadeInView, and logged as a whole percent.
     */
    private float filterLevel = 1.0f;
    /**
     * Starts at 0.6 when softening is enabled, otherwise 0, and then follows the soften seek bar
     * as progress / 100.
     */
    private float softenLevel = 0.0f;

    private ImageView watermarkView;

    private BroadcastReceiver receiver = null;
    /**
     * True from showProcessBar until hideProcessBar, including when the dialog is cancelled,
     * because the cancel listener calls hideProcessBar.
     */
    private boolean processing = false;
    /**
     * Non-null only while a dialog is showing, which keeps showProcessBar from opening a second
     * one.
     */
    private ProcessDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the intent extras, binds every view, and then starts one of the two loading paths
        // before wiring listeners and the filter list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_add_filter);
        Intent intent = getIntent();
        // Keeps template id 0 when there is no intent; the extras below override it and the other
        // defaults when one exists.
        templateId = 0;
        if (intent != null) {
            //get template id
            templateId = intent.getIntExtra("TEMPLATE_ID", 0);
            //obtain the album flag
            photoFromAlbum = intent.getBooleanExtra("PHOTO_FROM_ALBUM", false);
            //resume filter info
            filterInfoId = intent.getIntExtra("FILTERINFO_ID", 10000);
            groupInfoId = intent.getIntExtra("GROUPINFO_ID", 100);
            //resume beauty info
            softenEnabled = intent.getBooleanExtra("SOFTEN_ENABLE", true);
            slimFaceEnabled = intent.getBooleanExtra("SLIMFACE_ENABLE", true);

        }
        // Softening starts at 60 percent when enabled. Example: SOFTEN_ENABLE false gives
        // softenLevel 0.0.
        if (softenEnabled) {
            softenLevel = 0.6f;
        } else {
            softenLevel = 0.0f;
        }
        //show filter name text
        filterNameText = (TextView) this.findViewById(R.id.tv_filtername);
        // Radius 5 and offset (3, 2) give the filter name a gray drop shadow so it stays readable
        // over bright photos.
        filterNameText.setShadowLayer(5, 3, 2, getResources().getColor(R.color.gray_5e));
        filterNameText.setVisibility(View.INVISIBLE);
        softLevelLayout = (RelativeLayout) this.findViewById(R.id.ly_soft_level);
        softLevelText = (TextView) this.findViewById(R.id.tv_soft_level);
        softTagText = (TextView) this.findViewById(R.id.tv_soft_tag);
        softLevelLayout.setVisibility(View.INVISIBLE);

        // Set before the visibility check below, so the watermark keeps the visibility it has in
        // the layout.
        watermarkEnabled = true;
        filterLayout = (FrameLayout) this.findViewById(R.id.ly_filter);
        imageContainer = (FrameLayout) this.findViewById(R.id.filterimagecontainer);
        filterLayout.setVisibility(View.INVISIBLE);
        filterListView = (FilterListView) this.findViewById(R.id.listview_filter);

        imageArea = (FrameLayout) this.findViewById(R.id.ly_imgae_area);
        backButton = (Button) this.findViewById(R.id.btn_back);
        saveButton = (Button) this.findViewById(R.id.btn_save);
        filterButton = (Button) this.findViewById(R.id.btn_filter);
        randomButton = (Button) this.findViewById(R.id.btn_random);
        filterCloseLayout = (FrameLayout) this.findViewById(R.id.btn_filterclose);
        filterSeekBar = (SeekBar) this.findViewById(R.id.filter_seekbar);
        softenSeekBar = (SeekBar) this.findViewById(R.id.sk_soften);
        filterSeekLayout = (FrameLayout) this.findViewById(R.id.ly_seek_filter);
        softSeekLayout = (FrameLayout) this.findViewById(R.id.ly_seek_soft);
        filterPanelShown = false;
        touchView = findViewById(R.id.view_touch);
        randomTipLayout = (FrameLayout) this.findViewById(R.id.layout_tip_random);
        flipTipLayout = (FrameLayout) this.findViewById(R.id.layout_tip_fliping);

        originalView = (TRoundImageViewLayout) this.findViewById(R.id.iv_originalView);
        beautyView = (TRoundImageViewLayout) this.findViewById(R.id.iv_beautyview);
        composeView = (TRoundImageViewLayout) this.findViewById(R.id.iv_compose);
        fadeComposeView = (TRoundImageViewLayout) this.findViewById(R.id.iv_fadecompose);
        watermarkView = (ImageView) this.findViewById(R.id.iv_wm);
        if (!watermarkEnabled) {
            watermarkView.setVisibility(View.INVISIBLE);
        }

        // Album path: the URI strings are parsed and decoded asynchronously, and layout waits for
        // processorListener.onProcessed. When the extra is missing, nothing is loaded.
        if (photoFromAlbum) {
            ArrayList<String> uriStrs = intent.getStringArrayListExtra("URIS_FROM_ALBUM");
            if (uriStrs != null) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < uriStrs.size(); i++) {
                    uris.add(Uri.parse(uriStrs.get(i)));
                }
                startUriProcessing(uris);
            }
        } else {
            // Camera path: bitmaps and template are available at once, so layout runs now.
            originalBitmaps = BitmapCache.getInstance().getBitmaps();
            template = TemplateManager.getInstance().getTemplateById(templateId);
            layoutImages(originalBitmaps);
            // Posting to originalView defers the copy until after a layout pass. captureView
            // returns null for a view whose width or height is still zero.
            originalView.post(new Runnable() {
                @Override
                public void run() {
                    processOriginalBitmaps();
                }
            });

        }
        // Also creates gestureDetector, which the touchView listener uses, so this must run before
        // any touch can reach touchView.
        setupClickListeners();
        // The adapter and the random button both draw from
        // FilterListProvider.getFilterItems(false), so ids chosen at random exist in the list.
        initFilterList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean superKey = true;
        // Only the first back event of a press is handled. A fragment on the back stack is popped
        // first, and the activity exits only when there was none; the event is reported as
        // consumed either way.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (!popFragmentBackStack()) {
                // Closes with slide animations, unlike the on-screen back button, which only calls
                // finish.
                exitActivity();
            }
        } else {
            superKey = super.onKeyDown(keyCode, event);
        }
        return superKey;
    }

    public void exitActivity() {
        finish();
        // overridePendingTransition has to follow finish directly to replace the default closing
        // animation.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        System.gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initFilterList() {
        filterListView.setAdapter(new FilterAdapter(PhotoAddFilterActivity.this, FilterListProvider.getFilterItems(false)));
        filterListView.setCommonListener(filterClickListener);
    }

    /**
     * The tip shows only while the "showSlideTip" preference is still at its default of true.
     * hideSlideTip stores false, so once hidden it stays hidden in later sessions.
     */
    private void showSlideTip() {
        if (flipTipLayout == null) {
            return;
        }

        if (PrefUtils.getBoolean("showSlideTip", true)) {
            flipTipLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideSlideTip() {
        if (flipTipLayout != null) {
            flipTipLayout.setVisibility(View.INVISIBLE);
        }
        // Stored even when the view is missing, so any call counts as the tip having been seen.
        PrefUtils.putBoolean("showSlideTip", false);
    }

    /**
     * Follows the same preference-backed rule as the slide tip, using the "showRandomTip" key.
     */
    private void showRandomTip() {
        if (randomTipLayout == null) {
            return;
        }

        if (PrefUtils.getBoolean("showRandomTip", true)) {
            randomTipLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideRandomTip() {
        if (randomTipLayout != null) {
            randomTipLayout.setVisibility(View.INVISIBLE);
        }
        PrefUtils.putBoolean("showRandomTip", false);
    }

    /**
     * Listens for FilterActions.ACTION and is called from onStart; onDestroy unregisters only when
     * receiver is non-null.
     */
    protected void registerFilterReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FilterActions.ACTION);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerFilterReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Skipped when receiver is null, matching registration with the same field.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Hiding both tips here records them as seen, so they do not come back on the next visit.
        hideSlideTip();
        hideRandomTip();
        super.onDestroy();
    }

    /**
     * Does nothing while a dialog already exists, so nested calls neither stack dialogs nor set
     * the flag twice.
     */
    private void showProcessBar() {
        if (progressDialog == null) {
            Log.v(TAG, "PhotoAddFilterActivity ShowProcessBar");
            processing = true;
            progressDialog = ProcessDialog.show(this, "", true, false, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    hideProcessBar();
                }
            }, false);
        }
    }

    /**
     * processing is cleared even while the activity is finishing. In that case the dialog is not
     * dismissed and its reference is kept.
     */
    private void hideProcessBar() {
        Log.v(TAG, "PhotoAddFilterActivity HideProcessBar");
        processing = false;
        // Once the reference is nulled, later calls only log and clear the flag, which is why
        // saveComposedPhoto can call this more than once.
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Draws the view's current on-screen content into a new ARGB_8888 bitmap of the same size. It
     * returns null when the view has not been measured yet, and it must run on the main thread
     * because it draws a view.
     */
    private Bitmap captureView(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Shows the progress dialog, then copies each original on a worker thread and goes back to the
     * main thread to hide the dialog.
     */
    private void processOriginalBitmaps() {
        showProcessBar();
        final Bitmap displayBitmap = captureView(originalView);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (originalBitmaps != null) {
                        for (Bitmap bitmapData : originalBitmaps) {
                            // A mutable copy, so later filter passes never touch the originals
                            // held in BitmapCache or processorListener.
                            Bitmap bitmapToDisplay = bitmapData.copy(Bitmap.Config.ARGB_8888, true);
                            Log.d(TAG, "bmp width:" + bitmapToDisplay.getWidth() + " height:" + bitmapToDisplay.getHeight());
                            long startTime = new Date().getTime();
                            Log.d(TAG, "operation PreProcess time:" + String.valueOf(startTime));
                            long endTime = new Date().getTime();
                            Log.d(TAG, "operation PreProcess spare time:" + String.valueOf(endTime - startTime));
                            processedBitmaps.add(bitmapToDisplay);
                        }
                        // Runs after every copy is added, so a preselected filter always sees the
                        // complete processedBitmaps list.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProcessBar();
                                if (filterInfoId != 10000) {
                                    //select the filter passed in the intent
                                    filterListView.setItemSelectedById(filterInfoId);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProcessBar();
                        }
                    });

                }
            }
        });
        thread.start();
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Any touch counts as the user having seen both tips. Returning false here does not
            // stop fling detection, because touchView's listener feeds every event to the
            // detector.
            hideRandomTip();
            hideSlideTip();
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.v(TAG, "onShowPress");
            // After the press timeout, the three views above originalView are hidden so the
            // unfiltered photo can be compared; touchView's ACTION_UP shows them again.
            beautyView.setVisibility(View.INVISIBLE);
            fadeComposeView.setVisibility(View.INVISIBLE);
            composeView.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.v(TAG, "onSingleTapUp");
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float x1 = e1.getX();
            float x2 = e2.getX();
            float y1 = e1.getY();
            float y2 = e2.getY();
            // A fling counts only when its horizontal travel exceeds its vertical travel by more
            // than 50 px. Example: x from 400 to 300 and y moving by 20 gives 100 - 20 = 80 > 50,
            // and x1 - x2 = 100 > 50, so the next filter is selected.
            if (Math.abs(x2 - x1) - Math.abs(y2 - y1) > 50 && Math.abs(velocityX) > 0) {
                if (x1 - x2 > 50) {
                    filterListView.nextOneSelected(true);
                    Log.v(TAG, "ScreenSliderRight");
                } else if (x2 - x1 > 50) {
                    filterListView.nextOneSelected(false);
                    Log.v(TAG, "ScreenSliderLeft");
                }
            }
            return false;
        }
    };

    /**
     * A click flagged isNoShowFilter toggles the strength panel. Any other click looks up the
     * FilterInfo by id, builds the filter and applies it with its name shown; an unknown id
     * changes nothing.
     */
    private FilterListView.FilterClickListener filterClickListener = new FilterListView.FilterClickListener() {

        @Override
        public void onFilterClick(int filterId, FilterItem data, boolean isNoShowFilter) {
            Log.v(TAG, "filterClicked:" + data.name);
            if (isNoShowFilter) {
                filterPanelShown = !filterPanelShown;
                filterSeekLayout.setVisibility(filterPanelShown ? View.VISIBLE : View.INVISIBLE);
                // The soften bar is toggled only for a single photo, so multi-cell templates only
                // ever toggle the filter-strength bar here.
                if (originalBitmaps != null && originalBitmaps.size() == 1) {
                    softSeekLayout.setVisibility(filterPanelShown ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                try {
                    currentFilterId = data.id;
                    FilterInfo filterInfo = FilterInfoManager.getInstance().getFilterOrTextureInfoById(false, currentFilterId);
                    if (filterInfo != null) {
                        ImageFilter filter = FilterFactory.getInstance(PhotoAddFilterActivity.this).createFilter(filterInfo);
                        String name = data.name;
                        // The name comes from the FilterInfo's Chinese fields on simplified or
                        // traditional Chinese devices, and from the list item otherwise.
                        if (DeviceUtils.isSimplifiedChinese()) {
                            name = filterInfo.name_cn;
                        } else if (DeviceUtils.isTraditionalChinese()) {
                            name = filterInfo.name_tw;
                        }
                        applyFilter(filter, name, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Ignores the request for a null filter or while processing is true, so a second filter cannot
     * start before the first finishes.
     */
    private void applyFilter(final ImageFilter filter, final String filterName, final boolean showName) {
        try {
            if (filter != null && !processing) {
                currentFilterName = filterName;
                Log.d(TAG, "start  do filter operation:" + filterName);

                // The original filter needs no rendering: the copies are shown at once and
                // fadeComposeView is updated 700 ms later, after the fade-in.
                if (filter.isOriginal) {//show the unfiltered bitmaps
                    composeView.updateBitmaps(processedBitmaps);
                    animateView(composeView, R.anim.fade_in, false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fadeComposeView.updateBitmaps(processedBitmaps);
                        }
                    }, 700);
                } else {
                    // The worker only posts the rendering back to the main thread. The finally
                    // block then posts hideProcessBar, which is queued behind that runnable and so
                    // runs after rendering ends.
                    showProcessBar();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "finished do filter operation:" + filterName);
                                        // Every processed bitmap is filtered, one per cell, so
                                        // the size check below passes for every template.
                                        filteredBitmaps.clear();
                                        for (Bitmap processedBitmap : processedBitmaps) {
                                            Bitmap filteredBitmap = processedBitmap.copy(Bitmap.Config.ARGB_8888, true);

                                            // Every cell is rendered at full strength 1.0. The
                                            // user's strength is applied later as view alpha, so
                                            // moving the strength bar never re-renders.
                                            filteredBitmap = FilterRenderer.render(PhotoAddFilterActivity.this, filteredBitmap, filter, 1.0f);
                                            filteredBitmaps.add(filteredBitmap);
                                        }
                                        // When the counts differ, the bitmaps stay rendered but no
                                        // view is updated.
                                        if (filteredBitmaps.size() == template.cells.size()) {
                                            if (composeView != null) {
                                                composeView.updateBitmaps(filteredBitmaps);
                                                // Fades composeView from transparent up to the
                                                // current filterLevel over 300 ms. The 300 ms delay
                                                // below starts the name, the fadeComposeView update
                                                // and the tips when that fade ends.
                                                fadeInView(composeView, filterLevel);
                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        if (showName) {
                                                            filterNameText.setText(filterName);
                                                            showFilterName();
                                                        }
                                                        fadeComposeView.updateBitmaps(filteredBitmaps);
                                                        showSlideTip();
                                                        showRandomTip();
                                                    }
                                                }, 300);
                                            }
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProcessBar();
                                    }
                                });
                            }
                        }
                    });
                    thread.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without animating for a null view or a non-positive level, so at strength 0 no fade
     * plays. Since fillAfter is false, the animated alpha is dropped at the end and the view's own
     * alpha, set by the strength bar, remains.
     */
    private void fadeInView(final View view, float finalAlpha) {
        if (view == null || finalAlpha <= 0) {
            return;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, finalAlpha);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(false);
        alphaAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e(TAG, "PhotoAddFilterActivity startViewFadeAnimation " + view.toString());

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * Chains two animations: fade runs first and its end starts fade_out_longtime, whose end hides
     * the text. Calling it again restarts the sequence on the same TextView.
     */
    private void showFilterName() {
        filterNameText.setVisibility(View.VISIBLE);
        Animation fadeAnimation = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, R.anim.fade);
        fadeAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, R.anim.fade_out_longtime);
                fadeOutAnimation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        filterNameText.setVisibility(View.INVISIBLE);

                    }
                });
                filterNameText.startAnimation(fadeOutAnimation);
            }
        });
        filterNameText.startAnimation(fadeAnimation);
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Filter_btnBackClicked");
                // Closes without the slide transition that the hardware back key uses in
                // exitActivity.
                finish();
            }
        });
        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Filter_btnFilterShowClicked");
                showFilterPanel();
                hideRandomTip();
            }
        });
        randomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignored while a filter is rendering, matching the guard in applyFilter.
                if (processing) {
                    return;
                }

                FlurryAgent.logEvent("Filter_FilterRandomClicked");
                hideRandomTip();
                hideSlideTip();
                List<FilterItem> items = FilterListProvider.getFilterItems(false);
                // Math.random() is in [0, 1), so the floored product is always a valid index.
                // Example: 20 items and 0.97 give 19.4, which becomes index 19.
                filterListView.setItemSelectedById(items.get((int) (Math.random() * items.size())).id);
            }

        });
        saveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event is logged before saving, using whatever filter name and strength are
                // current at that moment.
                logFilterEvent();
                hideRandomTip();
                saveComposedPhoto();
            }
        });
        filterCloseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Filter_btnHideFilterClicked");
                hideFilterPanel();

            }
        });
        touchView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_UP always restores the three views that onShowPress hides, even when the
                // press turned into a fling.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        beautyView.setVisibility(View.VISIBLE);
                        composeView.setVisibility(View.VISIBLE);
                        fadeComposeView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                gestureDetector.onTouchEvent(event);
                // Returning true keeps this view receiving the rest of each gesture, which the
                // detector needs to recognise flings.
                return true;
            }
        });
        filterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v(TAG, "onProgressChanged：" + progress);
                try {
                    softTagText.setText(getString(R.string.effect));
                    softLevelText.setText(String.format("+ %d", progress));
                    // Maps progress to alpha. Example: progress 75 gives filterLevel 0.75 and
                    // shows "+ 75"; the filtered views turn partly transparent over originalView
                    // without any re-rendering.
                    filterLevel = progress / 100.0f;
                    composeView.setAlpha(filterLevel);
                    fadeComposeView.setAlpha(filterLevel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.v(TAG, "onStartTrackingTouch");
                if (softLevelLayout != null) {
                    softLevelLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.v(TAG, "onStopTrackingTouch:" + seekBar.getProgress());
                if (softLevelLayout != null) {
                    softLevelLayout.setVisibility(View.INVISIBLE);
                }
                // Clearing both labels on release leaves the shared overlay empty for whichever
                // bar is dragged next.
                softTagText.setText("");
                softLevelText.setText("");
            }
        });
        softenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int progress = seekBar.getProgress();
                    // Sets the level again from the final position, the same value
                    // onProgressChanged last stored.
                    softenLevel = progress / 100.0f;
                    if (softLevelLayout != null) {
                        softLevelLayout.setVisibility(View.INVISIBLE);
                    }
                    softTagText.setText("");
                    softLevelText.setText("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (softLevelLayout != null) {
                    softLevelLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Shares the overlay with the strength bar, and the tag text tells the user
                    // which value is shown.
                    softTagText.setText(getString(R.string.soft));
                    softLevelText.setText(String.format("+ %d", progress));
                    softenLevel = progress / 100.0f;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Created last in this method and used only by touchView's listener above.
        gestureDetector = new GestureDetector(this, gestureListener);
    }

    /**
     * Shows both bars regardless of photo count, unlike the click toggle, which shows the soften
     * bar only for one photo. hideFinal is false, so the panel stays visible after sliding in.
     */
    private void showFilterPanel() {
        filterSeekLayout.setVisibility(View.VISIBLE);
        softSeekLayout.setVisibility(View.VISIBLE);
        if (filterListView != null) {
            filterListView.scrolltoCurrentItem();
        }
        animateView(filterLayout, R.anim.slider_out_bottom_2, false);
    }

    private void hideFilterPanel() {
        filterSeekLayout.setVisibility(View.INVISIBLE);
        softSeekLayout.setVisibility(View.INVISIBLE);
        // Reset so the next isNoShowFilter click starts from hidden and shows the bars.
        filterPanelShown = false;
        // hideFinal is true, so the panel is set invisible when the slide-out ends.
        animateView(filterLayout, R.anim.slide_in_bottom_2, true);
    }

    /**
     * Fits the template into the screen minus 120 dp, configures every view from the same cell
     * geometry and may start the auto-save; failures are only printed.
     */
    private void layoutImages(ArrayList<Bitmap> bitmaps) {
        try {
            if (photoFromAlbum) {
                // Album photos choose their template by aspect ratio. Example: a 3000x4000 photo
                // gives ratio 0.75.
                Bitmap originalBmp = bitmaps.get(0);
                float ratio = (float) (originalBmp.getWidth()) / originalBmp.getHeight();
                template = TemplateManager.getInstance().getTemplateByRatio(ratio);
                Log.e(TAG, "template ratio:" + String.valueOf(ratio));
            }

            if (template != null && composeView != null && bitmaps != null && bitmaps.size() > 0) {
                float templateRatio = template.ratio;
                float screenWidth = getResources().getDisplayMetrics().widthPixels;
                float screenHeight = getResources().getDisplayMetrics().heightPixels - DeviceUtils.dip2px(this, 120.0f);
                // Starts from the full available height and switches to the full width when the
                // template is wider than the area. Example: 1080x1920 px with 120 dp = 360 px
                // gives 1560 px; ratio 1.0 exceeds 1080/1560 ≈ 0.69, giving 1080x1080, while ratio
                // 0.5 gives 780x1560.
                int imageHeight = (int) screenHeight;
                int imageWidth = (int) (screenHeight * templateRatio);
                if (templateRatio > screenWidth / screenHeight) {
                    imageWidth = (int) screenWidth;
                    imageHeight = (int) (screenWidth / templateRatio);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                params.width = imageWidth;
                params.height = imageHeight;
                imageContainer.setLayoutParams(params);
                composeView.setBackgroundColor(Color.WHITE);
                originalView.setBackgroundColor(Color.WHITE);
                beautyView.setBackgroundColor(Color.WHITE);
                fadeComposeView.setBackgroundColor(Color.WHITE);

                FrameLayout.LayoutParams wmParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                wmParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                // The watermark scales with image width against a 1920 px reference. Example:
                // width 1080 gives factor 0.45, so a 300 px intrinsic width at density 3 becomes
                // 300 / 3 * 3 * 0.45 = 135 px.
                float scaleFactor = 0.8f * imageWidth / 1920.0f;
                float wmWidth = watermarkView.getDrawable().getIntrinsicWidth();
                float wmHeight = watermarkView.getDrawable().getIntrinsicHeight();
                float density = getResources().getDisplayMetrics().density;
                wmParams.width = (int) (wmWidth / density * 3.0f * scaleFactor);
                wmParams.height = (int) (scaleFactor * (wmHeight / density * 3.0f));
                wmParams.bottomMargin = DeviceUtils.dip2px(this, 5.0f);
                wmParams.rightMargin = DeviceUtils.dip2px(this, 5.0f);
                watermarkView.setLayoutParams(wmParams);
                // scale each cell's relative points to the container size
                List<List<Point>> allPoints = new ArrayList<List<Point>>();
                List<List<PointF>> corners = new ArrayList<List<PointF>>();
                for (int i = 0; i < template.cells.size(); i++) {
                    TemplateCell cell = template.cells.get(i);
                    List<PointF> points = cell.points;
                    List<Point> newPoints = new ArrayList<Point>();
                    for (int j = 0; j < points.size(); j++) {
                        // Each relative coordinate is multiplied by the container size and
                        // truncated. Example: x 0.5 at width 1080 gives 540.
                        float px = imageWidth * points.get(j).x;
                        float py = points.get(j).y * imageHeight;
                        Point point = new Point((int) px, (int) py);
                        newPoints.add(point);
                    }
                    allPoints.add(newPoints);
                    corners.add(cell.corners);
                }

                float borderWidth = 0;
                // A single cell has no border; multi-cell templates get a 2 dp border between
                // cells.
                if (template.cells.size() != 1) {
                    borderWidth = DeviceUtils.dip2px(this, 2.0f);
                }
                // One shared object is passed to every view, so the compose, beauty and fade
                // layers match originalView cell for cell.
                ComposeLayoutInfo info = new ComposeLayoutInfo(allPoints, corners, bitmaps, 0, false, true, 0.0f);
                info.setBorderWidth((int) borderWidth);
                composeView.configByInfo(info);
                originalView.configByInfo(info);
                beautyView.configByInfo(info);
                fadeComposeView.configByInfo(info);
                // Only camera photos are auto-saved, and only when the auto-save setting is on
                // (default true).
                if (!photoFromAlbum && SettingsStore.getBoolean(SettingsStore.KEY_AUTO_SAVE, PhotoAddFilterActivity.this, true)) {
                    saveBeautyPhotoAsync();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveBeautyPhotoAsync() {
        Thread beautyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The one-second wait gives the beauty view time to be laid out and drawn
                    // before it is captured on the main thread. Failures here are only reported
                    // to Crashlytics.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // The capture has to draw views on the main thread, so it is wrapped in a
                    // FutureTask posted there, and get() blocks this worker until the bitmap
                    // exists.
                    FutureTask<Bitmap> capture = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                        @Override
                        public Bitmap call() {
                            return captureBeautyView();
                        }
                    });
                    runOnUiThread(capture);
                    Bitmap bitmap = capture.get();
                    // The saved file is media-scanned so it appears in galleries; a null file
                    // skips the scan.
                    File file = PhotoFileUtils.saveBitmap(bitmap);
                    if (file != null) {
                        PhotoFileUtils.scanFile(file.getAbsolutePath(), PhotoAddFilterActivity.this);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });

        beautyThread.start();
    }

    private void saveComposedPhoto() {
        showProcessBar();
        // Captured on the main thread before the worker starts, because drawing a view cannot
        // happen on the worker.
        final Bitmap composedBitmap = captureView(imageContainer);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    File imageFile = PhotoFileUtils.saveBitmap(composedBitmap);
                    // A failed save shows a toast and hides the dialog; the finally block below
                    // still posts another hide, which only clears the flag.
                    if (imageFile == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(PhotoAddFilterActivity.this, R.string.photo_share_save_fail);
                                hideProcessBar();
                            }
                        });
                        return;
                    }
                    // Registers the new file with the media scanner.
                    PhotoFileUtils.scanFile(imageFile.getAbsolutePath(), PhotoAddFilterActivity.this);

                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProcessBar();
                        }
                    });
                } finally {
                    // Runs on every exit from the try, including the early return, so processing
                    // is always cleared after a save attempt.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProcessBar();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Renders beautyView into a bitmap 1.5 times its size by scaling the canvas. Example: a
     * 720x720 view gives 1080x1080. Anti-alias and bitmap-filter flags smooth the upscaled draw,
     * and an unmeasured view yields null.
     */
    private Bitmap captureBeautyView() {
        Bitmap bitmap = null;
        if (beautyView != null && beautyView.getWidth() > 0 && beautyView.getHeight() > 0) {
            float zoomRatio = 1.5f;
            bitmap = Bitmap.createBitmap(((int) (beautyView.getWidth() * zoomRatio)), ((int) (beautyView.getHeight() * zoomRatio)), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(zoomRatio, zoomRatio);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            beautyView.draw(canvas);
        }
        return bitmap;
    }

    private void animateView(View view, int animationId, boolean hideFinal) {
        // Convenience form with no second view.
        animateViews(view, null, animationId, hideFinal);
    }

    /**
     * Makes both views visible first so the animation is seen, but animates only the first. At the
     * end the first is hidden only when hideFinal is true, and view2 is always hidden.
     */
    private void animateViews(final View view, final View view2, int animationId, final boolean hideFinal) {
        view.setVisibility(View.VISIBLE);
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
        }
        Animation anim = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, animationId);
        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hideFinal) {
                    view.setVisibility(View.INVISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.INVISIBLE);
                }
            }
        });
        view.startAnimation(anim);
    }

    UriImageProcessor.ProcessListener processorListener = new UriImageProcessor.ProcessListener() {

        @Override
        public void onTotalCount(int totalNum) {
        }

        // Only the first decoded bitmap is used. A null bitmap shows an error toast and closes the
        // activity; otherwise it replaces the originals and follows the same layout-then-post
        // sequence as the camera path in onCreate.
        @Override
        public void onProcessed(ArrayList<Bitmap> bitmaps, int imageRotation) {
            Log.i(TAG, "DidProcessed");
            Bitmap oriBitmap = bitmaps.get(0);
            if (oriBitmap == null) {
                Toast.makeText(getApplicationContext(), R.string.error_crop_image, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                if (originalBitmaps != null) {
                    originalBitmaps.clear();
                    originalBitmaps.add(oriBitmap);
                }
                // photoFromAlbum is true here, so layoutImages picks the template from this
                // bitmap's ratio and skips the auto-save.
                layoutImages(originalBitmaps);
                originalView.post(new Runnable() {
                    @Override
                    public void run() {
                        processOriginalBitmaps();
                    }
                });
            }
        }
    };

    /**
     * Wires processorListener before starting, so the result reaches onProcessed. The list is
     * given both through setUris and as the single execute argument, and failures are only
     * printed.
     */
    private void startUriProcessing(ArrayList<Uri> imageUris) {
        try {
            imageProcessor = new UriImageProcessor();
            imageProcessor.setListener(processorListener);
            imageProcessor.setUris(imageUris);
            // The rotation passed on is the one DegreeUtils derives from the normal EXIF
            // orientation.
            int degree = DegreeUtils.getDegree(ExifInterface.ORIENTATION_NORMAL);
            imageProcessor.setDegree(degree);
            imageProcessor.execute(new ArrayList[]{imageUris});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void logFilterEvent() {
        Map<String, String> dict = new HashMap<String, String>();
        dict.put("filtername", currentFilterName);
        // Logged as a truncated percent. Example: 0.75 gives "75", and 0.999 gives "99".
        dict.put("filterLevel", String.valueOf((int) (filterLevel * 100)));
        dict.put("blurenable", String.valueOf(blurEnabled));
        dict.put("cornerenable", String.valueOf(cornerEnabled));
        FilterEventLogger.logEvent(dict);
    }

    /**
     * Returns true when a back-stack entry was popped, so onKeyDown keeps the activity open. The
     * separate transaction carries only a close transition and is committed allowing state loss.
     * Any Throwable yields false, and the back key then exits.
     */
    public boolean popFragmentBackStack() {
        boolean ret = false;
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                fm.popBackStack();
                trans.commitAllowingStateLoss();
                ret = true;
            }
        } catch (Throwable t) {
        }
        return ret;
    }
}
