// Stand-in for AndroidPdfViewer's PDFView. Pages are not rendered (the view only draws its
// background); loading reads the document with Apache PDFBox to get the page count, the document
// information and the outline, then reports to the listeners on the main looper.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class PDFView extends View {

    /** Opens the document to read; called on the main looper when the load runs. */
    private interface Source {
        PDDocument open() throws IOException;
    }

    private PdfDocument.Meta documentMeta;
    private List<PdfDocument.Bookmark> tableOfContents = new ArrayList<>();

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(() -> {
            try (InputStream in = getContext().getAssets().open(assetName)) {
                return PDDocument.load(in);
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(() -> PDDocument.load(file));
    }

    /** Document information of the last loaded document, or null before a successful load. */
    public PdfDocument.Meta getDocumentMeta() {
        return documentMeta;
    }

    /** Outline of the last loaded document; empty when there is none. */
    public List<PdfDocument.Bookmark> getTableOfContents() {
        return tableOfContents;
    }

    public class Configurator {
        private final Source source;
        private int defaultPage;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoadComplete;
        private OnPageErrorListener onPageError;

        private Configurator(Source source) {
            this.source = source;
        }

        /** Default page (0-based). */
        public Configurator f(int page) {
            this.defaultPage = page;
            return this;
        }

        /** Page change listener. */
        public Configurator j(OnPageChangeListener listener) {
            this.onPageChange = listener;
            return this;
        }

        /** Annotation rendering switch; pages are not rendered here. */
        public Configurator g(boolean enable) {
            return this;
        }

        /** Load complete listener. */
        public Configurator i(OnLoadCompleteListener listener) {
            this.onLoadComplete = listener;
            return this;
        }

        /**
         * The handle is ignored here; the library attaches it to the view as a page scroll
         * indicator.
         */
        public Configurator scrollHandle(DefaultScrollHandle handle) {
            return this;
        }

        /** Spacing between pages; pages are not rendered here. */
        public Configurator m(int spacing) {
            return this;
        }

        /** Page error listener. */
        public Configurator k(OnPageErrorListener listener) {
            this.onPageError = listener;
            return this;
        }

        /** Reads the document later on the main looper; never calls the listeners synchronously. */
        public void load() {
            // The read runs on the main thread here, whereas the library decodes the document in a
            // background task.
            new Handler(Looper.getMainLooper()).post(this::readDocument);
        }

        private void readDocument() {
            int pages;
            try (PDDocument doc = source.open()) {
                pages = doc.getNumberOfPages();
                documentMeta = readMeta(doc);
                tableOfContents = readOutline(doc);
            } catch (IOException | RuntimeException e) {
                // A failed read reaches the page error listener with the default page; the library
                // sends load failures to its separate error listener.
                if (onPageError != null) {
                    onPageError.onPageError(defaultPage, e);
                }
                return;
            }
            if (onLoadComplete != null) {
                onLoadComplete.loadComplete(pages);
            }
            if (onPageChange != null) {
                onPageChange.onPageChanged(defaultPage, pages);
            }
        }
    }

    private static PdfDocument.Meta readMeta(PDDocument doc) {
        PDDocumentInformation info = doc.getDocumentInformation();
        COSDictionary dict = info.getCOSObject();
        // Dates are given as the raw PDF date text (e.g. "D:20240131120000Z").
        return new PdfDocument.Meta(info.getTitle(), info.getAuthor(), info.getSubject(),
                info.getKeywords(), info.getCreator(), info.getProducer(),
                dict.getString(COSName.CREATION_DATE), dict.getString(COSName.MOD_DATE));
    }

    private static List<PdfDocument.Bookmark> readOutline(PDDocument doc) {
        List<PdfDocument.Bookmark> result = new ArrayList<>();
        PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            addChildren(doc, outline, result, seen);
        }
        return result;
    }

    private static void addChildren(PDDocument doc, PDOutlineNode node,
            List<PdfDocument.Bookmark> into, Set<COSBase> seen) {
        for (PDOutlineItem item : node.children()) {
            if (!seen.add(item.getCOSObject())) {
                break; // broken outline that loops back on itself
            }
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark(item.getTitle(), pageIndex(doc, item));
            addChildren(doc, item, bookmark.getChildren(), seen);
            into.add(bookmark);
        }
    }

    /** 0-based page the item points to, or 0 when it cannot be resolved. */
    private static long pageIndex(PDDocument doc, PDOutlineItem item) {
        try {
            PDPage page = item.findDestinationPage(doc);
            if (page != null) {
                int index = doc.getPages().indexOf(page);
                return index >= 0 ? index : 0;
            }
            PDDestination dest = item.getDestination();
            if (dest instanceof PDPageDestination) {
                int number = ((PDPageDestination) dest).getPageNumber();
                return number >= 0 ? number : 0;
            }
        } catch (IOException | RuntimeException e) {
            // unresolvable destination
        }
        return 0;
    }
}
