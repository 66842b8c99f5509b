/*
 * Turns requests from the shared controller layer into Android actions: most overrides build an
 * Intent and start it from the activity given to the constructor, and getSDKVersion reads platform
 * state. That one activity serves every launch, supplies the AssetManager and runs work on the UI
 * thread. sendPdf first copies each file under the raw asset folder to external storage through
 * copyFile, then passes the collected file Uris to a send chooser.
 */
package de.welmetec.reality.augmented.landscapar.android;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import de.welmetec.reality.augmented.landscapar.LandscapARActivity;
import de.welmetec.tub.landscapar.control.AbstractSystemCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Android-based implementation of the {@link AbstractSystemCaller AbstractSystemCaller} super class<br><br>
 *
 */
public class SystemCallerReceiver extends AbstractSystemCaller {

    /**
     * Set once in the constructor and used for every startActivity, for asset access and for the
     * UI-thread hop in openMenu.
     */
    private LandscapARActivity mActivity;

    public SystemCallerReceiver(final LandscapARActivity activity) {
        this.mActivity = activity;
    }

    private void logError(final String message) {
        Log.e("ARLandscape", message);
    }

    @Override
    public void gotoFacebook() {
        // The package lookup throws when the app is not installed, and any exception from the
        // lookup or the launch ends in the browser fallback below.
        try {
            // test on facebook app
            mActivity.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000")));
        } catch (final Exception e) {
            // open the page in the browser
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
        }
    }

    @Override
    public void shareToFacebook() {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        intent.putExtra(Intent.EXTRA_TEXT, "Text");

        // Naming one package skips the system chooser and sends straight to that app, with only
        // the subject and text extras attached.
        intent.setPackage("com.facebook.katana");
        mActivity.startActivity(intent);
    }

    @Override
    public void openVideoManual() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.youtube.com/watch?v=VIDEO_ID"));
        mActivity.startActivity(i);
    }

    @Override
    public void openPrivacyStatement() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://docs.google.com/document/d/DOCUMENT_ID/edit?usp=sharing"));
        mActivity.startActivity(i);
    }

    /**
     * Copies the bundled PDFs to the external storage and offers to send them
     */
    @Override
    public void sendPdf() {
        // A Uri is added only after its file copied without an IOException, so one failed asset is
        // left out of the mail and the others still go.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String[] assetList = null;

        AssetManager assetManager = mActivity.getAssets();
        try {
            // If listing the folder throws, the loop never runs and the chooser below still opens
            // with an empty attachment list.
            assetList = assetManager.list("raw");
            for (final String filename : assetList) {
                // Files go to the root of external storage under their asset name, and
                // FileOutputStream truncates any existing file of that name.
                final File outputFile = new File(Environment.getExternalStorageDirectory(), filename);
                try (final InputStream inputStream = assetManager.open("raw/" + filename);
                     OutputStream outputStream = new FileOutputStream(outputFile)) {
                    copyFile(inputStream, outputStream);
                    outputStream.flush();
                    uris.add(Uri.fromFile(outputFile));
                } catch (final IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                }
            }
        } catch (final IOException e1) {
            e1.printStackTrace();
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        // Subject and body text are looked up by key through the inherited mStrings table.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mStrings.getRawString("email_subject"));
        emailIntent.putExtra(Intent.EXTRA_TEXT, mStrings.getRawString("email_content"));
        emailIntent.setType("application/pdf");

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        mActivity.startActivity(Intent.createChooser(emailIntent, "Send via"));

    }

    /**
     * Copies in 1 KB chunks until read returns -1 and writes only the bytes read, so a final chunk
     * of 300 bytes is copied exactly. Neither stream is closed here, because the caller's
     * try-with-resources owns both.
     */
    private void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        final byte[] buffer = new byte[1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    @Override
    public void openMenu() {
        System.out.print("CALL OPEN T1");
        // runOnUiThread runs the call at once when already on the UI thread and otherwise posts it
        // there, because opening the menu touches views.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.print("CALL OPEN T2");
                mActivity.openOptionsMenu();
            }
        });
    }

    @Override
    public int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
