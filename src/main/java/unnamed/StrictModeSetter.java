/*
 * Single-method contract for objects that can switch on Android strict mode.
 */
package unnamed;

public interface StrictModeSetter {
  void enableStrictMode();
}
