package com.mimerel.blockchain.txapi.phone.types;

import com.google.gson.annotations.SerializedName;

/**
 * State of a ticket on the ledger, in the lower-case words the app compares.
 */
public enum TicketState {
    @SerializedName("active") ACTIVE,
    @SerializedName("validated") VALIDATED,
    @SerializedName("deleted") DELETED
}
