/*
 * Keeps a Lucene full-text index of accounts, records and safeboxes in one directory, with a
 * single writer and a near-real-time reader held in atomic references that are swapped on reopen,
 * rollback and stop. start must run first: it creates the directory when missing, opens the writer
 * and reader, and on a fresh directory runs a full reindex on a background thread through
 * BoxService and AccountService. Writes go through withIndex, which commits after each task and,
 * on most failures, logs, rolls back and opens a new writer and reader. find turns the user's text
 * into prefix terms and searches six fields with a reference-counted reader that is reopened when
 * the index has changed.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.logging.LogUtils;
import cz.drabevex.safe.service.TextAnalyzer;
import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.utils.ErrorUtil;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Resource;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexService implements ServerLifeCycle {
    protected static final Logger log = LoggerFactory.getLogger(IndexService.class);

    /**
     * Extra StringBuilder capacity for the "* " that prepareQuery appends after each token; for
     * the 5-character query "ab cd" the capacity is 55, while the output "ab* cd* " needs only 8.
     */
    private static final int QUERY_BUFFER_ADD = 50;

    /**
     * Fields searched by find; because the parser's operator is AND, every token must match in at
     * least one of these fields.
     */
    private static final String[] QUERY_FIELDS = {"name", "login", "address", "description", "note", "tag"};

    /**
     * One analyzer is used for indexing, query parsing and prepareQuery, so query tokens are split
     * the same way as the indexed terms they must match.
     */
    private final Analyzer standardAnalyzer = new TextAnalyzer(Version.LUCENE_36);
    /**
     * A null writer means the index is not open (before start or after stop), and index() then
     * throws IndexNotOpened.
     */
    private final AtomicReference<IndexWriter> indexRef = new AtomicReference<>();
    private final AtomicReference<IndexReader> readerRef = new AtomicReference<>();

    private final Path indexDir;
    @Resource
    protected BoxService boxService;
    @Resource
    protected AccountService accountService;

    /**
     * Set when start finds no index directory or when reindex() is called; cleared only when
     * doReindex finishes without throwing.
     */
    private boolean reindex = false;
    private boolean started = false;
    private Thread reindexThread;

    public IndexService() {
        // An empty path resolves against the working directory, so index files are written there.
        this.indexDir = Paths.get("");
    }

    public IndexService(String path) {
        this.indexDir = Paths.get(path);
    }

    /**
     * Order matters: initIndexDir decides the reindex flag before the writer creates files in the
     * directory, and the reindex thread needs the open writer.
     */
    public void start() {
        initIndexDir();
        initIndex();
        if (reindex) {
            reindexThread = new Thread(this::doReindex);
            reindexThread.start();
        }
        started = true;
    }

    private void initIndex() {
        try {
            SimpleFSDirectory directory = new SimpleFSDirectory(indexDir.toFile());
            indexRef.set(new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, standardAnalyzer)));
            readerRef.set(IndexReader.open(indexRef.get(), false));
        } catch (IOException e) {
            throw new AppRuntimeException("Failed to create index read and writer", e);
        }
    }

    private void initIndexDir() {
        // A newly created directory holds no index, so a full reindex is scheduled; an existing
        // directory is assumed to be populated.
        if (!Files.exists(indexDir)) {
            try {
                Files.createDirectories(indexDir);
                reindex = true;
            } catch (IOException e) {
                throw new AppRuntimeException("Failed to create fulltext index directory: " + indexDir.normalize(), e);
            }
        } else {
            reindex = false;
        }
    }

    @Override
    public void stop() {
        // The reindex thread is only interrupted and given a chance to run, not joined; after the
        // writer is nulled below, its later index operations fail with IndexNotOpened, which
        // withIndex logs without rolling back.
        if (reindexThread != null && reindexThread.isAlive()) {
            reindexThread.interrupt();
            Thread.yield();
        }
        // getAndSet(null) hands the writer to exactly one caller, so a repeated stop does nothing,
        // and a concurrent rollback fails its compareAndSet instead of installing a new writer.
        IndexWriter writer = indexRef.getAndSet(null);
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                LogUtils.logWarning(log, "failed close index writer", e);
            }
        }
        IndexReader reader = readerRef.getAndSet(null);
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                LogUtils.logWarning(log, "failed close index reader", e);
            }
        }
        started = false;
    }

    public boolean isRunning() {
        return started;
    }

    public int getPhase() {
        // The largest possible phase; LicenseService returns Integer.MIN_VALUE + 10.
        return Integer.MAX_VALUE;
    }

    /**
     * Runs on the caller's thread: it empties and commits the index, then lets the services add
     * everything again; if the delete or commit fails, the flag stays true and the writer is
     * rolled back.
     */
    public void reindex() {
        this.reindex = true;
        try {
            log.info("delete password safe index");
            index().deleteAll();
            index().commit();
            doReindex();
        } catch (IOException e) {
            LogUtils.logError(log, "password safe reindexing failed", e);
            rollback();
        }
    }

    /**
     * Boxes are reindexed before accounts, and the flag is cleared only if both services return
     * normally.
     */
    protected void doReindex() {
        log.info("starting password safe indexing");
        boxService.reindexBoxes();
        accountService.reindexAccounts();
        reindex = false;
        log.info("password safe indexing done");
    }

    /**
     * Returns up to 1000 stored documents ranked by score, where every analyzed token of the query
     * must match as a prefix in some field.
     */
    public List<Document> find(String query) throws IOException, ParseException {
        // The reader is reopened when the index has changed; a replaced reader is closed once no
        // search holds it. An IOException from reopening is rethrown as AppRuntimeException.
        IndexReader reader = acquireReader();
        try {
            IndexSearcher searcher = new IndexSearcher(reader);
            QueryParser parser = new MultiFieldQueryParser(Version.LUCENE_36, QUERY_FIELDS, standardAnalyzer);
            // With AND, "mail srv" becomes "mail* srv* " and both prefixes are required.
            parser.setDefaultOperator(QueryParser.Operator.AND);
            String filteredQuery = prepareQuery(query);
            Query q = parser.parse(filteredQuery);
            List<Document> documents = new ArrayList<>(1000);
            TopDocs docs = searcher.search(q, 1000);
            for (ScoreDoc doc : docs.scoreDocs) {
                documents.add(searcher.doc(doc.doc));
            }
            return documents;
        } finally {
            // Releases the reference acquireReader took, so a reader that was swapped out
            // meanwhile closes once the last search using it ends.
            reader.decRef();
        }
    }

    /**
     * Loops until it holds a reference on the newest reader; tryIncRef fails when the current
     * reader has already been closed, and the next pass then reads the reference again.
     */
    private IndexReader acquireReader() throws IOException {
        while (true) {
            IndexReader current = readerRef.get();
            if (!current.tryIncRef()) {
                continue;
            }
            IndexReader newReader;
            try {
                newReader = IndexReader.openIfChanged(current);
            } catch (IOException e) {
                current.decRef();
                throw new AppRuntimeException("Cannot reopen index reader", e);
            } catch (RuntimeException e) {
                current.decRef();
                throw e;
            }
            // Unchanged index: the caller keeps the reference taken by tryIncRef.
            if (newReader == null) {
                return current;
            }
            // newReader starts with one reference, which readerRef will own; incRef adds the
            // caller's.
            newReader.incRef();
            if (readerRef.compareAndSet(current, newReader)) {
                // Two releases on the old reader: one for this caller's tryIncRef and one for the
                // reference readerRef held until now.
                current.decRef();
                current.decRef();
                return newReader;
            }
            // Another thread swapped first: both references on newReader are dropped, which closes
            // it, and the loop retries with the winner's reader.
            newReader.decRef();
            newReader.decRef();
            current.decRef();
        }
    }

    /**
     * Rewrites the raw query as one prefix term per analyzer token; tokens t1 and t2 give "t1* t2*
     * ", so any query syntax the analyzer does not emit as a token never reaches the parser.
     */
    private String prepareQuery(String query) throws IOException {
        StringBuilder filteredQuery = new StringBuilder(query.length() + QUERY_BUFFER_ADD);
        try (TokenStream stream = standardAnalyzer.reusableTokenStream("body", new StringReader(query))) {
            CharTermAttribute attr = stream.addAttribute(CharTermAttribute.class);
            while (stream.incrementToken()) {
                filteredQuery.append(attr);
                filteredQuery.append("* ");
            }
            return filteredQuery.toString();
        }
    }

    public void indexAccount(SafeAccount account, boolean clean, Collection<String> tags) {
        // The document is built outside withIndex, so an exception while building it reaches the
        // caller instead of being logged.
        final Document doc = createAccountDocument(account, tags);
        withIndex("indexing account '" + account.getId() + "'", () -> {
            // With clean set, the old document with the same exact id term is removed first, so a
            // reindexed account does not appear twice.
            if (clean) {
                index().deleteDocuments(new Term("id", "a-" + account.getId()));
            }
            index().addDocument(doc);
        });
    }

    /**
     * The id is not analyzed so that deletes by Term match it exactly; a non-null template marks
     * the account as a "record" and stores the template, tags become repeated "tag" fields, and a
     * null address is left out.
     */
    private Document createAccountDocument(SafeAccount account, Collection<String> tags) {
        Document doc = new Document();
        doc.add(new Field("id", "a-" + account.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        if (account.getTemplate() != null) {
            doc.add(new Field("type", "record", Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("template", account.getTemplate(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        } else {
            doc.add(new Field("type", "account", Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
        doc.add(new Field("name", account.getName(), Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("login", account.getLogin(), Field.Store.YES, Field.Index.ANALYZED));
        String address = account.getServerAddress();
        if (address != null) {
            doc.add(new Field("address", account.getServerAddress(), Field.Store.YES, Field.Index.ANALYZED));
        }
        doc.add(new Field("description", account.getDescription(), Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("note", account.getNote(), Field.Store.YES, Field.Index.ANALYZED));
        for (String tag : tags) {
            doc.add(new Field("tag", tag, Field.Store.YES, Field.Index.ANALYZED));
        }
        return doc;
    }

    public void removeAccountFromIndex(Integer accountId) {
        withIndex("removing account '" + accountId + "'", () -> {
            // printId maps a null id to "0", so a null accountId deletes the term "a-0".
            index().deleteDocuments(new Term("id", "a-" + printId(accountId)));
        });
    }

    private String printId(Integer id) {
        return id != null ? id.toString() : "0";
    }

    /**
     * The "g-" and "a-" prefixes keep boxes and accounts apart in the shared id field: box 5 is
     * "g-5", account 5 is "a-5".
     */
    void indexSafeBox(final Box box, boolean clean) {
        final Document doc = createSafeBoxDocument(box);
        withIndex("indexing safebox '" + box.getId() + "'", () -> {
            if (clean) {
                index().deleteDocuments(new Term("id", "g-" + box.getId()));
            }
            index().addDocument(doc);
        });
    }

    /**
     * Only the name is searchable, so a safebox is found by its name alone.
     */
    private Document createSafeBoxDocument(Box box) {
        Document doc = new Document();
        doc.add(new Field("id", "g-" + box.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("type", "group", Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("name", box.getName(), Field.Store.YES, Field.Index.ANALYZED));
        return doc;
    }

    public void removeSafeBoxFromIndex(Integer boxId) {
        withIndex("removing safebox '" + boxId + "'", () -> {
            index().deleteDocuments(new Term("id", "g-" + printId(boxId)));
        });
    }

    /**
     * Runs the task and commits it so the change is visible to the next reader reopen; every
     * failure is logged here and none is passed on, except what ErrorUtil.rethrowIfNeeded decides
     * to rethrow.
     */
    private void withIndex(String desc, IndexTask task) {
        try {
            task.exec();
            index().commit();
        } catch (CorruptIndexException e) {
            LogUtils.logWarning(log, "Corrupt fulltext index - " + desc + "!", e);
            rollback();
        } catch (IndexNotOpened e) {
            LogUtils.logWarning(log, "I/O Exception - " + desc + "!", e);
        } catch (IOException e) {
            LogUtils.logWarning(log, "I/O Exception - " + desc + "!", e);
            rollback();
        } catch (RuntimeException | Error e) {
            ErrorUtil.rethrowIfNeeded(e);
            LogUtils.logError(log, "Fatal Error during Index operation - " + desc + "!", e);
            rollback();
        }
    }

    /**
     * Discards all changes since the last commit, then installs a fresh writer and reader on the
     * same directory.
     */
    private void rollback() {
        try {
            IndexWriter writer = index();
            org.apache.lucene.store.Directory directory = writer.getDirectory();
            writer.rollback();
            // rollback closes the writer, so a new writer and reader take its place
            IndexWriter newWriter = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, standardAnalyzer));
            // Fails when stop or another rollback has already replaced the writer; the new writer
            // is then closed and theirs is kept.
            if (!indexRef.compareAndSet(writer, newWriter)) {
                newWriter.close();
                return;
            }
            IndexReader oldReader = readerRef.getAndSet(IndexReader.open(newWriter, false));
            if (oldReader != null) {
                oldReader.close();
            }
        } catch (IOException | AlreadyClosedException nested) {
            LogUtils.logWarning(log, "failed rollback index operation", nested);
        }
    }

    @FunctionalInterface
    interface IndexTask {
        void exec() throws IOException;
    }

    private IndexWriter index() throws IOException {
        IndexWriter writer = indexRef.get();
        if (writer == null) {
            throw new IndexNotOpened();
        }
        return writer;
    }

    /**
     * Extends IOException so index() can be called in IndexTask lambdas; withIndex catches it on
     * its own to skip the rollback.
     */
    static class IndexNotOpened extends IOException {
        private static final long serialVersionUID = 1L;

        IndexNotOpened() {
            super("Index writer is not opened");
        }

    }

}
