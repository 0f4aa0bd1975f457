// Stand-in for the host platform's form show type (stubs/, not the real host).
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
