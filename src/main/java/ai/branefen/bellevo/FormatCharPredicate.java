/*
 * Matches code points whose Unicode general category is format (Cf).
 */
package ai.branefen.bellevo;

import java.util.function.IntPredicate;

public final class FormatCharPredicate implements IntPredicate {
    @Override
    public final boolean test(int value) {
        return Character.getType(value) == Character.FORMAT;
    }
}
