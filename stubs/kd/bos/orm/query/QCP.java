package kd.bos.orm.query;

/** Stand-in for the platform's filter operators: the two the stand-in store evaluates. */
public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
}
