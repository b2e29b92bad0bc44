// Stand-in for com.dantsu.escposprinter.exceptions.EscPosConnectionException of the ESC/POS thermal
// printer library, which no package registry serves: a printer that cannot be connected or written to.
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String errorMessage) {
        super(errorMessage);
    }
}
