/*
 * Keeps an on-disk Lucene 3.6 index of accounts and groups (safe boxes) and searches it. Each
 * document's "id" term has the prefix "a-" or "g-", so an account and a group with the same number
 * stay apart, and an update deletes by that term before adding. A single IndexWriter stays open
 * for the service's life and commits after each change. On failure, rollbackAndRethrow drops the
 * uncommitted work and opens a new writer. Every search or listing opens a fresh reader, so it
 * sees the latest commit.
 */
package cz.drabevex.safe.service;

import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.Tag;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

/**
 * Service for Lucene index.
 * 
 */
public class IndexService {

    private SimpleFSDirectory directory;
    /**
     * The same analyzer tokenises the ANALYZED fields when writing and the query text in find, so
     * query terms match how the text was indexed.
     */
    private Analyzer standardAnalyzer = new TextAnalyzer(Version.LUCENE_36);
    private IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_36, standardAnalyzer);
    /**
     * Replaced after a rollback, so it cannot be final.
     */
    private IndexWriter index;

    /**
     * File.mkdir creates only the last path element, so the parent directory must already exist.
     */
    public IndexService(String path) throws IOException {
        File fdir = new File(path);
        if (!fdir.exists()) {
            fdir.mkdir();
        }
        directory = new SimpleFSDirectory(fdir);
        index = new IndexWriter(directory, indexWriterConfig);
    }

    public void close() throws CorruptIndexException, IOException {
        index.close();
    }

    /**
     * In Lucene 3.x, rollback also closes the writer, so a new one is opened before the exception
     * is passed on. IOException and RuntimeException are rethrown unchanged, and any other
     * exception is wrapped in IOException.
     */
    private void rollbackAndRethrow(Exception e) throws IOException {
        index.rollback();
        index = new IndexWriter(directory, indexWriterConfig);
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new IOException(e);
    }

    /**
     * NOT_ANALYZED fields match only their whole exact value, while description and note are split
     * into terms.
     */
    public void indexAccount(Account account, boolean update, List<Tag> tags) throws CorruptIndexException, IOException {
        Document doc = new Document();
        doc.add(new Field("id", "a-" + account.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("type", "account", Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("name", account.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("login", account.getLoginName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("address", account.getServerAddress(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("description", account.getDescription(), Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("note", account.getNote(), Field.Store.YES, Field.Index.ANALYZED));
        // Joins the searchable fields and tags, so find's unqualified query can hit any of them.
        // For example, name "mail", login "root" and tag "web" produce
        // "mail,<description>,<address>,root,<note>,web,".
        doc.add(new Field("default", account.getName() + "," + account.getDescription() + "," + account.getServerAddress() + "," + account.getLoginName() + "," + account.getNote() + "," +
                joinTags(tags),
                Field.Store.YES, Field.Index.ANALYZED));

        for (Tag tag : tags) {
            doc.add(new Field("tag", tag.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        }

        try {
            // The delete and the add become visible together at the single commit.
            if (update) {
                index.deleteDocuments(new Term("id", "a-" + account.getId()));
            }
            index.addDocument(doc);
            index.commit();
        } catch (Exception e) {
            rollbackAndRethrow(e);
        }
    }

    /**
     * Puts a comma after each name, so ["a","b"] gives "a,b," and an empty collection gives "".
     * The factor of 20 only sizes the buffer.
     */
    private String joinTags(Collection<Tag> tags) {
        final StringBuilder buffer = new StringBuilder(20 * tags.size());

        for (Tag t : tags) {
            buffer.append(t.getName());
            buffer.append(",");
        }

        return buffer.toString();
    }

    public List<Document> find(String query) throws CorruptIndexException, IOException, ParseException {
        IndexReader reader = SegmentReader.open(directory);
        try {
            IndexSearcher searcher = new IndexSearcher(reader);
            QueryParser parser = new QueryParser(Version.LUCENE_36, "default", standardAnalyzer);
            // With AND as the default operator, a document must match every term, for example
            // "mail* ser*" for the input "mail ser".
            parser.setDefaultOperator(QueryParser.Operator.AND);
            String filteredQuery = new String();

            // The analyzer splits the user's text into terms, and each term is turned into a
            // prefix query.
            TokenStream stream = standardAnalyzer.reusableTokenStream("body", new StringReader(query));
            TermAttribute attr = stream.addAttribute(TermAttribute.class);

            // every analyzed term becomes a prefix query
            while (stream.incrementToken()) {
                filteredQuery += attr.term() + "* ";
            }

            Query q = parser.parse(filteredQuery);

            List<Document> documents = new ArrayList<Document>(1000);
            // At most 1000 hits, in score order.
            TopDocs docs = searcher.search(q, 1000);
            for (ScoreDoc doc : docs.scoreDocs) {
                documents.add(searcher.doc(doc.doc));
            }
            return documents;
        } finally {
            reader.close();
        }
    }

    public void removeAccountFromIndex(long id) throws IOException {
        try {
            index.deleteDocuments(new Term("id", "a-" + id));
            index.commit();
        } catch (Exception e) {
            rollbackAndRethrow(e);
        }
    }

    /**
     * A group document indexes only the name. Its "default" field holds just the name, so find
     * matches groups by name alone.
     */
    void indexGroup(SafeBox safeBox, boolean update) throws IOException {
        Document doc = new Document();
        doc.add(new Field("id", "g-" + safeBox.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("type", "group", Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("name", safeBox.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("default", safeBox.getName(), Field.Store.YES, Field.Index.ANALYZED));

        try {
            if (update) {
                index.deleteDocuments(new Term("id", "g-" + safeBox.getId()));
            }
            index.addDocument(doc);
            index.commit();
        } catch (Exception e) {
            rollbackAndRethrow(e);
        }
    }

    public void removeGroupFromIndex(long id) throws IOException {
        try {
            index.deleteDocuments(new Term("id", "g-" + id));
            index.commit();
        } catch (Exception e) {
            rollbackAndRethrow(e);
        }
    }

    /**
     * maxDoc also counts deleted slots, so each number is checked before it is read.
     */
    public List<Document> listIndex() throws IOException {
        IndexReader reader = SegmentReader.open(directory);
        try {
            int documentNum = reader.maxDoc();
            List<Document> documents = new ArrayList<Document>(documentNum);

            for (int i = 0; i < documentNum; i++) {
                if (!reader.isDeleted(i)) {
                    documents.add(reader.document(i));
                }
            }

            Collections.sort(documents, new Comparator<Document>() {
                @Override
                public int compare(Document o1, Document o2) {
                    // The ids are compared as strings, so "a-10" sorts before "a-9" and every
                    // account comes before every group.
                    return o1.get("id").compareTo(o2.get("id"));
                }
            });

            return documents;
        } finally {
            reader.close();
        }
    }
}
