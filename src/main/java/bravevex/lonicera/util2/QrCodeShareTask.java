/*
 * Captures the current screen, adds a strip with a logo and two lines of text below it, saves the
 * result as a PNG and opens a share action for it. onPreExecute takes the screenshot on the UI
 * thread from a view's drawing cache, doInBackground composes and saves the image, and
 * onPostExecute releases the cache, hides the loading dialog and shares. The fields screenView,
 * screenshot and savedPath carry state between these steps, so each task instance serves a single
 * run.
 */
package bravevex.lonicera.util2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.buxiang.jizhang.R;

import java.io.File;

import bravevex.lonicera.AppConfig;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.image.AppDirectories;
import bravevex.lonicera.image.TempStorage;
import bravevex.lonicera.widget.statusbar.StatusBarHelper;

public class QrCodeShareTask extends AsyncTask<Void, Void, Void> {
    private BaseActivity activity;
    private View screenView;
    private Bitmap screenshot;
    private String savedPath;

    public QrCodeShareTask(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showLoadingDialog();

        Window window = activity.getWindow();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        ViewGroup viewGroup = (ViewGroup) window.findViewById(android.R.id.content);
        View mainView = null;
        if (viewGroup != null) {
            mainView = viewGroup.getChildAt(1);
        }
        // The content view's second child is captured only if it spans the full display width and
        // more than half its height; otherwise the whole decor view is used.
        if (mainView != null && mainView.getWidth() == width && mainView.getHeight() > height / 2) {
            this.screenView = mainView;
        } else {
            this.screenView = window.getDecorView();
            mainView = null;
        }
        this.screenView.setDrawingCacheEnabled(true);
        this.screenView.buildDrawingCache();
        this.screenshot = screenView.getDrawingCache();
        // A decor-view capture includes the status bar, so a copy without its top statusBarHeight
        // rows is made; a 1080x2340 cache with a 72 px bar becomes 1080x2268.
        if (null == mainView) {
            int statusBarHeight = StatusBarHelper.getStatusBarHeight(activity);
            this.screenshot = Bitmap.createBitmap(screenView.getDrawingCache(), 0, statusBarHeight, screenshot.getWidth(), screenshot.getHeight() - statusBarHeight);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return drawQrCard(params);
    }

    protected Void drawQrCard(Void... params) {
        int spaceHeight = DensityUtils.dpToPx(activity, 80f);
        // The output is the screenshot plus spaceHeight extra rows; the canvas is then shifted
        // down so the strip is drawn from y = 0.
        Bitmap canvasBitmap = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight() + spaceHeight, screenshot.getConfig());
        Canvas canvas = new Canvas(canvasBitmap);
        Paint screenShotPaint = new Paint();
        canvas.drawBitmap(screenshot, 0, 0, screenShotPaint);
        canvas.translate(0, screenshot.getHeight());

        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(activity.getResources().getColor(R.color.plain_2));
        canvas.drawRect(0, 0, canvasBitmap.getWidth(), spaceHeight, bgPaint);

        String appName = activity.getString(R.string.app_name);
        String appQrcodeExtra = activity.getString(R.string.app_qrcode_word);
        Paint appNamePaint = new Paint();
        appNamePaint.setAntiAlias(true);
        appNamePaint.setTextSize(DensityUtils.spToPx(activity, 18f));
        appNamePaint.setFakeBoldText(true);
        appNamePaint.setColor(activity.getResources().getColor(R.color.black));
        Paint appQrcodeExtraPaint = new Paint();
        appQrcodeExtraPaint.setAntiAlias(true);
        appQrcodeExtraPaint.setTextSize(DensityUtils.spToPx(activity, 14f));
        appQrcodeExtraPaint.setColor(activity.getResources().getColor(R.color.black));

        int logoWidth = DensityUtils.dpToPx(activity, 48f);
        int maxTextWidth = (int) Math.max(TextMeasureUtils.measureTextWidth(appNamePaint, appName), TextMeasureUtils.measureTextWidth(appQrcodeExtraPaint, appQrcodeExtra));
        int padding = DensityUtils.dpToPx(activity, 20f);
        int appNameTopMargin = DensityUtils.dpToPx(activity, 10f);
        // Centers logo, gap and the wider text line horizontally, never closer than 16 px to the
        // edge: width 1080, logo 144, padding 60 and text 400 give (1080 - 144 - 400 - 60) / 2 =
        // 238.
        int marginLeft = Math.max((screenshot.getWidth() - logoWidth - maxTextWidth - padding) / 2, 16);
        // Centers the square logo vertically in the strip; a 240 px strip and a 144 px logo give
        // top = 48.
        int top = (spaceHeight - logoWidth) / 2;

        Bitmap logoBitmap = null;
        if (AppConfig.channel == AppConfig.Channel.CHINA) {
            logoBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.app_qrcode_kuan);
        } else {
            logoBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.app_qrcode_google);
        }
        logoBitmap = Bitmap.createScaledBitmap(logoBitmap, logoWidth, logoWidth, true);
        canvas.drawBitmap(logoBitmap, marginLeft, top, new Paint());

        // drawText takes a baseline and the ascent is negative, so subtracting it puts the top of
        // the name at top; the second line sits below the name's height plus appNameTopMargin.
        float appNameY = top - appNamePaint.getFontMetrics().ascent;
        float appQrcodeExtraY = top + TextMeasureUtils.getTextHeight(appNamePaint, appName) - appQrcodeExtraPaint.getFontMetrics().ascent + appNameTopMargin;
        float x = marginLeft + logoWidth + padding;
        canvas.drawText(appName, x, appNameY, appNamePaint);
        canvas.drawText(appQrcodeExtra, x, appQrcodeExtraY, appQrcodeExtraPaint);

        File destFile;
        // API 24 and above save into the app directory, older versions into temporary storage; the
        // millisecond timestamp sets each run's file name apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            destFile = AppDirectories.getFile(activity, activity.getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png");
        } else {
            destFile = TempStorage.getTempFile(activity, activity.getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png");
        }
        // A failed save is only printed; savedPath stays unset and nothing is shared.
        try {
            ImageUtils.saveBitmap(canvasBitmap, destFile, Bitmap.CompressFormat.PNG, 100);
            savedPath = destFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        handleResult(result);
    }

    protected void handleResult(Void result) {
        super.onPostExecute(result);
        // When the activity is gone or finishing, the task returns before touching the dialog or
        // sharing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The drawing cache is released only here, after the background step has finished reading
        // the screenshot that may be backed by it.
        screenView.destroyDrawingCache();
        activity.dismissLoadingDialog();

        if (savedPath != null) {
            ShareUtils.shareImage(activity, savedPath);
        }
    }
}
