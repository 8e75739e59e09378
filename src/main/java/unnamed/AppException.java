/*
 * Checked exception with only the implicit no-argument constructor, so it is created without a
 * message or cause.
 */
package unnamed;

public class AppException extends Exception{
    private static final long serialVersionUID = -3894614973550601139L;
}
