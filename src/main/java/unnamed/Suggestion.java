package unnamed;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A marker annotation that suggests calling the target method in a certain way.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Suggestion {
    /**
     * CLASS retention keeps the annotation in class files, but reflection cannot read it at run
     * time.
     */
    String suggest() default "";
}
