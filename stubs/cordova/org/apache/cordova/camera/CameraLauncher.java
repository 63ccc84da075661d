// Stands in for Apache Cordova's old (3.x) Android API (camera plugin), written from the app's callers.
package org.apache.cordova.camera;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Camera plugin. Action "takePicture" starts the system camera (MediaStore.ACTION_IMAGE_CAPTURE)
 * with an output file in the app's cache and answers that file's file:// URI as the result
 * message (a JSON string), or an ERROR result when the camera is cancelled or fails.
 * Arguments read: 0 JPEG quality (default 100), 3 target width, 4 target height; with a target
 * size the picture is scaled down to fit it and saved again as JPEG.
 */
public class CameraLauncher extends CordovaPlugin {

    private static final int TAKE_PICTURE = 3201;

    private CallbackContext callbackContext;
    private File pictureFile;
    private int quality;
    private int targetWidth;
    private int targetHeight;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!"takePicture".equals(action)) {
            return false;
        }
        this.callbackContext = callbackContext;
        // Only quality and target size are read. Cordova's plugin also takes destination type,
        // source type, encoding, media type, editing, orientation correction and album saving from
        // arguments 1, 2 and 5 to 9.
        quality = args.optInt(0, 100);
        targetWidth = args.optInt(3, 0);
        targetHeight = args.optInt(4, 0);

        Activity activity = cordova.getActivity();
        File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        pictureFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri output = Uri.fromFile(pictureFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The output travels as clip data with write access, set here so that the platform does not
        // turn the file URI into a media store entry (no media provider runs under Robolectric).
        intent.setClipData(ClipData.newRawUri("", output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            cordova.startActivityForResult(this, intent, TAKE_PICTURE);
        } catch (RuntimeException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "cannot start camera: " + e.getMessage()));
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != TAKE_PICTURE || callbackContext == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Camera cancelled."));
        } else if (resultCode != Activity.RESULT_OK || !pictureFile.isFile()) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Did not complete!"));
        } else {
            scaleToTarget();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, Uri.fromFile(pictureFile).toString()));
        }
    }

    /** Scales the picture down to the target size, if one is set and the picture is larger. */
    private void scaleToTarget() {
        if (targetWidth <= 0 && targetHeight <= 0) {
            return;
        }
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(pictureFile)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            return;
        }
        float scale = Math.min(targetWidth > 0 ? (float) targetWidth / bitmap.getWidth() : Float.MAX_VALUE,
                targetHeight > 0 ? (float) targetHeight / bitmap.getHeight() : Float.MAX_VALUE);
        if (scale >= 1) {
            return;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        try (FileOutputStream out = new FileOutputStream(pictureFile)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
