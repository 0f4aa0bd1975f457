// Stand-in for the host platform's business event (stubs/, not the real host): its source is the JSON the
// event's subscriber reads.
package kd.bos.bec.model;

public class KDBizEvent {
    private final String source;

    public KDBizEvent(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
