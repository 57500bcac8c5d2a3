package cz.drabevex.safe.service;

import java.io.Reader;

import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Splits text into lowercased words for both the index and the search queries. Unlike Lucene's
 * StandardAnalyzer it drops no stop words, so every word of a name or note can be searched.
 */
public class TextAnalyzer extends ReusableAnalyzerBase {

	private final Version matchVersion;

	public TextAnalyzer(Version matchVersion) {
		this.matchVersion = matchVersion;
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		StandardTokenizer source = new StandardTokenizer(matchVersion, reader);
		TokenStream result = new StandardFilter(matchVersion, source);
		result = new LowerCaseFilter(matchVersion, result);
		return new TokenStreamComponents(source, result);
	}
}
