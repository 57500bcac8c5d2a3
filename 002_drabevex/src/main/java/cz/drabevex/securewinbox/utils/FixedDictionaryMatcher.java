package cz.drabevex.securewinbox.utils;

import java.util.Collections;
import java.util.List;

import me.gosimple.nbvcxz.matching.DictionaryMatcher;
import me.gosimple.nbvcxz.matching.PasswordMatcher;
import me.gosimple.nbvcxz.matching.match.Match;
import me.gosimple.nbvcxz.resources.Configuration;

/**
 * The nbvcxz dictionary matcher, fixed for passwords with many "leet" characters: the library
 * expands every combination of leet substitutions recursively, which for such a password runs out
 * of stack and fails the whole estimate. Then the password is matched again without leet
 * substitutions, so its plain dictionary words are still found.
 */
public class FixedDictionaryMatcher implements PasswordMatcher {

    private final DictionaryMatcher matcher = new DictionaryMatcher();

    @Override
    public List<Match> match(Configuration configuration, String password) {
        try {
            return matcher.match(configuration, password);
        } catch (StackOverflowError e) {
            return matcher.match(withoutLeet(configuration), password);
        }
    }

    private static Configuration withoutLeet(Configuration c) {
        return new Configuration(c.getPasswordMatchers(), c.getGuessTypes(), c.getDictionaries(),
                c.getAdjacencyGraphs(), Collections.emptyMap(), c.getYearPattern(), c.getMinimumEntropy(),
                c.getMaxLength(), c.getLocale(), c.isDistanceCalc(), c.getCombinationAlgorithmTimeout());
    }
}
