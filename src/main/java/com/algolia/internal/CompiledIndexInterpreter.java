package com.algolia.internal;

import android.content.res.AssetFileDescriptor;

import com.algolia.search.Deserializer;

import java.io.FileDescriptor;

/**
 * Wraps a native index interpreter. The static block loads the "algoliasearch" library when the
 * class is initialized, which must happen before any native method below runs. If the library is
 * missing, class initialization fails.
 */
public class CompiledIndexInterpreter {
    static {
        System.loadLibrary("algoliasearch");
    }

    /**
     * This result count is passed to the native init by every constructor.
     */
    public static final int INSTANT_NB_RESULT = 10;

    private static final String HIGHLIGHT_PREFIX = "<b>";
    private static final String HIGHLIGHT_SUFFIX = "</b>";

    private static final int MIN_CHARS_DIST1 = 3;
    private static final int MIN_CHARS_DIST2 = 7;

    private int cPtr;
    /**
     * For buffer-backed instances this holds the source array, so it stays reachable as long as
     * this object does. It is null for file and descriptor sources.
     */
    private byte[] ref;
    /**
     * -1 means the value has not yet been fetched from native code; see getBinaryVersion.
     */
    private int binaryVersion;

    native void initWithFile(String filename, int nbResults, String highlightTags, String styleTagsPrefix);

    native void initWithFD(FileDescriptor fd, long start, long len, int nbResults, String highlightTags, String styleTagsPrefix);

    native void init(byte[] buffer, int start, int len, int nbResults, String highlightTags, String styleTagsPrefix);

    public native int nbEntries();

    /**
     * Hands the whole array to native code.
     */
    public CompiledIndexInterpreter(byte[] buffer, String highlightTags, String styleTagsPrefix) {
        this.ref = buffer;
        this.binaryVersion = -1;
        init(buffer, 0, buffer.length, INSTANT_NB_RESULT, highlightTags, styleTagsPrefix);
    }

    /**
     * Native code opens the file by name.
     */
    public CompiledIndexInterpreter(String filename, String highlightTags, String styleTagsPrefix) {
        this.ref = null;
        this.binaryVersion = -1;
        initWithFile(filename, INSTANT_NB_RESULT, highlightTags, styleTagsPrefix);
    }

    /**
     * Only the asset's region is handed over, from its start offset for its length, so an asset
     * packed inside a larger file is read in place.
     */
    public CompiledIndexInterpreter(AssetFileDescriptor fd, String highlightTags, String styleTagsPrefix) {
        this.ref = null;
        this.binaryVersion = -1;
        initWithFD(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength(), INSTANT_NB_RESULT, highlightTags, styleTagsPrefix);
    }

    /**
     * start and len select a slice of buffer, but ref still holds the whole array.
     */
    public CompiledIndexInterpreter(byte[] buffer, int start, int len, String highlightTags, String styleTagsPrefix) {
        this.ref = buffer;
        this.binaryVersion = -1;
        init(buffer, start, len, INSTANT_NB_RESULT, highlightTags, styleTagsPrefix);
    }

    public native Deserializer getIthEntry(int index);

    public native String getIthEntryName(int index);

    public native int getClassVersion();

    public native Deserializer getEntryByUID(String uid);

    public native String getEntryNameByUID(String uid);

    native void deinit();

    @Override
    public void finalize() {
        deinit();
    }

    /**
     * Fetched once from native code and cached. A native result of -1 looks the same as "not
     * fetched", so it would be re-queried on every call.
     */
    public int getBinaryVersion() {
        if (this.binaryVersion == -1) {
            this.binaryVersion = nativeGetBinaryVersion();
        }
        return this.binaryVersion;
    }

    native int nativeGetBinaryVersion();


    public native void setMinWordSizeForApprox(int minWordSizefor1Error, int minWordSizefor2Errors);
    public native void searchEnablePrefixOnLastWord(boolean flag);
    public native void searchEnablePrefixOnAllWords(boolean flag);
    public native void suggestEnablePrefixOnLastWord(boolean flag);
    public native void suggestEnablePrefixOnAllWords(boolean flag);
    public native void setRankingOrder(int[] order);
    public native void setHighlightPrefixSuffix(String prefix, String suffix);
    public native void setNbHits(int nb);
    public native void setLimitSearchQuery(boolean v);

    // Search for hits
    public native InterpreterSearchResult search(
            String queryStr,
            int strategy,
            int fetchNbHits,
            String[] options,
            int[] filteredWords,
            String[] disjunctiveAttributeFilter);

    public native InterpreterSearchResult searchAround(
            String queryStr,
            float lat,
            float lng,
            int radius,
            int strategy,
            int fetchNbHits,
            String[] options,
            int[] filteredWords,
            String[] disjunctiveAttributeFilter);

    public native InterpreterSearchResult searchBoundingBox(
            String queryStr,
            float neLat,
            float neLng,
            float swLat,
            float swLng,
            int strategy,
            int fetchNbHits,
            String[] options,
            int[] filteredWords,
            String[] disjunctiveAttributeFilter);

    public native InterpreterSearchResult searchBoth(
            String queryStr,
            float lat,
            float lng,
            int radius,
            int strategy,
            int fetchNbHits,
            String[] options,
            int[] filteredWords,
            String[] disjunctiveAttributeFilter,
            float neLat,
            float neLng,
            float swLat,
            float swLng);

    // Suggest
    public native InterpreterHit[] suggest(
            String queryStr,
            String[] options,
            int[] filteredWords,
            String[] disjunctiveAttributeFilter);

    public native InterpreterHit[] suggestAround(
            String queryStr,
            float lat,
            float lng,
            int radius,
            String[] options,
            int[] filteredWords,
            String[] disjunctiveAttributeFilter);

    public native InterpreterHit[] suggestBoundingBox(
            String queryStr,
            float neLat,
            float neLng,
            float swLat,
            float swLng,
            String[] options,
            int[] filteredWords,
            String[] disjunctiveAttributeFilter);

    public native InterpreterHit[] suggestBoth(
            String queryStr,
            float lat,
            float lng,
            int radius,
            String[] options,
            int[] filteredWords,
            String[] disjunctiveAttributeFilter,
            float neLat,
            float neLng,
            float swLat,
            float swLng);

    // Highlights
    public native InterpreterHighlightResult highlight(
            String token,
            String[] options,
            String[] tags,
            int[] filteredWords);

    public native InterpreterHighlightResult computeHighlightedSnippet(
            String token,
            String[] options,
            String[] tags,
            int snippetLength,
            int[] filteredWords);

    // Control
    public native void stop();
}
