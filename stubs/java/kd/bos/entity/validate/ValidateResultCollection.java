// Stand-in for the host platform's validation results (stubs/, not the real host).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }

    public void addError(String message) {
        ValidateResult result = new ValidateResult();
        result.getAllErrorInfo().add(new OperateErrorInfo(message));
        errors.add(result);
    }
}
