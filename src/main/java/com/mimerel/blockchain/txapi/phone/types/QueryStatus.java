package com.mimerel.blockchain.txapi.phone.types;

/**
 * Outcome of a chaincode query.
 */
public enum QueryStatus {
    SUCCESS,
    FAILURE
}
