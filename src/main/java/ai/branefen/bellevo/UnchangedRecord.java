/*
 * invoke writes nothing to the record and returns Unit.
 */
package ai.branefen.bellevo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

/**
 * Record updater that leaves the passed record unchanged.
 */
final class UnchangedRecord extends Lambda implements Function1 {

        protected UnchangedRecord() {
                super(0);
                }

    @Override
    public final Object invoke(Object obj) {
        // A null record passes the cast but fails this check, while a non-JSONObject throws
        // ClassCastException.
        Intrinsics.checkNotNullParameter((JSONObject) obj, "it");
        return Unit.INSTANCE;
    }
}
