/*
 * Unchecked exception for rule-engine errors; its three constructors pass a message, a cause or
 * both to RuntimeException.
 */
package com.evletix.fsc.drools.exception;

public class DroolsException extends RuntimeException {

    public DroolsException(String msg) {
        super(msg);
    }

    public DroolsException(Throwable throwable) {
        super(throwable);
    }

    public DroolsException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

}
