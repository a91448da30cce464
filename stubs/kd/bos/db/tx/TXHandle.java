package kd.bos.db.tx;

/** Stand-in for the platform's transaction handle: closing it ends its scope. */
public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
        TX.SCOPES.get().pop();
    }
}
