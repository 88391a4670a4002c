/*
 * Pairs a PartyProduct with its ShareInfo; it is wrapped as data in CrearePartyResultBase.
 */
package com.ralnevio.lucky.api.data;

import com.ralnevio.lucky.shared.ShareInfo;

public class CrearePartyResult {
    public PartyProduct product;
    public ShareInfo share;
}
