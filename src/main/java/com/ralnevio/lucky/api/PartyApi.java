/*
 * Builds requests for the party endpoints: creating, joining, listing and looking up parties, and
 * drawing, redrawing, awarding and receiving by id. Each method fills a URL and, for POSTs, a map
 * of string form fields, then hands both, with a ResponseListener and a response class, to the
 * inherited perform*Request helpers. The class keeps no state of its own. The cancel methods pass
 * the very same URL strings that the matching request methods use, so each pair must change
 * together.
 */
package com.ralnevio.lucky.api;

import com.ralnevio.lucky.api.data.CrearePartyResultBase;
import com.ralnevio.lucky.api.data.PartyData;
import com.ralnevio.lucky.api.data.PartyDetailData;
import com.ralnevio.lucky.api.data.PartyHomeData;
import com.ralnevio.lucky.api.data.PartyListResult;

import java.util.HashMap;
import java.util.Map;

public class PartyApi extends BaseApi {

    /**
     * Every numeric argument is sent as its decimal string via String.valueOf, the nickname goes
     * out under "originator" and the subject under "themes"; for example allNeed 5 and lotteryMode
     * 1 become allNeed=5 and lotteryMode=1.
     */
    public void createParty(int parentId, String nickName, String passcode, String subject,int allNeed,int lotteryMode,int according,
                                   ResponseListener<CrearePartyResultBase> responseListener) {

        String url = "http://api.lucky.example/party/start";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("originator", nickName);

        params.put("allNeed", String.valueOf(allNeed));
        params.put("lotteryMode",  String.valueOf(lotteryMode));
        params.put("according",  String.valueOf(according));
        params.put("passcode", passcode);
        params.put("themes", subject);
        params.put("parentId",  String.valueOf(parentId));
        performPostRequest(url, params, responseListener, CrearePartyResultBase.class);
    }

    /**
     * Uses the same URL string that createParty posts to; if one is edited the other must be too.
     */
    public void cancelCreateParty() {
        String url = "http://api.lucky.example/party/start";
        cancel(url);
    }

    @Override
    protected Map<String, String> genDefaultHeaderMap() {
        HashMap<String, String> header = new HashMap<String, String>();
        return header;
    }

    public void getPartHomeData(ResponseListener<PartyHomeData> responseListener) {
        String url = "http://api.lucky.example/party/list";
        performGetRequest(url, responseListener, PartyHomeData.class);
    }

    public void joinParty(String nick, String pwd, ResponseListener<PartyData> responseListener) {
        String url = "http://api.lucky.example/party/join";
        HashMap<String, String> params = new HashMap<String, String>();
        // Field names match those createParty uses for the nickname and passcode.
        params.put("originator", nick);
        params.put("passcode", pwd);
        performPostRequest(url, params, responseListener, PartyData.class);

    }

    public void getJoinPersion(int participation, int page, int rows) {

    }


    /**
     * needDetail is mapped to 1 or 0 for the query; e.g. participation 12, page 2, rows 20 and
     * needDetail true give .../party/12/participation?page=2&rows=20&detail=1.
     */
    public void getPartyDetail(int participation, int page, int rows, boolean needDetail, ResponseListener<PartyDetailData> responseListener) {
        int detail = needDetail ? 1 : 0;
        String url = String.format("http://api.lucky.example/party/%s/participation?page=%s&rows=%s&detail=%s", participation, page, rows, detail);
        performGetRequest(url, responseListener, PartyDetailData.class);
    }

    /**
     * Must stay identical to the URL in joinParty for the cancel to refer to that request.
     */
    public void cancelJoin() {
        String url = "http://api.lucky.example/party/join";
        cancel(url);
    }

    /**
     * The draw, redraw, award and receive calls share this shape: an empty form map, the id only
     * in the path (e.g. 42 gives .../party/draw/42) and Void as the response type.
     */
    public void startParty(int productId, ResponseListener<Void> responseListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        String url = String.format("http://api.lucky.example/party/draw/%s", productId);
        performPostRequest(url, params, responseListener, Void.class);
    }

    public void reStartParty(int productId, ResponseListener<Void> responseListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        String url = String.format("http://api.lucky.example/party/redraw/%s", productId);
        performPostRequest(url, params, responseListener, Void.class);
    }

    public void prize(int productId, ResponseListener<Void> responseListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        String url = String.format("http://api.lucky.example/party/award/%s", productId);
        performPostRequest(url, params, responseListener, Void.class);
    }

    public void receive(int productId, ResponseListener<Void> responseListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        String url = String.format("http://api.lucky.example/party/receive/%s", productId);
        performPostRequest(url, params, responseListener, Void.class);
    }

    public void getMyPartyList(int page, int rows, ResponseListener<PartyListResult> responseListener) {
        // page uses %d and rows %s; both print plain decimals for ints, e.g. page 1 and rows 10
        // give ?page=1&rows=10.
        String url = String.format("http://api.lucky.example/party/my?page=%d&rows=%s", page, rows);
        performGetRequest(url, responseListener, PartyListResult.class);
    }

    public static class UploadResult {
        public String fileName;
    }
}
