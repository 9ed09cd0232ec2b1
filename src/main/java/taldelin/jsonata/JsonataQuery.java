package taldelin.jsonata;

import com.api.jsonata4java.Expression;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A named JSONata query, compiled when it is made.
 * As JSON it shows its name, text, whether it compiled and the error message, never the compiled expression.
 */
@JsonPropertyOrder({"name", "queryText", "compiled", "errorMessage"})
public class JsonataQuery {

  private final String name;
  private final String queryText;
  private Expression compiledExpression;
  private String errorMessage;

  /**
   * Compiles the query text; a text that does not compile leaves the query uncompiled, with the error message.
   *
   * @param name      the query's name
   * @param queryText the JSONata text
   */
  public JsonataQuery(String name, String queryText) {
    this.name = name;
    this.queryText = queryText;
    try {
      compiledExpression = Expression.jsonata(queryText);
    } catch (Exception e) {
      errorMessage = String.valueOf(e.getMessage());
    }
  }

  private JsonataQuery(String name, String queryText, Expression compiledExpression, String errorMessage) {
    this.name = name;
    this.queryText = queryText;
    this.compiledExpression = compiledExpression;
    this.errorMessage = errorMessage;
  }

  /**
   * Makes an uncompiled query that reports an error.
   *
   * @param name      the query's name
   * @param queryText the JSONata text
   * @param message   what went wrong
   * @param e         the exception behind the error
   * @return the query holding the error
   */
  public static JsonataQuery createErrorResult(String name, String queryText, String message, Exception e) {
    return new JsonataQuery(name, queryText, null, message);
  }

  /**
   * @return the query's name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the JSONata text
   */
  public String getQueryText() {
    return queryText;
  }

  /**
   * @return true when the text compiled
   */
  public boolean isCompiled() {
    return compiledExpression != null;
  }

  /**
   * @return why the text did not compile, or null
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * @return the compiled expression, or null
   */
  @JsonIgnore
  public Expression getCompiledExpression() {
    return compiledExpression;
  }
}
