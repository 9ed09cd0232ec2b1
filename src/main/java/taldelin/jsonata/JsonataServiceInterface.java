package taldelin.jsonata;

import com.api.jsonata4java.Expression;

import java.util.Map;

/**
 * Registers JSONata queries by name and applies them to JSON.
 */
public interface JsonataServiceInterface {

  /**
   * Registers a query under its name, replacing one of the same name.
   *
   * @param jsonataQuery the query
   */
  void register(JsonataQuery jsonataQuery);

  /**
   * @return the registered queries by name
   */
  Map<String, JsonataQuery> getMap();

  /**
   * Applies a compiled JSONata expression to JSON.
   *
   * @param jsonInput          the JSON text
   * @param compiledExpression the expression
   * @return the result as JSON text
   */
  String transform(String jsonInput, Expression compiledExpression);
}
