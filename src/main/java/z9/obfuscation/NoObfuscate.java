package z9.obfuscation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Keeps a class's names as written, for the given reason. */
@Retention(RetentionPolicy.RUNTIME)
public @interface NoObfuscate {
    NoObfuscateReason reason();
}
