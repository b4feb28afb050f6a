/* Stand-in for the host container's component annotation: properties that must be set before the component starts. */
package atg.nucleus.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Service {
  /** Names of bean properties that must not be null; the Nucleus does not start the component otherwise. */
  String[] requiredProperties() default {};
}
