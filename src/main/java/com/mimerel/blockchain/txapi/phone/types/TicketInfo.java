/*
 * Holds one ticket's details, each kept as a string with no parsing or checks. Numbers such as the
 * amount or the seat come back exactly as written, and null when never set.
 */
package com.mimerel.blockchain.txapi.phone.types;

/**
 * The fields of a ticket's info string, in the order TxApiHelper writes them.
 */
public class TicketInfo {

    private String category;
    /**
     * Text, not a number, so callers must convert it before doing arithmetic.
     */
    private String amount;
    private String barcode;
    private String entrance;
    private String gate;
    private String block;
    private String row;
    private String seat;
    /**
     * Held as text, so it is compared as a string, not as a number.
     */
    private String eventId;
    private String fileNumber;
    /**
     * Separate from barcode and fileNumber. Each has its own setter and none is derived from
     * another.
     */
    private String ticketNumber;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getGate() {
        return gate;
    }

    public void setGate(String gate) {
        this.gate = gate;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }
}
