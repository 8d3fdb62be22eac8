// Stand-in for AndroidPdfViewer's OnLoadCompleteListener (called once the document has been read).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
