/*
 * Callback interface with one no-argument method, prefFormSubmitted, passing no data.
 */
package ralretra.guielements;

public interface PrefFormActionListener {
    void prefFormSubmitted();
}
