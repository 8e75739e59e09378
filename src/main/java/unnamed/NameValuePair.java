/*
 * Contract for a named string value, exposing only getters for both.
 */
package unnamed;

public interface NameValuePair {
    String getName();

    String getValue();
}
