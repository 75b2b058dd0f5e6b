/*
 * Final class with no members, so it holds no state or behaviour.
 */
package ai.branefen.bellevo;

public final class WryActivityKt {
}
