/*
 * Imports a configuration file into the native configuration store from one of three sources: a
 * document the user picks, a URL typed into the edit box, or a URI the application holds when the
 * fragment starts. Each source is copied by an AsyncTask into a randomly named ".conf" file in the
 * cache directory, capped at MAX_FILE_LEN bytes, while the inputs are disabled and the progress
 * bar is shown. onPostExecute then hands the copy to updateConfig, which feeds it line by line to
 * the native parser, trying three encodings in turn. On success the managers are refreshed and the
 * configuration is saved. The temporary copy is deleted afterwards, and a toast reports the
 * outcome.
 */
package com.norvavel.postern;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

public class ImportFragment extends Fragment {
    private static final int REQUEST_CODE = 1188;
    /**
     * Result codes returned by both tasks' doInBackground and mapped to message strings in
     * onPostExecute; any other value shows the unknown-error message.
     */
    private static final int URL_RESULT_SUCCESS = 0;
    private static final int URL_RESULT_INVALID_URL = 1;
    private static final int URL_RESULT_OPEN_FAIL = 2;
    private static final int URL_RESULT_DL_FAIL = 3;
    private static final int URL_RESULT_TOO_LARGE = 4;
    /**
     * Size cap of 2 MiB, since 2097152 = 2 × 1024 × 1024 bytes, for a downloaded or copied file.
     */
    private static final int MAX_FILE_LEN = 2097152;

    private View 	fragmentRootView = null;
    private ProgressBar mProgressBar = null;
    private EditText 	mEditText = null;
    private Button  btnImportLocal = null;
    private Button  btnImportUrl = null;
    /**
     * Each holds the running task or null. A field is set when its task starts and cleared in
     * onPostExecute or backPressed, so backPressed can tell whether an import is in progress.
     */
    private AsyncURL asyncUrl = null;
    private AsyncURI asyncUri = null;

    /**
     * doUpdateConfig calls fileprocinit once, fileprocline for each line, then fileprocupdate and
     * fileprocexit. When reading fails it calls fileprocexit alone.
     */
    private native int fileprocinit();
    private native int fileprocline(String line);
    private native int fileprocexit();
    private native int fileprocupdate();

    /**
     * Returns true only when the whole file decodes in the given encoding and fileprocupdate
     * returns 0. The decoder from newDecoder reports malformed input instead of replacing it, so a
     * byte that is invalid in the encoding makes readLine throw, and this attempt ends with false.
     */
    private boolean doUpdateConfig(File configFile, String encoding) {
        BufferedReader br;
        //open file
        try {
            FileInputStream fis = new FileInputStream(configFile);
            InputStreamReader isr = new InputStreamReader(fis, Charset.forName(encoding).newDecoder());
            br = new BufferedReader(isr);
        } catch (Exception e) {
            // An unknown encoding name or a missing file ends the attempt here, before the native
            // parser is touched.
            Log.d("Postern", e.toString());
            return false;
        }

        //read file
        fileprocinit();
        String s;
        try {
            while ((s = br.readLine()) != null) {
                // readLine strips the line terminator, so one '\n' is added back to each line,
                // including a last line that had no terminator.
                s = s + '\n';
                fileprocline(s);
            }
        } catch (IOException e) {
            // fileprocexit closes the session opened by fileprocinit, so the next encoding attempt
            // starts with its own fileprocinit.
            fileprocexit();
            try {
                br.close();
            } catch (IOException e2) {
            }
            return false;
        }

        //close file
        try {
            br.close();
        } catch (IOException e1) {
        }

        //update configuration
        int ret = fileprocupdate();
        fileprocexit();
        return ret == 0;
    }

    /**
     * Returns 0 on success and -1 when all three encodings fail. For example, a file containing a
     * UTF-8 accented character fails as US-ASCII at its first byte above 127 and is then parsed
     * again as UTF-8. A file the parser rejects is also read three times, because a false from
     * fileprocupdate looks the same as a decode error.
     */
    private int updateConfig(File configFile) {
        // Save data into current configurations
        boolean result = doUpdateConfig(configFile, "US-ASCII");
        if (result == false) {
            result = doUpdateConfig(configFile, "UTF-8");
            if (result == false) {
                result = doUpdateConfig(configFile, "UTF-16");
            }
        }
        int ret = 0;
        if (result == false) {
            ret = -1;
        } else {
            // After a successful import the managers reload their cached data. The hosts manager
            // reloads with arguments 0 and 20, and its offset is reset to 0.
            ProxyChainManager.getProxyChainManager().refreshProxyChain();
            ProxyGroupManager.getProxyGroupManager().refreshProxyGroup();
            HostsManager.getHostsManager().refreshHostsTotalCount();
            HostsManager.getHostsManager().refreshHosts(0, 20);
            HostsManager.getHostsManager().setHostOffset(0);

            // The cast requires PosternApp to be the application class; saveConfiguration persists
            // through the native savefile.
            PosternApp state = (PosternApp)getActivity().getApplicationContext();
            state.saveConfiguration();
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful reply to this fragment's own picker request is handled; a cancelled
        // picker or a null or empty URI does nothing.
        if (requestCode == REQUEST_CODE &&
                resultCode == Activity.RESULT_OK) {
            Uri uri = resultData.getData();
            if (uri != null && ! uri.toString().isEmpty()) {
                // The temporary name is a random int plus ".conf", for example "-4211.conf" for a
                // negative draw, placed in the cache directory; onPostExecute deletes it after
                // parsing.
                asyncUri = new AsyncURI(getActivity().getCacheDir(),
                        Integer.toString(PosternUtils.random.nextInt()) + ".conf");
                asyncUri.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.import_fragment, container, false);
        fragmentRootView = rootView;
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.import_progress_bar);
        mEditText = (EditText)rootView.findViewById(R.id.url_input);
        btnImportLocal = (Button)rootView.findViewById(R.id.import_local);
        btnImportUrl = (Button)rootView.findViewById(R.id.import_url);

        //register import config from local
        btnImportLocal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                // From KitKat on, the document picker is used with read permission; older releases
                // fall back to ACTION_GET_CONTENT for any openable type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("application/octet-stream");
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }
                // startActivityForResult throws when no activity handles the intent, and the user
                // then sees the local-import failure toast.
                try {
                    startActivityForResult(intent, REQUEST_CODE);
                } catch (Exception e) {
                    Toast.makeText(
                            getActivity(),
                            getActivity().getResources().getString(R.string.import_local_fail),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        //register import config from url
        btnImportUrl.setTag(this);
        btnImportUrl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText mEdit = (EditText)fragmentRootView.findViewById(R.id.url_input);
                // The text is trimmed first; an empty or malformed string makes new URL throw, and
                // AsyncURL returns URL_RESULT_INVALID_URL.
                String url = mEdit.getText().toString().trim();
                asyncUrl = new AsyncURL(getActivity().getCacheDir(),
                        Integer.toString(PosternUtils.random.nextInt()) + ".conf");
                asyncUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        });
        return rootView;
    }

    @Override public void onStart() {
        super.onStart();

        // A URI held by the application is imported once, when this fragment next starts.
        PosternApp state = (PosternApp)getActivity().getApplicationContext();
        Uri currUri = state.getCurrUri();
        if (currUri != null) {
            asyncUri = new AsyncURI(getActivity().getCacheDir(),
                    Integer.toString(PosternUtils.random.nextInt()) + ".conf");
            asyncUri.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currUri);
            // Clearing the held URI right after starting the task keeps a later onStart from
            // importing it a second time.
            state.setCurrUri(null);
        }
    }

    /**
     * Returns false after cancelling one or both import tasks and re-enabling the inputs, and true
     * when no import was running. A cancelled AsyncTask gets onCancelled instead of onPostExecute,
     * so the UI is restored and the fields are nulled here.
     */
    public boolean backPressed() {
        if (asyncUrl != null || asyncUri != null) {
            if (asyncUrl != null) {
                asyncUrl.cancel(true);
            }

            if (asyncUri != null) {
                asyncUri.cancel(true);
            }

            asyncUrl = null;
            asyncUri = null;

            mEditText.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);
            btnImportLocal.setEnabled(true);
            btnImportUrl.setEnabled(true);
            return false;
        }
        return true;
    }

    /**
     * Downloads the URL given as the first argument into parentDir/tmpFileName on a worker thread
     * and returns one of the URL_RESULT codes; parsing happens later in onPostExecute.
     */
    class AsyncURL extends AsyncTask<String, Void, Integer>
    {
        private File parentDir = null;
        private String tmpFileName = null;

        public AsyncURL(File parentDir, String fileName) {
            this.parentDir = parentDir;
            this.tmpFileName = fileName;
        }

        @Override
        protected Integer doInBackground(final String... args) {
            URL url;
            try {
                url = new URL(args[0]);
            } catch (MalformedURLException e) {
                return URL_RESULT_INVALID_URL;
            }

            InputStream in;
            try {
                in = url.openStream();
            } catch (IOException e) {
                return URL_RESULT_OPEN_FAIL;
            }

            File file = new File(parentDir, tmpFileName);
            try {
                OutputStream output = new FileOutputStream(file);
                byte data[] = new byte[4096];

                int len;
                int total = 0;
                while ((len = in.read(data, 0, data.length)) != -1) {
                    output.write(data, 0, len);
                    total += len;
                    // The check runs after each chunk is written, so a 2097152-byte file passes,
                    // while a larger one stops after at most one extra 4096-byte chunk and its file
                    // is deleted.
                    if (total > MAX_FILE_LEN) {
                        output.close();
                        in.close();
                        file.delete();
                        return URL_RESULT_TOO_LARGE;
                    }
                }
                output.close();
                in.close();
            } catch (FileNotFoundException e) {
                return URL_RESULT_DL_FAIL;
            } catch (IOException e) {
                // Any other read or write failure removes the partial file before reporting
                // URL_RESULT_DL_FAIL.
                file.delete();
                return URL_RESULT_DL_FAIL;
            }
            return URL_RESULT_SUCCESS;
        }

        @Override
        protected void onPreExecute() {
            // The inputs stay disabled for the whole download, so no second import can be started
            // from this screen.
            mEditText.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            btnImportLocal.setEnabled(false);
            btnImportUrl.setEnabled(false);
        }

        @Override
        protected void onPostExecute(final Integer ret) {

            mEditText.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);
            btnImportLocal.setEnabled(true);
            btnImportUrl.setEnabled(true);

            int msgId;
            if (ret.compareTo(Integer.valueOf(URL_RESULT_SUCCESS)) == 0) {
                File file = new File(parentDir, tmpFileName);
                int status =updateConfig(file);
                if (file.exists()) {
                    file.delete();
                }
                if (status != 0) {
                    msgId = R.string.import_file_invalid;
                } else {
                    msgId = R.string.import_success;
                }
            } else if (ret.compareTo(Integer.valueOf(URL_RESULT_INVALID_URL)) == 0) {
                msgId = R.string.import_url_invalid;
            } else if (ret.compareTo(Integer.valueOf(URL_RESULT_OPEN_FAIL)) == 0) {
                msgId = R.string.import_url_open_fail;
            } else if (ret.compareTo(Integer.valueOf(URL_RESULT_DL_FAIL)) == 0) {
                msgId = R.string.import_url_dl_fail;
            } else if (ret.compareTo(Integer.valueOf(URL_RESULT_TOO_LARGE)) == 0) {
                msgId = R.string.import_url_too_large;
            } else {
                msgId = R.string.import_url_unknown;
            }
            // Clearing the field tells backPressed that no download is running any more.
            asyncUrl = null;
            Toast.makeText(
                    getActivity(),
                    getActivity().getResources().getString(msgId),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the content URI given as the first argument into the cache file through the
     * ContentResolver, with the same MAX_FILE_LEN cap and the same result codes as AsyncURL.
     */
    class AsyncURI extends AsyncTask<Uri, Void, Integer>
    {
        private File parentDir = null;
        private String tmpFileName = null;

        public AsyncURI(File parentDir, String fileName) {
            this.parentDir = parentDir;
            this.tmpFileName = fileName;
        }

        @Override
        protected Integer doInBackground(final Uri... uri) {
            InputStream in;
            try {
                in = getActivity().getContentResolver().openInputStream(uri[0]);
            } catch (FileNotFoundException e) {
                return URL_RESULT_OPEN_FAIL;
            }

            File file = new File(parentDir, tmpFileName);
            try {
                OutputStream output = new FileOutputStream(file);
                byte data[] = new byte[4096];

                int len;
                int total = 0;
                while ((len = in.read(data, 0, data.length)) != -1) {
                    output.write(data, 0, len);
                    total += len;
                    if (total > MAX_FILE_LEN) {
                        output.close();
                        in.close();
                        file.delete();
                        return URL_RESULT_TOO_LARGE;
                    }
                }
                output.close();
                in.close();
            } catch (FileNotFoundException e) {
                return URL_RESULT_DL_FAIL;
            } catch (IOException e) {
                file.delete();
                return URL_RESULT_DL_FAIL;
            }
            return URL_RESULT_SUCCESS;
        }

        @Override
        protected void onPreExecute() {
            mEditText.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            btnImportLocal.setEnabled(false);
            btnImportUrl.setEnabled(false);
        }

        @Override
        protected void onPostExecute(final Integer ret) {

            mEditText.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);
            btnImportLocal.setEnabled(true);
            btnImportUrl.setEnabled(true);

            int msgId;
            if (ret.compareTo(Integer.valueOf(URL_RESULT_SUCCESS)) == 0) {
                File file = new File(parentDir, tmpFileName);
                // As in AsyncURL, parsing and saving run here on the UI thread, and the copy is
                // deleted afterwards.
                int status =updateConfig(file);
                if (file.exists()) {
                    file.delete();
                }
                if (status != 0) {
                    msgId = R.string.import_file_invalid;
                } else {
                    msgId = R.string.import_success;
                }
            } else if (ret.compareTo(Integer.valueOf(URL_RESULT_INVALID_URL)) == 0) {
                msgId = R.string.import_url_invalid;
            } else if (ret.compareTo(Integer.valueOf(URL_RESULT_OPEN_FAIL)) == 0) {
                msgId = R.string.import_url_open_fail;
            } else if (ret.compareTo(Integer.valueOf(URL_RESULT_DL_FAIL)) == 0) {
                msgId = R.string.import_url_dl_fail;
            } else if (ret.compareTo(Integer.valueOf(URL_RESULT_TOO_LARGE)) == 0) {
                msgId = R.string.import_url_too_large;
            } else {
                msgId = R.string.import_url_unknown;
            }
            asyncUri = null;
            Toast.makeText(
                    getActivity(),
                    getActivity().getResources().getString(msgId),
                    Toast.LENGTH_LONG).show();
        }
    }
}
