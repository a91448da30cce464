package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's delete service: removes the matching rows and returns how many. */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(entityName, filters);
    }
}
