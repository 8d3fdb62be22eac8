/*
 * Shows a PDF in a PDFView inside a fragment, taking its source from the arguments that
 * newInstance stores and onCreateView reads back. When the name is a location, it is loaded from
 * the app assets if present, and otherwise from the path that findDownload returns. Any other name
 * is loaded directly as a file path. The fragment implements the three PDFView listener interfaces
 * and passes itself to the configurator, so the title follows the current page and, once loading
 * completes, the document metadata and bookmark tree are logged.
 */
package com.dortalor.easyaccess.core;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dortalor.easyaccess.R;
import com.dortalor.easyaccess.core.storage.FileUtils;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.List;

public class PdfFragment extends Fragment implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {
    private static final String TAG = "sample.pdf";

    /**
     * When isLocation is false, name is used directly as a file path. Otherwise it is opened as an
     * asset if FileUtils reports it available, or else resolved with findDownload.
     */
    public static PdfFragment newInstance(String name, boolean isLocation) {

        Bundle args = new Bundle();
        // These keys must match the ones onCreateView reads back.
        args.putBoolean("location", isLocation);
        args.putString("name", name);

        PdfFragment fragment = new PdfFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts at 0 and is updated by onPageChanged; it is the value passed to f when a document is
     * configured.
     */
    private int currentPage = 0;
    private PDFView pdfView;
    private FileUtils fileHelper;
    private String fileName;
    private boolean isLocation;

    /**
     * Fragments are recreated through this public no-argument constructor, so the source has to
     * travel in the arguments bundle and not in constructor parameters.
     */
    public PdfFragment() {
        fileHelper = new FileUtils();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pdf, container, false);

        pdfView = view.findViewById(R.id.pdfView);
        pdfView.setBackgroundColor(Color.LTGRAY);

        final Bundle args = getArguments();

        // Without arguments the fields keep their defaults: isLocation stays false and fileName
        // stays null.
        if (args != null) {
            this.isLocation = args.getBoolean("location", false);
            this.fileName = args.getString("name", null);
        }

        if (!isLocation) {
            loadFile(fileName);
        } else {
            boolean fileAvailable = fileHelper.assetExists(getActivity(), fileName);

            if (fileAvailable) {
                PDFView.Configurator config = pdfView.fromAsset(fileName);

                // Same configurator chain as in loadFile, but reading from the asset instead of a
                // File.
                config.f(currentPage)
                        .j(this)
                        .g(true)
                        .i(this)
                        .scrollHandle(new DefaultScrollHandle(getActivity()))
                        .m(10)
                        .k(this)
                        .load();
            } else {
                // The name was not found among the assets, so the download lookup turns it into a
                // file path.
                String pdfPath = fileHelper.findDownload(fileName);
                loadFile(pdfPath);
            }
        }

        // The bare name stays as the title until the first page change replaces it with the page
        // counter.
        if (fileName != null) {
            getActivity().setTitle(fileName);
        }

        return view;
    }

    private void loadFile(String pdfPath) {
        PDFView.Configurator config = pdfView.fromFile(new File(pdfPath));

        config.f(currentPage)
                .j(this)
                .g(true)
                .i(this)
                .scrollHandle(new DefaultScrollHandle(getActivity()))
                .m(10)
                .k(this)
                .load();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        currentPage = page;
        // The page is zero-based, so for a file "guide.pdf" on page 0 of 12 the title becomes
        // "guide.pdf 1 / 12".
        getActivity().setTitle(String.format("%s %s / %s", fileName, page + 1, pageCount));
    }

    @Override
    public void loadComplete(int nbPages) {
        PdfDocument.Meta meta = pdfView.getDocumentMeta();
        Log.e(TAG, "title = " + meta.getTitle());
        Log.e(TAG, "author = " + meta.getAuthor());
        Log.e(TAG, "subject = " + meta.getSubject());
        Log.e(TAG, "keywords = " + meta.getKeywords());
        Log.e(TAG, "creator = " + meta.getCreator());
        Log.e(TAG, "producer = " + meta.getProducer());
        Log.e(TAG, "creationDate = " + meta.getCreationDate());
        Log.e(TAG, "modDate = " + meta.getModDate());

        printBookmarks(pdfView.getTableOfContents(), "-");
    }

    /**
     * Logs each bookmark and then recurses into its children, adding one dash per level: a top
     * entry logs as "- Intro, p 0" and its child as "-- Setup, p 2".
     */
    public void printBookmarks(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            Log.e(TAG, String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));

            if (b.hasChildren()) {
                printBookmarks(b.getChildren(), sep + "-");
            }
        }
    }

    @Override
    public void onPageError(int page, Throwable t) {
        Log.e(TAG, "Cannot load page " + page);
    }
}
