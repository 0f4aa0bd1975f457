// Stand-in for the host platform's form status (stubs/, not the real host).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
