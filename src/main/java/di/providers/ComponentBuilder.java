package di.providers;

/**
 * Stores only the xc.g_2 it was constructed with.
 */
public final class ComponentBuilder implements z9.r2_2.a_2 {
    public final xc.g_2 component;

    public ComponentBuilder(xc.g_2 component) {
        this.component = component;
    }
}
