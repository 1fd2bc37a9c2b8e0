/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.style.expressions;

public class Expression {
    private final String operator; private final Object[] arguments;

    Expression(String operator, Object... arguments) { this.operator = operator; this.arguments = arguments; }

    public static Expression get(String key) { return new Expression("get", key); }

    @Override public String toString() {
        StringBuilder text = new StringBuilder("[\"").append(operator).append('"');
        for (Object argument : arguments) text.append(", \"").append(argument).append('"');
        return text.append(']').toString();
    }
}
