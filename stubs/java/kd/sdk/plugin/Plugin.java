// Stand-in for the host platform's plug-in marker (stubs/, not the real host).
package kd.sdk.plugin;

public interface Plugin {
}
