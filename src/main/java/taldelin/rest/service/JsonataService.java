/*
 * Keeps a name-keyed registry of JSONata queries, fills it at construction from a configured
 * directory's .jsonata files, and evaluates compiled expressions over JSON text. The constructor
 * stores the properties in the Config singleton first, because loadQueries reads the directory
 * path back from Config. Startup files and later registrations share one map.
 */
package taldelin.rest.service;

import taldelin.Util;
import taldelin.config.Config;
import taldelin.jsonata.JsonataQuery;
import taldelin.jsonata.JsonataServiceInterface;
import taldelin.rest.TaldelinProperties;

import com.api.jsonata4java.Expression;
import com.api.jsonata4java.expressions.ParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class JsonataService implements JsonataServiceInterface {

    private static final Logger logger = LoggerFactory.getLogger(JsonataService.class);

    /**
     * getMap returns this map itself, not a copy, so callers see later registrations and can
     * change the registry directly.
     */
    private final Map<String, JsonataQuery> map = new HashMap<>();

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public JsonataService(TaldelinProperties properties) {
        logger.info("Constructing JsonataService");
        Config.getInstance().setTaldeLinProperties(properties);

        loadQueries();
    }

    @Override
    public void register(JsonataQuery jsonataQuery) {
        logger.info("register JSONata query: {}", jsonataQuery.getName());
        // put returns the previous mapping, so null means no query had this name yet. Otherwise
        // the old query is replaced and dropped.
        if(map.put(jsonataQuery.getName(), jsonataQuery) == null) {
            logger.debug("registered {} without replacing an existing one", jsonataQuery.getName());
        } else {
            logger.debug("registered {} replacing an existing one", jsonataQuery.getName());
        }
    }

    @Override
    public Map<String, JsonataQuery> getMap() {
        return map;
    }

    @Override
    public String transform(final String jsonInput, final Expression compiledExpression) {
        try {
            // Jackson parse errors and JSONata errors are both wrapped in an unchecked
            // RuntimeException, with the original kept as cause. The result is pretty-printed.
            JsonNode inputNode = MAPPER.readTree(jsonInput);

            JsonNode jsonNode = compiledExpression.evaluate(inputNode);

            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode);
        } catch (JsonProcessingException | ParseException e) {
            throw new RuntimeException(e);
        }
    }

    private void loadQueries() {
        String jsonataDirectoryPath = Config.getInstance().getJsonataDirectoryPath();

        if (Util.isPresent(jsonataDirectoryPath)) {
            File jsonataDirectory = new File(jsonataDirectoryPath);

            // A relative path is resolved against the working directory, and createDirectories
            // also builds any missing parents. A failure throws without the cause and aborts
            // construction of the service.
            if (!jsonataDirectory.exists()) {
                try {
                    Path currentDir = Paths.get("").toAbsolutePath();
                    Path jsonataDir = currentDir.resolve(jsonataDirectoryPath);
                    Files.createDirectories(jsonataDir);

                    jsonataDirectory = new File(jsonataDirectoryPath);

                    logger.info("Created JSONata directory: {}", jsonataDir);

                } catch (Exception e) {
                    throw new RuntimeException("Unable to create " + jsonataDirectoryPath);
                }
            }

            String suffix = ".jsonata";

            // If the configured path names a regular file, nothing is loaded and no error is
            // raised. listFiles returns null on an I/O error, which is why the result is checked
            // below.
            if (jsonataDirectory.exists() && jsonataDirectory.isDirectory()) {
                File[] queryFiles = jsonataDirectory.listFiles((dir, name) -> name.endsWith(suffix));
                if (queryFiles != null) {
                    for (File queryFile : queryFiles) {
                        logger.info("Loading JSONata query: {}", queryFile.getName());

                        try {
                            // The query name is the file name with the suffix removed by replace,
                            // which strips every occurrence; for example, orders.jsonata becomes
                            // orders. A file that cannot be read is logged and skipped, and the
                            // rest still load.
                            register(new JsonataQuery(queryFile.getName()
                                    .replace(suffix, ""), Files.readString(queryFile.toPath())));

                        } catch (IOException e) {
                            logger.warn("Unable to load JSONata query: {}", queryFile.getName(), e);
                        }
                    }
                }
            }
        }
    }
}
