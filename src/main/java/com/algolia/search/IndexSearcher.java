/*
 * Runs queries on a worker thread against a synchronous searcher and delivers the results to
 * listeners. Callers post into one pending single-query slot and one pending batch slot, each
 * paired with a listener. Each post calls stop() on the searcher and signals queryCond. The run
 * loop parks while both slots are empty. Each pass takes the batch first and then the single
 * query, and returns the results. Activity listeners are called on their UI thread; other
 * listeners are called on the worker itself. stopProcessing clears both slots and ends the loop,
 * while the remaining methods forward straight to the searcher on the caller's thread.
 */
package com.algolia.search;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class runs a sync index searcher in a separated thread to perform asynchronous queries (search or batch search).
 * This class is an internal class, and should not be used directly.
 */
@SuppressWarnings("rawtypes")
class IndexSearcher<T extends Indexable> extends Thread {
    public static final String TAG = "AlgoliaSearch";

    private Index<T> index;

    private IndexListener<T> listener;

    /**
     * threadLock and queryCond serve only to park and wake the worker, while the query slots and
     * processing are read and written under this object's monitor.
     */
    private ReentrantLock threadLock;
    private Condition queryCond;
    /**
     * Pending batch, or null when none; a later batchSearch overwrites it, so only the most recent
     * waiting batch ever runs.
     */
    private List<SearchQuery> lastBatchSearchQuery;
    private IndexListener<T> lastBatchSearchListener;
    /**
     * Written by the worker just before a batch callback, so they hold the last batch delivered.
     */
    private List<SearchQuery> uiThreadBatchSearchQuery;
    private List<SearchResult<T>> uiThreadBatchSearchResult;
    private SearchQuery lastSearchQuery;
    private IndexListener<T> lastSearchListener;
    /**
     * Written by the worker just before a single-search callback, so they hold the last result
     * delivered.
     */
    private SearchQuery uiThreadSearchQuery;
    private SearchResult<T> uiThreadSearchResult;

    /**
     * True from construction until stopProcessing; nothing in this class sets it back to true, so
     * a stopped searcher thread cannot be reused.
     */
    private boolean processing;

    /**
     * Each post calls its stop() before queuing new work, and the synchronous helpers below call
     * it directly.
     */
    private SyncIndexSearcher<T> searcher;

    private boolean verbose;

    /**
     * The three constructors differ only in the index source handed to SyncIndexSearcher; none of
     * them calls start(), so posted queries wait until the caller starts the thread.
     */
    public IndexSearcher(Index<T> index, IndexListener<T> listener, String indexFile,
                         Class<T> classObject, String appId, String apiKey) {
        this.index = index;
        this.searcher = new SyncIndexSearcher<T>(indexFile, classObject, appId, apiKey);
        processing = true;
        lastSearchQuery = null;
        lastBatchSearchQuery = null;
        verbose = false;
        this.listener = listener;
        threadLock = new ReentrantLock();
        queryCond = threadLock.newCondition();
        lastBatchSearchListener = null;
        lastSearchListener = null;
    }

    public IndexSearcher(Index<T> index, IndexListener<T> listener, AssetFileDescriptor fd,
                         Class<T> classObject, String appId, String apiKey) {
        this.index = index;
        this.searcher = new SyncIndexSearcher<T>(fd, classObject, appId, apiKey);
        processing = true;
        lastSearchQuery = null;
        lastBatchSearchQuery = null;
        verbose = false;
        this.listener = listener;
        threadLock = new ReentrantLock();
        queryCond = threadLock.newCondition();
        lastBatchSearchListener = null;
        lastSearchListener = null;
    }

    public IndexSearcher(Index<T> index, IndexListener<T> listener, InputStream indexStream,
                         Class<T> classObject, String appId, String apiKey) {
        this.index = index;
        this.searcher = new SyncIndexSearcher<T>(indexStream, classObject, appId, apiKey);
        processing = true;
        lastSearchQuery = null;
        lastBatchSearchQuery = null;
        verbose = false;
        this.listener = listener;
        threadLock = new ReentrantLock();
        queryCond = threadLock.newCondition();
        lastBatchSearchListener = null;
        lastSearchListener = null;
    }

    public void run() {
        try {
            // Each pass checks processing, parks if idle, runs the pending batch, runs the pending
            // single query, then exits if processing was cleared meanwhile.
            while (true) {
                boolean doContinue = false;
                synchronized (this) {
                    if (processing) {
                        doContinue = true;
                    }
                }
                if (!doContinue) {
                    return;
                }

                boolean waitNewQueue = false;
                // Parks only when processing goes on and both slots are empty. search, batchSearch
                // and stopProcessing signal queryCond to wake it; the check and the await both
                // hold threadLock, so no signal falls between them.
                try {
                    threadLock.lock();
                    synchronized (this) {
                        if (processing && (lastSearchQuery == null) && (lastBatchSearchQuery == null)) {
                            waitNewQueue = true;
                        }
                    }
                    if (waitNewQueue) {
                        // A wake-up can find both slots still empty (a spurious wake, or after
                        // stopProcessing); the pass then runs nothing and the checks below decide
                        // whether to loop or exit.
                        queryCond.await();
                    }
                } catch (InterruptedException e) {
                } finally {
                    threadLock.unlock();
                }

                final List<SearchQuery> queries;
                final IndexListener<T> batchListener;
                // The slot is taken with its listener and cleared under the monitor, so a query
                // posted while this one runs stays queued for the next pass.
                synchronized (this) {
                    queries = lastBatchSearchQuery;
                    batchListener = lastBatchSearchListener;
                    lastBatchSearchQuery = null;
                }
                if ((queries != null) && processing) {
                    try {
                        long t1 = System.nanoTime();
                        boolean failed = false;
                        List<SearchResult<T>> sRs = new ArrayList<SearchResult<T>>();
                        for (SearchQuery query : queries) {
                            // Re-checked per query so that stopProcessing skips the rest of the
                            // batch; the later check before delivery then drops the partial
                            // results.
                            if (processing) {
                                SearchResult<T> r = searcher.search(query);
                                if (r == null) {
                                    // One null result marks the whole batch failed, and no
                                    // callback happens; for example, with three queries where the
                                    // second returns null, the listener hears nothing.
                                    failed = true;
                                } else {
                                    sRs.add(r);
                                }
                            }
                        }
                        long t2 = System.nanoTime();
                        if (!failed && processing) {
                            // Elapsed time is converted from nanoseconds by integer division, so
                            // 2,700,000 ns logs as 2 ms.
                            if (verbose)
                                Log.d(TAG, "Batch suggest query in :" + ((t2 - t1) / 1000000) + "ms");
                            // The posted Runnable keeps this pass's listener, queries and results,
                            // so a later pass can't change what it delivers.
                            if (batchListener != null) {
                                uiThreadBatchSearchQuery = queries;
                                uiThreadBatchSearchResult = sRs;
                                // An Activity listener is reached through runOnUiThread so its
                                // callback may touch views; any other listener is called
                                // synchronously on this worker thread.
                                if (batchListener instanceof Activity) {
                                    ((Activity) batchListener).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            batchListener.batchSearchResults(index, sRs, queries);
                                        }
                                    });
                                } else {
                                    batchListener.batchSearchResults(index, uiThreadBatchSearchResult, uiThreadBatchSearchQuery);
                                }
                            }
                        }
                    } catch (InstantiationException e) {
                        // The log text ties an InstantiationException to the indexed class lacking
                        // public access or an empty constructor.
                        Log.e(TAG, "Batch Suggest queries was canceled:" + (e.getMessage() != null ? e.getMessage() : "")
                                + "(Class should be public with an empty constructor)");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Batch suggest queries was canceled:" + (e.getMessage() != null ? e.getMessage() : ""));
                    }
                }

                final SearchQuery query;
                final IndexListener<T> searchListener;
                synchronized (this) {
                    query = lastSearchQuery;
                    searchListener = lastSearchListener;
                    lastSearchQuery = null;
                }
                // Unlike the batch path, processing is checked only before this query starts, not
                // again before delivery.
                if ((query != null) && processing) {
                    try {
                        long t1 = System.nanoTime();
                        // Like batch queries, a single search runs outside the monitor, so a new
                        // search() can stop it.
                        SearchResult<T> sR = searcher.search(query);
                        long t2 = System.nanoTime();
                        // A null result is dropped without a callback or a log line.
                        if (sR != null) {
                            if (verbose)
                                Log.d(TAG, "Search for(" + query.toString() + ") nbRs(" + sR.hits.size() + ") in :" + ((t2 - t1) / 1000000) + "ms");
                            if (searchListener != null) {
                                uiThreadSearchQuery = query;
                                uiThreadSearchResult = sR;
                                if (searchListener instanceof Activity) {
                                    ((Activity) searchListener).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            searchListener.searchResult(index, sR, query);
                                        }
                                    });
                                } else {
                                    searchListener.searchResult(index, uiThreadSearchResult, uiThreadSearchQuery);
                                }
                            }
                        }
                    } catch (InstantiationException e) {
                        Log.e(TAG, "Search query(" + query.toString() + ") was canceled:" + (e.getMessage() != null ? e.getMessage() : "")
                                + "(Class should be public with an empty constructor)");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Search query(" + query.toString() + ") was canceled:" + (e.getMessage() != null ? e.getMessage() : ""));
                    }
                }

                // Checked after both slots so that a stop arriving during the pass ends the thread
                // here instead of parking again.
                synchronized (this) {
                    if (!processing) {
                        break;
                    }
                }

            }

        } catch (Exception e) {
            // Any exception escaping a pass lands here and ends the thread after one log line.
            if (e.getMessage() != null) {
                Log.e(TAG, e.getMessage());
            } else {
                Log.e(TAG, "ProcessingThread.run error");
            }
        }
    }

    /**
     * Falls back to 0 when no searcher exists.
     */
    public int getObjectsClassVersion() {
        synchronized (this) {
            if (searcher != null) {
                return searcher.getObjectsClassVersion();
            }
        }
        return 0;
    }

    // Batch search
    public void batchSearch(List<SearchQuery> queries) {
        // Uses the listener given at construction; the slot is replaced and the running search
        // stopped inside the monitor so the worker cannot see a half-updated pair.
        synchronized (this) {
            lastBatchSearchQuery = queries;
            lastBatchSearchListener = listener;
            if (searcher != null) {
                searcher.stop();
            }
        }
        try {
            threadLock.lock();
            // Signalling under threadLock means a worker between its empty check and await cannot
            // miss this wake-up.
            queryCond.signal();
        } finally {
            threadLock.unlock();
        }
    }

    /**
     * Same as the overload above, but the given listener (possibly null, meaning results go
     * nowhere) receives this batch.
     */
    public void batchSearch(List<SearchQuery> queries, IndexListener<T> listener) {
        synchronized (this) {
            lastBatchSearchQuery = queries;
            lastBatchSearchListener = listener;
            if (searcher != null) {
                searcher.stop();
            }
        }
        try {
            threadLock.lock();
            queryCond.signal();
        } finally {
            threadLock.unlock();
        }
    }

    // Single search
    public void search(SearchQuery query) {
        // The running query is stopped before the new one takes the slot, so a fast typist's
        // earlier query ends early and only the latest one runs next.
        synchronized (this) {
            if (searcher != null) {
                searcher.stop();
            }
            lastSearchQuery = query;
            lastSearchListener = listener;
        }
        try {
            threadLock.lock();
            queryCond.signal();
        } finally {
            threadLock.unlock();
        }
    }

    /**
     * Same as the overload above, with the given listener attached to this query only.
     */
    public void search(SearchQuery query, IndexListener<T> listener) {
        synchronized (this) {
            if (searcher != null) {
                searcher.stop();
            }
            lastSearchQuery = query;
            lastSearchListener = listener;
        }
        try {
            threadLock.lock();
            queryCond.signal();
        } finally {
            threadLock.unlock();
        }
    }

    // Auto-stop
    public void setMinWordSizeForApprox(int oneTypoSizeThreshold, int twoTyposSizeThreshold) {
        // Runs on the caller's thread; the current search is stopped before the setting changes.
        if (searcher == null)
            return;
        searcher.stop();
        searcher.setMinWordSizeForApprox(oneTypoSizeThreshold, twoTyposSizeThreshold);
    }

    /**
     * Like the approximation thresholds, the highlight markers are changed only after the current
     * search is stopped.
     */
    public void setHighlightPrefixSuffix(String prefix, String suffix) {
        if (searcher == null)
            return;
        searcher.stop();
        searcher.setHighlightPrefixSuffix(prefix, suffix);
    }

    public void setRankingOrder(List<RankingCriteria> rankingOrder) {
        searcher.setRankingOrder(rankingOrder);
    }

    // Synchronous calls
    public HighlightResult highlight(String query, Hit<T> hit) {
        // This and the calls below run synchronously on the caller's thread, not on the worker,
        // and return null or 0 when no searcher exists.
        if (searcher == null)
            return null;
        return searcher.highlight(query, hit);
    }

    public HighlightResult computeHighlightedSnippet(String query, Hit<T> hit, int maxHighlightWordCount) {
        if (searcher == null)
            return null;
        return searcher.computeHighlightedSnippet(query, hit, maxHighlightWordCount);
    }

    public int nbEntries() {
        if (searcher == null)
            return 0;
        return searcher.nbEntries();
    }

    public T getEntry(int entryNum) throws IOException, IllegalAccessException, InstantiationException {
        if (searcher == null)
            return null;
        return searcher.getEntry(entryNum);
    }

    public String getEntryName(int entryNum) {
        if (searcher == null)
            return null;
        return searcher.getEntryName(entryNum);
    }

    public T getEntryByUID(String uid) throws IOException, IllegalAccessException, InstantiationException {
        if (searcher == null)
            return null;
        return searcher.getEntryByUID(uid);
    }

    public String getEntryNameByUID(String uid) {
        if (searcher == null)
            return null;
        return searcher.getEntryNameByUID(uid);
    }

    /**
     * Only turns on the timing logs in run.
     */
    public void setDebug(boolean debug) {
        verbose = debug;
    }

    public final SyncIndexSearcher<T> searcher() {
        return searcher;
    }

    // Stop current processing
    final public void stopProcessing() {
        // Both locks are held, threadLock outside the monitor as in run, so clearing the slots and
        // waking a parked worker happen as one step; the searcher itself is not told to stop here.
        try {
            threadLock.lock();
            synchronized (this) {
                processing = false;
                lastSearchQuery = null;
                lastBatchSearchQuery = null;
            }
            queryCond.signal();
        } finally {
            threadLock.unlock();
        }
    }

}
