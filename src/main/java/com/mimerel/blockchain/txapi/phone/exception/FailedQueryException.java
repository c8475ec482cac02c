/*
 * Checked exception thrown when a query answer's status is not SUCCESS.
 */
package com.mimerel.blockchain.txapi.phone.exception;

public class FailedQueryException extends Exception {

    private static final long serialVersionUID = 8186426882235205288L;

    public FailedQueryException(String msg) {
        super(msg);
    }
}
