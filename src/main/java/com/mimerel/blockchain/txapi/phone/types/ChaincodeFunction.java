package com.mimerel.blockchain.txapi.phone.types;

/**
 * Chaincode functions a transaction calls, sent by name.
 */
public enum ChaincodeFunction {
    TRANSFER_TICKET,
    LIST_TICKETS
}
