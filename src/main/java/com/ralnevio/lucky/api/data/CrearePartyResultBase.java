/*
 * LogicResult subclass, so isSuccess checks for code zero, with the CrearePartyResult payload in
 * data.
 */
package com.ralnevio.lucky.api.data;

public class CrearePartyResultBase extends LogicResult {
    public CrearePartyResult data;
}
