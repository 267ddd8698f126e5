package com.si.pillbox.fragments.photo;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.si.pillbox.dialog.AlarmScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Headless fragment that takes a photo with the camera or picks one from the gallery, lets an
 * editor change it when the request allows, scales it to the requested size and writes it as a
 * JPEG to the output path. The outcome goes to the PhotoCallback fragment named by the request's
 * tag.
 */
public class PhotoFragment extends Fragment {
    public static final String TAG = PhotoFragment.class.getSimpleName();
    private static final int REQUEST_PHOTO = 41;
    private static final int REQUEST_EDIT = 42;
    private static final int REQUEST_PERMISSION = 43;

    public static PhotoFragment newInstance(PhotoRequest request) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable("request", request);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The permission is asked for before the chooser opens; refused, the callback gets error 1.
     */
    public PhotoFragment withPermission(String permission) {
        getArguments().putString("permission", permission);
        return this;
    }

    private PhotoRequest getRequest() {
        return (PhotoRequest) getArguments().getSerializable("request");
    }

    private PhotoCallback getCallback() {
        return (PhotoCallback) getFragmentManager().findFragmentByTag(getRequest().tag);
    }

    /**
     * Offers the gallery with the camera beside it. The camera writes straight to the output
     * file, which is removed first so that an old photo is not taken for a new one.
     */
    public void showChooser() {
        String permission = getArguments().getString("permission");
        if (permission != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
            return;
        }
        File output = new File(getRequest().outputPath);
        output.getParentFile().mkdirs();
        output.delete();
        try {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getRequest().authority, output))
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(Intent.createChooser(gallery, null)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera}), REQUEST_PHOTO);
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            getCallback().showError(4);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showChooser();
            } else {
                getCallback().showError(1);
            }
        }
    }

    /**
     * A picked image comes as the result's data; a camera photo is the output file. An editor
     * that is left without saving keeps the photo as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        File output = new File(getRequest().outputPath);
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (requestCode == REQUEST_EDIT) {
            load(picked != null ? picked : Uri.fromFile(output), false);
        } else if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK) {
            if (picked != null) {
                load(picked, true);
            } else if (output.length() > 0) {
                load(Uri.fromFile(output), true);
            } else {
                getCallback().showError(4);
            }
        }
    }

    /**
     * Decodes, scales and writes the photo off the main thread, then edits or reports it.
     */
    private void load(final Uri source, final boolean mayEdit) {
        final PhotoRequest request = getRequest();
        final ContentResolver resolver = getActivity().getContentResolver();
        getCallback().showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = scale(resolver, source, request.size);
                    if (bitmap != null) {
                        OutputStream out = new FileOutputStream(request.outputPath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.close();
                    }
                } catch (Exception e) {
                    bitmap = null;
                }
                final Bitmap photo = bitmap;
                AlarmScheduler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            onPhotoWritten(photo, mayEdit && request.allowEdit);
                        }
                    }
                }, 0);
            }
        }).start();
    }

    private void onPhotoWritten(Bitmap photo, boolean edit) {
        PhotoCallback callback = getCallback();
        callback.hideProgress();
        if (photo == null) {
            callback.showError(2);
            return;
        }
        File output = new File(getRequest().outputPath);
        if (edit) {
            Intent editor = new Intent(Intent.ACTION_EDIT)
                    .setDataAndType(FileProvider.getUriForFile(getActivity(), getRequest().authority, output), "image/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (editor.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(editor, REQUEST_EDIT);
                return;
            }
        }
        callback.onPhotoLoaded(photo);
        callback.setPhotoFile(output);
    }

    /**
     * Reads the image at a power-of-two sample that keeps it above size, then scales its longer
     * edge down to size. Null when the source is no image.
     */
    static Bitmap scale(ContentResolver resolver, Uri source, int size) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(source);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        in = resolver.openInputStream(source);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        if (bitmap == null) {
            return null;
        }
        float factor = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (factor < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor),
                    Math.round(bitmap.getHeight() * factor), true);
        }
        return bitmap;
    }
}
