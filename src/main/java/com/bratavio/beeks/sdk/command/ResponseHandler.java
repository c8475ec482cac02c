/*
 * Callback contract that receives a response byte array and an integer status.
 */
package com.bratavio.beeks.sdk.command;

public interface ResponseHandler {
    void handle(byte[] data, int status);
}
