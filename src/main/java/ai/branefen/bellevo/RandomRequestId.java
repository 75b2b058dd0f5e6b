/*
 * Supplies a fresh random UUID string on each call, through one shared stateless instance that
 * serves as a Kotlin no-argument function returning String.
 */
package ai.branefen.bellevo;

import java.util.UUID;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RandomRequestId extends Lambda<String> implements Function0<String> {
    public static final RandomRequestId INSTANCE = new RandomRequestId(0);

    public RandomRequestId(int arity) {
        super(arity);
    }

    @Override
    public final String invoke() {
        String uuid = UUID.randomUUID().toString();
        return uuid;
    }
}
