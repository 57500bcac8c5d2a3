/*
 * Builds the word lists that the nbvcxz estimator checks passwords against, and keeps them in step
 * with the stored dictionary configurations. The constructor creates the two dictionary
 * directories and calls loadDictionaries. That method first matches each built-in dictionary,
 * loaded once in the static initializers, to its stored configuration, then walks the ranked and
 * unranked directories and pairs each .txt file with its configuration or creates one. Enabled and
 * valid dictionaries are taken until the MAX_USED_DICTIONARIES cap is reached, and the
 * configurations are saved back when entries were added, changed or left unmatched. estimate
 * builds a fresh nbvcxz configuration for each call from the current list; reloadDictionaries
 * repeats the whole load.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.securewinbox.api.PasswordEntropyService;
import cz.drabevex.securewinbox.beans.DictionaryConfiguration;
import cz.drabevex.securewinbox.beans.NbvcxzPasswordEntropy;
import cz.drabevex.securewinbox.utils.FileUtil;
import cz.drabevex.securewinbox.utils.FixedDictionaryMatcher;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import me.gosimple.nbvcxz.Nbvcxz;
import me.gosimple.nbvcxz.matching.DateMatcher;
import me.gosimple.nbvcxz.matching.PasswordMatcher;
import me.gosimple.nbvcxz.matching.RepeatMatcher;
import me.gosimple.nbvcxz.matching.SeparatorMatcher;
import me.gosimple.nbvcxz.matching.SequenceMatcher;
import me.gosimple.nbvcxz.matching.SpacialMatcher;
import me.gosimple.nbvcxz.matching.YearMatcher;
import me.gosimple.nbvcxz.resources.Configuration;
import me.gosimple.nbvcxz.resources.ConfigurationBuilder;
import me.gosimple.nbvcxz.resources.Dictionary;
import me.gosimple.nbvcxz.resources.DictionaryUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for estimating password entropy using <code>nbvcxz</code> library
 *
 */
public class NbvcxzPasswordEntropyService implements PasswordEntropyService {
    private static final Logger log = LoggerFactory.getLogger(NbvcxzPasswordEntropyService.class);
    
    /**
     * The BufferedReader buffer size in characters, 128 * 1024 = 131072, used by readDictionary.
     */
    private static final int READ_BUFFER_SIZE = 128 * 1024;
    /**
     * isValid accepts a dictionary file only if its size is above zero and strictly below this
     * many bytes, 7 * 1024 * 1024 = 7340032.
     */
    private static final int MAX_DICTIONARY_SIZE = 7 * 1024 * 1024;  // 7 MB
    /**
     * The cap counts built-ins first, then ranked files, then unranked files. With all ten
     * built-ins enabled, at most five custom files can be loaded.
     */
    private static final int MAX_USED_DICTIONARIES = 15;

    /**
     * Replaced as a whole at the end of each loadDictionaries run, so estimate sees either the old
     * list or the complete new one.
     */
    List<Dictionary> dictionaries = null;
    private final Path rankedDictionariesDir;
    private final Path unrankedDictionariesDir;
    private final DictionaryConfigurationService configService;
    /**
     * Filled once when the class loads. Each entry is matched by name against stored
     * configurations in addDefaultConfigurations.
     */
    private static final List<Dictionary> defaultDictionaries = new ArrayList<>();
    static {
        defaultDictionaries.add(
                new Dictionary("en_passwords", DictionaryUtil.loadRankedDictionary("passwords.txt"), false)
        );
        defaultDictionaries.add(
                new Dictionary("en_male_names", DictionaryUtil.loadRankedDictionary("male-names.txt"), false)
        );
        defaultDictionaries.add(
                new Dictionary("en_female_names", DictionaryUtil.loadRankedDictionary("female-names.txt"), false)
        );
        defaultDictionaries.add(
                new Dictionary("en_surnames", DictionaryUtil.loadRankedDictionary("surnames.txt"), false)
        );
        defaultDictionaries.add(
                new Dictionary("en_english", DictionaryUtil.loadRankedDictionary("english.txt"), false)
        );
        defaultDictionaries.add(
                new Dictionary("en_eff_large", DictionaryUtil.loadUnrankedDictionary("eff_large.txt"), false)
        );
        // Unlike the entries above, these go through a helper that catches a NullPointerException,
        // so a failure here does not stop class initialization.
        addBuiltinDictionary("cz_hesla", defaultDictionaries);
        addBuiltinDictionary("cz_zenska_jmena", defaultDictionaries);
        addBuiltinDictionary("cz_muzska_jmena", defaultDictionaries);
        addBuiltinDictionary("cz_prijmeni", defaultDictionaries);
    }

    /**
     * Returns the shared static list itself, so callers that modify it change what every later
     * load sees.
     */
    public static List<Dictionary> getDefaultdictionaries() {
        return defaultDictionaries;
    }

    /**
     * Decides the enabled flag only when a built-in dictionary has no stored configuration yet. A
     * stored configuration keeps its own setting.
     */
    public static final Set<String> ENABLED_BY_DEFAULT;

    static {
        Set<String> set = new HashSet<>();
        set.add("en_male_names");
        set.add("en_female_names");
        set.add("en_surnames");
        set.add("en_english");
        set.add("en_passwords");
        set.add("en_eff_large");
        set.add("cz_hesla");
        set.add("cz_zenska_jmena");
        set.add("cz_muzska_jmena");
        set.add("cz_prijmeni");
        ENABLED_BY_DEFAULT = Collections.unmodifiableSet(set);
    }



    public NbvcxzPasswordEntropyService(Path rankedDictionariesDir, Path unrankedDictionariesDir, DictionaryConfigurationService configService) {
        this.rankedDictionariesDir = rankedDictionariesDir;
        this.unrankedDictionariesDir = unrankedDictionariesDir;
        this.configService = configService;

        // do not make the application fail because dictionary directory can't be created now
        FileUtil.tryMkdirs(rankedDictionariesDir.toFile());
        // Both directories must exist before loadDictionaries walks them. If creation fails, the
        // walk logs a warning and loads nothing from that directory.
        FileUtil.tryMkdirs(unrankedDictionariesDir.toFile());

        loadDictionaries();
    }

    /**
     * Entries in configs are removed as they are matched, so whatever remains at the end belongs
     * to dictionaries that no longer exist. Those entries are dropped from newConfigs and force a
     * save.
     */
    private void loadDictionaries() {
        List<Dictionary> newDictionaries = new ArrayList<>();

        // get dictionary configurations from the config service
        List<DictionaryConfiguration> configs = configService.loadDictionaryConfigurations();
        // new configurations, which will be writen to file
        List<DictionaryConfiguration> newConfigs = new ArrayList<>();

        // configurations added or changed while loading the dictionaries
        List<DictionaryConfiguration> addedConfigs = new ArrayList<>();


        // add built-in dictionaries to dictionary configuration
        addDefaultConfigurations(configs, newConfigs, addedConfigs, newDictionaries);

        // first read ranked dictionaries, than unranked
        log.info("Reading ranked password dictionaries...");
        // Files.walk also descends into subdirectories, and files are handled in the order the
        // walk yields them.
        loadDictionaries(rankedDictionariesDir, dictionaryFile -> {
            try {
                boolean valid = isValid(dictionaryFile);
                // The config name is the file name with ".txt" removed, for example "mylist.txt"
                // becomes "mylist". The flags passed here are ranked and non-built-in, and the
                // file's validity is passed as well.
                DictionaryConfiguration config = DictionaryConfiguration.find(configs, dictionaryFile.getFileName().toString().replace(".txt", ""), true, true, valid);
                if (config != null) {
                    configs.remove(config);
                } else {
                    // if the config can't be found in configs, dictionary file was added by user. It will be added into the dictionary list to be loaded.
                    String name = dictionaryFile.getFileName().toString().replace(".txt", "");
                    // A file found for the first time gets a configuration whose enabled flag is
                    // false, so the check below does not load it in this run.
                    config = new DictionaryConfiguration(name, dictionaryFile.toAbsolutePath().toString(),
                            true, true, false, valid);
                    addedConfigs.add(config);
                }
                // A disabled or invalid file still gets a configuration in newConfigs, so it is
                // remembered and not treated as new next time.
                if (config.getEnabled() && valid) {
                    if (newDictionaries.size() < MAX_USED_DICTIONARIES) {
                        log.info("loading ranked custom dictionary " + config.getName());
                        newDictionaries.add(loadRanked(dictionaryFile));
                    }
                    else {
                        log.info("Ranked custom dictionary '" + config.getName() + "' not loaded. Number of loaded dictionaries reached the maximum (" + MAX_USED_DICTIONARIES + "). Usage of this dictionary disabled.");
                        // The file stays in the configuration but is marked disabled. Adding it to
                        // addedConfigs makes sure the change is saved.
                        config.setEnabled(false);
                        addedConfigs.add(config);
                    }
                }
                newConfigs.add(config);
            } catch (IOException e) {
                log.warn("Failed to load ranked password dictionary '" + dictionaryFile.toString() + "'!", e);
            }
        });
        log.info("Reading unranked password dictionaries...");
        loadDictionaries(unrankedDictionariesDir, dictionaryFile -> {
            try {
                boolean valid = isValid(dictionaryFile);
                // Same matching as the ranked pass, but with the ranked flag false, so a ranked
                // and an unranked file with the same name map to different configurations.
                DictionaryConfiguration config = DictionaryConfiguration.find(configs, dictionaryFile.getFileName().toString().replace(".txt", ""), false, true, valid);
                if (config != null) {
                    configs.remove(config);
                } else {
                    // if the config can't be found in configs, dictionary file was added by user. It will be added into the dictionary list to be loaded.
                    config = new DictionaryConfiguration(dictionaryFile.getFileName().toString().replace(".txt", ""),
                            dictionaryFile.toAbsolutePath().toString(),
                            false, true, false, valid);
                    addedConfigs.add(config);
                }
                if (config.getEnabled() && valid) {
                    if (newDictionaries.size() < MAX_USED_DICTIONARIES) {
                        log.info("loading unranked custom dictionary " + config.getName());
                        newDictionaries.add(loadUnranked(dictionaryFile));
                    }
                    else {
                        log.info("Unranked custom dictionary '" + config.getName() + "' not loaded. Number of loaded dictionaries reached the maximum (" + MAX_USED_DICTIONARIES + "). Usage of this dictionary disabled.");
                        config.setEnabled(false);
                        addedConfigs.add(config);
                    }
                }
                newConfigs.add(config);
            } catch (IOException e) {
                log.warn("Failed to load unranked password dictionary '" + dictionaryFile.toString() + "'!", e);
            }
        });
        // save changes to configuration
        if (!configs.isEmpty() || !addedConfigs.isEmpty()) {
            configService.saveDictionaryConfigurations(newConfigs);
        }
        dictionaries = newDictionaries;
    }

    /**
     * If the size cannot be read, size stays 0 and the file counts as invalid. For example, an
     * empty file of 0 bytes and a file of exactly 7340032 bytes are both rejected.
     */
    private boolean isValid(Path dictionaryFile) {
        long size = 0;
        try {
            size = Files.size(dictionaryFile);
        } catch (IOException e) {
            log.warn("Failed to get size of dictionary file '" + dictionaryFile.toString() + "'!", e);
        }
        if (size > 0 && size < MAX_DICTIONARY_SIZE)
            return true;
        return false;
    }

    /**
     * Runs before the directory walks, so enabled built-ins take the first slots of the
     * MAX_USED_DICTIONARIES cap.
     */
    private void addDefaultConfigurations(List<DictionaryConfiguration> configs, List<DictionaryConfiguration> newConfigs, List<DictionaryConfiguration> addedConfigs, List<Dictionary> newDictionaries) {
        for (Dictionary dict: defaultDictionaries) {
            // en_eff_large is the only unranked built-in. Every other built-in is looked up as
            // ranked.
            DictionaryConfiguration config = DictionaryConfiguration.find(configs, dict.getDictionaryName(), !"en_eff_large".equals(dict.getDictionaryName()), false, true);
            if (config == null && "en_eff_large".equals(dict.getDictionaryName())) {
                // earlier versions saved this unranked built-in as ranked: its settings are kept and the flag corrected
                config = DictionaryConfiguration.find(configs, dict.getDictionaryName(), true, false, true);
                if (config != null) {
                    config.setRanked(false);
                    addedConfigs.add(config);
                }
            }
            if (config != null) {
                configs.remove(config);
            } else {
                String name = dict.getDictionaryName();
                boolean enabled  = false;
                boolean valid = true;

                if(ENABLED_BY_DEFAULT.contains(name)) {
                    enabled = true;
                }
                // Built-ins are stored with an empty path because they are loaded from the
                // library's resources, not from a file.
                config = new DictionaryConfiguration(dict.getDictionaryName(),
                        "",
                        !"en_eff_large".equals(dict.getDictionaryName()),
                        false, enabled,
                        valid);
                addedConfigs.add(config);
            }
            if (config.getEnabled()) {
                if (newDictionaries.size() < MAX_USED_DICTIONARIES) {
                    log.info("loading built-in dictionary " + dict.getDictionaryName());
                    newDictionaries.add(dict);
                }
                else {
                    log.info("Built-in dictionary " + config.getName() + " not loaded. Number of loaded dictionaries reached the maximum ( " + MAX_USED_DICTIONARIES + " ). Usage of this dictionary disabled.");
                    // Unlike the custom-file branches, this config is not added to addedConfigs,
                    // so the disabled flag is saved only if another change triggers a save.
                    config.setEnabled(false);
                }
            }
            newConfigs.add(config);
        }
    }

    /**
     * A NullPointerException from loading is logged and the dictionary is skipped. The Czech
     * dictionary names in ENABLED_BY_DEFAULT may then have no matching built-in.
     */
    private static void addBuiltinDictionary(String dictionaryName, List<Dictionary> dictionaryList) {
        try {
            dictionaryList.add(
                    new Dictionary(dictionaryName, DictionaryUtil.loadRankedDictionary(dictionaryName + ".txt"), false)
            );
        } catch (NullPointerException e) {
            log.warn("Failed to load ranked built-in dictionary '" + dictionaryName + ".txt' (NPE)!");
        }
    }


    /**
     * Only regular files whose names end in ".txt" reach the loader. An IOException while walking
     * is logged, and files already handed to the loader stay processed.
     */
    void loadDictionaries(Path dictionaryDir, DictionaryLoader loader) {
        try {
            // process each dictionary file
            try (Stream<Path> paths = Files.walk(dictionaryDir)) {
                paths
                        .filter(file -> Files.isRegularFile(file))
                        .filter(p -> p.getFileName().toString().endsWith(".txt"))
                        .forEach(dictionaryFile -> {
                            loader.load(dictionaryFile);
                        });
            }
        } catch (IOException e) {
            log.warn("Failed to list contents of password dictionary directory '" + dictionaryDir.toString() + "'!", e);
        }
    }

    /**
     * Callback for each dictionary file found by loadDictionaries. It cannot throw checked
     * exceptions, so the lambdas in loadDictionaries catch IOException themselves.
     */
    @FunctionalInterface
    public interface DictionaryLoader {
        void load(Path dictionaryFile);
    }


    /**
     * Turns an open reader into a Dictionary. readDictionary owns the stream and closes it after
     * read returns or throws.
     */
    @FunctionalInterface
    public interface DictionaryReader {
        Dictionary read(BufferedReader input) throws IOException;
    }

    private Dictionary readDictionary(Path dicionaryFile, DictionaryReader reader) throws IOException {
        log.debug("Reading password dictionary '" + dicionaryFile.toString() + "'");
        // The file is decoded as UTF-8 whatever the platform default is. Both streams close when
        // the block exits, including on exceptions.
        try (
                InputStream is = new FileInputStream(dicionaryFile.toFile());
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), READ_BUFFER_SIZE);
        ) {
            Dictionary ret = reader.read(br);
            log.info("Finished reading password dictionary '" + dicionaryFile.toString() + "' (" + ret.getDictonary().size() + ")");
            return ret;
        }
    }

    private Dictionary loadRanked(Path dictionaryPath) throws IOException {
        return readDictionary(
                dictionaryPath,
                br -> {
                    // read ranked dictionary words
                    Map<String, Integer> ranked = new HashMap<>();
                    // Ranks start at 1 and go up only for accepted lines. For the lines "a",
                    // "abc", "de", "abc" gets 1 and "de" gets 2. A repeated word keeps the rank of
                    // its last occurrence.
                    int i = 1;
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.length() > 1) {    // only allow words with more than one character
                            ranked.put(line, i++);
                        }
                    }
                    // The dictionary name here is the full file name including ".txt", unlike the
                    // configuration name, which has it removed.
                    return new Dictionary(dictionaryPath.getFileName().toString(), ranked, false);
                }
        );
    }

    private Dictionary loadUnranked(Path dictionaryPath) throws IOException {
        return readDictionary(
                dictionaryPath,
                br -> {
                    // read unranked dictionary words
                    Map<String, Integer> unranked = new HashMap<>();
                    Set<String> unranked_set = new HashSet<>();
                    // Counts every line read, duplicates and empty lines included, while the set
                    // keeps only distinct words.
                    int i = 0;
                    String line;
                    while ((line = br.readLine()) != null) {
                        unranked_set.add(line);
                        i += 1;
                    }
                    // every word gets half of the line count as its rank
                    i /= 2;
                    for (String value : unranked_set) {
                        unranked.put(value, i);
                    }
                    return new Dictionary(dictionaryPath.getFileName().toString(), unranked, false);
                }
        );
    }

    @Override
    public NbvcxzPasswordEntropy estimate(String password, Locale locale) {
        // Loads on first use if no list has been set. The constructor normally sets the list
        // already.
        if (dictionaries == null) {
            loadDictionaries();
        }

        // A new matcher list is built on each call, so matchers are never shared between
        // estimates. FixedDictionaryMatcher comes from this application, not from nbvcxz.
        List<PasswordMatcher> passwordMatchers = new ArrayList<>();
        passwordMatchers.add(new DateMatcher());
        passwordMatchers.add(new YearMatcher());
        passwordMatchers.add(new RepeatMatcher());
        passwordMatchers.add(new SequenceMatcher());
        passwordMatchers.add(new SpacialMatcher());
        passwordMatchers.add(new FixedDictionaryMatcher());
        passwordMatchers.add(new SeparatorMatcher());

        // The current dictionary list is passed by reference into this configuration, so a reload
        // that runs later does not change an estimate already in progress.
        Configuration dictConfig = new ConfigurationBuilder()
                .setLocale(locale)
                .setDictionaries(dictionaries)
                .setPasswordMatchers(passwordMatchers)
                .createConfiguration();
        return new NbvcxzPasswordEntropy(
                new Nbvcxz(dictConfig).estimate(password)
        );
    }

    /**
     * Rereads the stored configurations and both directories, so changes made to either since the
     * last load take effect.
     */
    public void reloadDictionaries() {
        loadDictionaries();
    }
}
