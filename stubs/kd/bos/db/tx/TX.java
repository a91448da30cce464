package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/** Stand-in for the platform's transactions: the in-memory store has none, so it tracks the open scopes. */
public class TX {

    static final ThreadLocal<Deque<String>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    /** Opens a scope that runs outside any transaction. */
    public static TXHandle notSupported(String name) {
        SCOPES.get().push(name);
        return new TXHandle();
    }
}
