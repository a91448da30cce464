package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's operation result: the bills that passed and an error per failed bill. */
public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private String message;

    public void addError(Object pk, String msg) {
        errors.add(new IOperateInfo() {
            public Object getPkValue() {
                return pk;
            }

            public String getMessage() {
                return msg;
            }
        });
        message = " " + errors.size() + " failed: ";
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
