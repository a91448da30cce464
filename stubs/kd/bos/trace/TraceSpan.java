package kd.bos.trace;

import java.util.logging.Logger;

/** Stand-in for the platform's trace span: logs how long it was open. */
public class TraceSpan implements AutoCloseable {

    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        Logger.getLogger(Tracer.class.getName()).fine(name + ": " + (System.currentTimeMillis() - start) + "ms");
    }
}
