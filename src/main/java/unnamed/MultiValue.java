/*
 * Source-retained marker for annotation types, carrying a string list that defaults to empty.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface MultiValue {
	public String[] value() default {} ;
}
