/*
 * Static helpers for the app's screens. They rotate a captured photo to its EXIF orientation and
 * scale it to 1024 pixels wide, create temporary files, convert dp to pixels and size views from
 * the screen width. They also show info, error and web-page dialogs, lay a loading overlay over a
 * layout, and fill spinners. No state is kept; each method works only on the context, views and
 * values passed in.
 */
package com.alvivo.android.guacamensajero.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.guacamensajero.R;

import java.io.File;

public class UiUtils {
    /**
     * The orientation is read from the file at currentPhotoPath, not from the bitmap, so the path
     * should be the file the bitmap came from. A missing tag falls to the default branch and
     * leaves the bitmap unrotated.
     */
    public static Bitmap prepareImage(Context context, Bitmap imageBitmap, String currentPhotoPath) throws Exception {
        // Se lee el valor de exif que contiene la orientación
        ExifInterface ei = new ExifInterface(currentPhotoPath);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        // Captured before rotating because rotateImage uses them as the source region, which must
        // cover the whole original bitmap.
        int width = imageBitmap.getWidth();
        int height = imageBitmap.getHeight();

        // Se rota la imagen si es necesario
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                imageBitmap = UiUtils.rotateImage(imageBitmap, 90, width, height);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                imageBitmap = UiUtils.rotateImage(imageBitmap, 180, width, height);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                imageBitmap = UiUtils.rotateImage(imageBitmap, 270, width, height);
                break;

            default:
                break;
        }

        // Establece un ancho máximo de 1024 píxeles y calcula la altura en proporción
        int newWidth = 1024;
        // Read from the possibly rotated bitmap, and multiplied before dividing to keep integer
        // precision. A 3000x4000 photo becomes 1024x1365 (4000*1024/3000 = 1365.3, truncated).
        // Smaller photos are scaled up to 1024 wide too.
        int newHeight = imageBitmap.getHeight() * newWidth / imageBitmap.getWidth();

        // Crea una imagen redimensionada según las dimensiones calculadas
        return Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight, false);
    }

    /**
     * createBitmap with a rotation matrix returns a new bitmap sized to the rotated bounds, so a
     * 4000x3000 source at 90 degrees comes back as 3000x4000; the true flag filters while
     * transforming.
     */
    public static Bitmap rotateImage(Bitmap origImage, float angle, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(origImage, 0, 0, width, height, matrix, true);
    }

    /**
     * Creates the hidden .temp folder under the external storage root if it is absent, without
     * checking whether mkdir succeeded. File.createTempFile then adds a unique number between part
     * and ext; part needs at least three characters or createTempFile throws.
     */
    public static File createTemporaryFile(String part, String ext) throws Exception {
        File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");

        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Makes the button a square whose side is half the screen width minus 60 dp. On a
     * 1080-pixel-wide screen with xdpi 480, 60 dp is 180 px, giving 540 - 180 = 360 px. The new
     * centred RelativeLayout params replace any set before.
     */
    public static void setHomeButtonSize(Activity act, Button btnHome) {
        int width = (UiUtils.getScreenWidth(act) / 2) - UiUtils.dpToPx(act, 60);

        RelativeLayout.LayoutParams btnHomeParams = new RelativeLayout.LayoutParams(width, width);
        btnHomeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        btnHome.setLayoutParams(btnHomeParams);
    }

    /**
     * Converts a dp size to pixels using the display density and truncates the fraction.
     */
    public static int toDP(Context context, int size) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(Activity activity, int dp) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Scales by the physical horizontal dpi over 160 rather than by the density bucket, then
        // rounds, so the result can differ from toDP on the same device.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Width in pixels of the default display as it is currently oriented.
     */
    public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        return size.x;
    }

    /**
     * Both overloads show a cancelable dialog whose neutral OK button has no listener and only
     * dismisses it.
     */
    public static void showInfoDialog(Context context, int title, int message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .show();
    }

    public static void showInfoDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .show();
    }

    public static void showErrorAlert(Context context, String title, String message) {
        // Only an activity has a window for a dialog; a service or receiver skips the alert.
        if (!(context instanceof Activity)) return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public static void showErrorAlert(Context context, int title, int message) {
        // Both string resources are resolved before delegating, so context must be non-null even
        // though the Activity check comes later.
        showErrorAlert(context, context.getResources().getString(title), context.getResources().getString(message));
    }

    /**
     * Adds a full-size black layer over rootLayout with a centred large spinner and, optionally, a
     * white message above it. The layer is returned so the caller can remove it. The 0.6 alpha
     * applies to the whole layer, children included.
     */
    public static RelativeLayout showLoadingDataDialog(Context context, RelativeLayout rootLayout, String msg) {
        RelativeLayout loadingLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        loadingLayout.setBackgroundColor(Color.BLACK);
        loadingLayout.setAlpha(0.6f);
        rootLayout.addView(loadingLayout, loadingLayoutParams);

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        // The id lets the message be placed ABOVE the spinner.
        progressBar.setId(R.id.label1);

        // These 100x100 sizes are raw pixels, not dp.
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(100, 100);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, progressBarParams);
        progressBar.setVisibility(View.VISIBLE);

        if (msg != null) {
            TextView textView = new TextView(context);
            textView.setText(msg);
            textView.setTextColor(Color.WHITE);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ABOVE, R.id.label1);

            loadingLayout.addView(textView, textParams);
        }

        return loadingLayout;
    }

    public static void showWebViewWithUrl(String msg, Activity activity) {
        View terms = activity.getLayoutInflater().inflate(R.layout.alert_dialog_terms, null);
        WebView webView = (WebView)terms.findViewById(R.id.termsWebView);
        final ProgressBar termsBar = (ProgressBar)terms.findViewById(R.id.termsProgress);
        termsBar.setVisibility(View.VISIBLE);

        // JavaScript is enabled here but not in showPolicyWithUrl, which otherwise builds the same
        // dialog.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(msg);
        // Once the page finishes loading, this client hides the progress bar.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                termsBar.setVisibility(View.GONE);
            }
        });

        new AlertDialog.Builder(activity)
                .setPositiveButton(activity.getString(R.string.ok_label), null)
                .setView(terms)
                .create()
                .show();
    }

    public static void setSpinner(Spinner spinner, String[] values, Context context) {
        // No dropdown layout is set, so the open list uses spinner_item as well.
        ArrayAdapter dataAdapter = new ArrayAdapter(context, R.layout.spinner_item, values);
        spinner.setAdapter(dataAdapter);
    }

    public static void setSpinner(Spinner spinner, int min, int max, String txt, Context context) {
        setSpinner(spinner, makeArray(min, max, txt), context);
    }

    /**
     * Slot 0 is an empty entry, and the rest count from min to max with txt appended: min 1, max 3
     * and txt "km" give "", "1 km", "2 km", "3 km". If min is max + 1 only the blank entry
     * remains; a larger min makes the size negative and throws.
     */
    public static String[] makeArray(int min, int max, String txt) {
        String[] list = new String[max - min + 2];
        list[0] = "";

        for (int i = 1; min <= max; i++, min++) {
            list[i] = String.format("%d %s", min, txt);
        }

        return list;
    }

    /**
     * Keeps the aspect ratio at the given width: an 800x600 image at newWidth 400 gets height
     * 600*400/800 = 300. A width of zero throws ArithmeticException.
     */
    public static void setImageHeight(ImageView imageView, int width, int height, int newWidth) {
        int newHeight = height * newWidth/width;

        // The view's existing layout params are changed in place, so the view must already have
        // some.
        ViewGroup.LayoutParams layoutParams =  imageView.getLayoutParams();
        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        imageView.setLayoutParams(layoutParams);
    }

    public static void setImageHeight(Activity activity, ImageView imageView, int width, int height) {
        // Uses 86% of the screen width, truncated. A 1080 px screen gives 928, and an 800x600
        // image then gets height 600*928/800 = 696.
        int newWidth = (int) (UiUtils.getScreenWidth(activity) * 0.86);
        int newHeight = height * newWidth/width;

        ViewGroup.LayoutParams layoutParams =  imageView.getLayoutParams();
        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        imageView.setLayoutParams(layoutParams);
    }

    public static void showPolicyWithUrl(String url, Activity activity) {
        View terms = activity.getLayoutInflater().inflate(R.layout.alert_dialog_terms, null);
        WebView webView = (WebView)terms.findViewById(R.id.termsWebView);
        final ProgressBar termsBar = (ProgressBar)terms.findViewById(R.id.termsProgress);
        termsBar.setVisibility(View.VISIBLE);

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                termsBar.setVisibility(View.GONE);
            }
        });

        new AlertDialog.Builder(activity)
                .setPositiveButton(activity.getString(R.string.ok_label), null)
                .setView(terms)
                .create()
                .show();
    }
}
