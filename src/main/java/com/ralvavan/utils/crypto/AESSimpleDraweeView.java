/*
 * A SimpleDraweeView that, when InputStreamFactory reports encrypted content, rewrites each image
 * path into a content URI served by the nested provider, which decrypts the file and streams it
 * back to Fresco. init builds the URI prefix and the URL-encoded key once, and setImageURI appends
 * the path and key before handing the URI to a Fresco controller. The provider's openFile takes
 * the path and key back out of the URI, Base64-decodes the key, opens a decrypting stream with
 * AESUtils, and passes it to pipeFrom. pipeFrom copies that stream into a pipe on a daemon
 * TransferThread while the caller reads the other end. The authority built in init and the one
 * registered in the provider's onCreate are both derived from the package name and must stay
 * equal. LoadTask separately decodes a bitmap off the UI thread.
 */
package com.ralvavan.utils.crypto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

public class AESSimpleDraweeView extends SimpleDraweeView {

    private String _urlEncodedKey;
    private String _contentPrefix;
    private ControllerListener _controllerListener;
    private AsyncTask _bitmapLoader;

    public AESSimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public AESSimpleDraweeView(Context context) {
        super(context);
        init();
    }

    public AESSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AESSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // Every constructor calls init; the null check on _contentPrefix means later calls keep
        // the first values. Prefix and key are set only for encrypted content, which is also the
        // only case in which setImageURI reads them.
        if (_contentPrefix == null && InputStreamFactory.getInstance().isZaveCrypted()) {
            // same authority as ZaveResourcesProvider
            String packageName = getContext().getApplicationContext().getPackageName();
            _contentPrefix = "content://" + packageName + ".resources_provider/resources/";
            try {
                // The key is URL-encoded so that characters such as '+', '/' and '=' survive as a
                // query value; the provider reads it with getQueryParameter, which decodes it
                // before the Base64 step.
                _urlEncodedKey = URLEncoder.encode(InputStreamFactory.getInstance().getKey(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setListener(ControllerListener imageLoadingListener) {
        _controllerListener = imageLoadingListener;
    }

    @Override
    public void setImageURI(Uri uri, @Nullable Object callerContext) {
        // A null URI goes straight to the base class so it can clear the image.
        if (uri == null) {
            super.setImageURI(uri, callerContext);
            return;
        }
        // A URI with an empty path is ignored, so the current controller stays in place.
        if (!TextUtils.isEmpty(uri.getPath())) {
            Uri wrappedUri = uri;
            try {
                if (InputStreamFactory.getInstance().isZaveCrypted()) {
                    // For example, the path "/data/img.png" becomes prefix +
                    // "/data/img.png?key=...", whose path is "/resources//data/img.png". The
                    // provider strips "/resources/" from it and gets back "/data/img.png".
                    wrappedUri = Uri.parse(_contentPrefix + uri.getPath() + "?key=" + _urlEncodedKey);
                }

                // The listener and caller context are read on each call, so setListener must be
                // called before setImageURI for it to take effect.
                PipelineDraweeControllerBuilder newDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()
                        .setControllerListener(_controllerListener)
                        .setCallerContext(callerContext);
                DraweeController build = newDraweeControllerBuilder
                        .setUri(wrappedUri)
                        .setOldController(getController())
                        .build();
                setController(build);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public static class ZaveResourcesProvider extends ContentProvider {
        private static final int IMAGE_PATH = 1;
        private final UriMatcher _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        private String _providerName;

        @Override
        public boolean onCreate() {
            // the authority is derived from the application package name
            String packageName = getContext().getApplicationContext().getPackageName();
            _providerName = packageName + ".resources_provider";
            // Registers the same authority that init builds, so that getType can recognise
            // resource URIs.
            _uriMatcher.addURI(_providerName, "resources/*", IMAGE_PATH);
            return true;
        }

        @Nullable
        @Override
        public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
            // Check to see if the requested mode is "r" for read.
            ParcelFileDescriptor parcelFileDescriptor = null;
            // Only the read mode "r" is served; any other mode returns null.
            if (mode.equals("r")) {
                try {
                    // Get the path of the requested resource and its decryption key.
                    String resourceId = uri.getPath().substring("/resources/".length());
                    String keyURLEncoded = uri.getQueryParameter("key");
                    String KeyEncoded = keyURLEncoded;
                    byte[] key = Base64.decode(KeyEncoded.getBytes(), Base64.NO_WRAP);
                    // Decryption starts at offset 0 and runs for the length returned by
                    // InputStreamFactory.getDecryptSize for this resource.
                    InputStream decryptFile = AESUtils.decryptFile(resourceId, 0, InputStreamFactory.getDecryptSize(528, resourceId), key);
                    // the decrypted content is streamed to the caller through a pipe
                    parcelFileDescriptor = AESSimpleDraweeView.pipeFrom(decryptFile, null);
                } catch (IOException e) {
                    Log.e(getClass().getSimpleName(), "Exception opening pipe", e);
                    // The IOException is rethrown as FileNotFoundException because that is the
                    // only checked exception openFile declares.
                    throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
                }
            }
            return parcelFileDescriptor;
        }

        @Nullable
        @Override
        public String getType(@NonNull Uri uri) {
            // A URI that does not match the registered pattern gets an empty string, not null.
            String contentType = "";

            switch (_uriMatcher.match(uri)) {
                case IMAGE_PATH:
                    contentType = "vnd.android.cursor.item/vnd.com.ralvavan.resources_provider.resource";
                    break;
            }

            return contentType;
        }

        @Nullable
        @Override
        public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only openFile and getType are supported; every query and write method throws.
            throw new UnsupportedOperationException("not implemented, meant to be used by Fresco only");
        }

        @Nullable
        @Override
        public Uri insert(@NonNull Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("read only");
        }

        @Override
        public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read only");
        }

        @Override
        public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read only");
        }
    }

    /**
     * This method starts a thread that will take content from the InputStream and write it to the
     * write side of a pipe, and returns the read side of that pipe.
     */
    public static ParcelFileDescriptor pipeFrom(InputStream inputStream, IThreadListener threadListener)
            throws IOException {
        // Index 0 of the pipe is the read side and index 1 is the write side.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor readSide = pipe[0];
        ParcelFileDescriptor writeSide = pipe[1];

        // AutoCloseOutputStream closes the write descriptor along with the stream, which is what
        // tells the reader that the data has ended.
        OutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(writeSide);
        // Start a new thread that will send the content to the Outputstream
        new TransferThread(inputStream, outputStream, threadListener).start();
        return readSide;
    }

    public interface IThreadListener {
        void onThreadFinished(@NonNull TransferThread transferThread);
    }

    static class TransferThread extends Thread {
        final InputStream mIn;
        final OutputStream mOut;
        final IThreadListener mListener;

        TransferThread(InputStream in, OutputStream out, IThreadListener listener) {
            super("ParcelFileDescriptor Transfer Thread");
            this.mIn = in;
            this.mOut = out;
            this.mListener = listener;
            // As a daemon, this thread does not keep the process alive if a copy is still running.
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] buf = new byte[4096];
            int len;
            try {
                if (mIn != null && mOut != null) {
                    // read returns -1 at end of stream; the loop also stops if a read returns 0.
                    while ((len = mIn.read(buf)) > 0) {
                        mOut.write(buf, 0, len);
                    }
                    mOut.flush();
                }
            } catch (Exception e) {
                // log the failure and let the streams be closed
                Log.e("TransferThread", "writing failed");
                e.printStackTrace();
            } finally {
                // Both streams are closed even after a failure, so the reading side always sees
                // the end of the data instead of waiting forever.
                IOUtils.closeQuietly(mIn);
                IOUtils.closeQuietly(mOut);
            }
            // The listener runs on this transfer thread, after both streams have been closed.
            if (mListener != null) {
                mListener.onThreadFinished(this);
            }
        }
    }

    static class LoadTask extends AsyncTask<String, Void, Bitmap> {

        private Uri _uri;

        @Override
        protected Bitmap doInBackground(String... params) {
            // params[0] is the first argument passed to execute; the factory turns it into the
            // image stream.
            InputStream inputStream = InputStreamFactory.getInstance().createImageInputStream(params[0]);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }

            // If the task was cancelled while decoding, it returns null so that no bitmap is
            // delivered.
            if (isCancelled()) {
                bitmap = null;
            }

            return bitmap;

        }

    }
}
